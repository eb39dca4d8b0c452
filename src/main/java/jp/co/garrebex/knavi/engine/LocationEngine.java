package jp.co.garrebex.knavi.engine;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;

import jp.co.garrebex.knavi.model.LocationHistory;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.Util;

/**
 * Location of the user: last known location, on-demand updates ({@link Event#LOCATION_UPDATED}),
 * the location at app launch and, when the setting is on, a periodic location history (footprints).
 */
public class LocationEngine {

    private static final String TAG = Util.getTag(LocationEngine.class);

    private static final String PREF_APP_LAUNCH_LATITUDE = "app_launch_latitude";
    private static final String PREF_APP_LAUNCH_LONGITUDE = "app_launch_longitude";

    /**
     * 5 * 60 * 1000 = 300000 ms, which is 5 minutes.
     */
    private static final long INTERVAL_PERIODIC_LOCATION = 5 * 60 * 1000;
    private static final String EVENT_PERIODIC = "periodic";

    // the area's default location, used by the map tabs too, until the first fix
    private static final double DEFAULT_LATITUDE = 34.985849;
    private static final double DEFAULT_LONGITUDE = 135.758767;

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
    };

    private static LocationEngine sInstance;

    private volatile Location mLastLocation;

    public static synchronized LocationEngine getInstance() {
        if (sInstance == null) {
            sInstance = new LocationEngine();
        }
        return sInstance;
    }

    private LocationEngine() {
        // mLastLocation is never null: it holds the default location until the first fix.
        mLastLocation = new Location("default");
        mLastLocation.setLatitude(DEFAULT_LATITUDE);
        mLastLocation.setLongitude(DEFAULT_LONGITUDE);
        // Needs a current context at construction time.
        getCurrentLocationJustOnce(MblUtils.getCurrentContext());
        startPeriodicLocationHistory();
    }

    private LocationManager getLocationManager() {
        return (LocationManager) MblUtils.getCurrentContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * @return the freshest location known by the device now, null if none (or no permission)
     */
    public Location getCurrentLocationJustOnce(Context context) {
        if (!Util.isLocationPermissionGranted()) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : PROVIDERS) {
            Location l = null;
            try {
                l = lm.getLastKnownLocation(provider);
            } catch (IllegalArgumentException | SecurityException e) {
                Log.d(TAG, "provider not available: " + provider);
            }
            // The newest fix wins, whatever its accuracy. On equal times the earlier provider in
            // PROVIDERS is kept.
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        // No fix leaves the previous last location unchanged.
        if (best != null) {
            mLastLocation = best;
        }
        return best;
    }

    /**
     * Ask the enabled providers for a new location; {@link Event#LOCATION_UPDATED} is posted when it comes.
     */
    public void getCurrentLocation() {
        if (!Util.isLocationPermissionGranted()) {
            return;
        }
        final LocationManager lm = getLocationManager();
        MblUtils.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Each enabled provider gets its own request, so LOCATION_UPDATED can be posted
                // twice, once per provider.
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    if (lm.isProviderEnabled(provider)) {
                        try {
                            // Results are delivered on the main looper, so the listener runs on
                            // the main thread.
                            lm.requestSingleUpdate(provider, new SingleUpdateListener(), Looper.getMainLooper());
                        } catch (SecurityException e) {
                            Log.e(TAG, "location permission revoked", e);
                        }
                    }
                }
            }
        });
    }

    /**
     * @return last location got; the area's default location until the first fix
     */
    public Location getLastLocation() {
        return mLastLocation;
    }

    public boolean isLocationServiceEnabled() {
        LocationManager lm = getLocationManager();
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Remember where the app was launched (the all-spots map starts there).
     */
    public void saveInitialLocation() {
        // Written only when a fix exists; otherwise the values from an earlier launch stay.
        Location location = getCurrentLocationJustOnce(MblUtils.getCurrentContext());
        if (location != null) {
            MblUtils.getPrefs().edit()
                    .putString(PREF_APP_LAUNCH_LATITUDE, String.valueOf(location.getLatitude()))
                    .putString(PREF_APP_LAUNCH_LONGITUDE, String.valueOf(location.getLongitude()))
                    .commit();
        }
    }

    private void startPeriodicLocationHistory() {
        // Runs every 5 minutes for the life of the process. The setting is read at each tick, so
        // turning it on or off takes effect at the next tick.
        MblUtils.repeatDelayed(new Runnable() {
            @Override
            public void run() {
                if (SettingEngine.getInstance().isRegularGetLocation()) {
                    // The history is saved off the main thread.
                    MblUtils.executeOnAsyncThread(new Runnable() {
                        @Override
                        public void run() {
                            LocationHistory.saveCurrentLocationData(MblUtils.getCurrentContext(), EVENT_PERIODIC,
                                    LocationHistory.FLAG_PERIODIC_TRUE);
                        }
                    });
                }
            }
        }, INTERVAL_PERIODIC_LOCATION);
    }

    private class SingleUpdateListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // A new fix also becomes the last location before listeners are told.
            mLastLocation = location;
            MblEventCenter.postEvent(LocationEngine.this, Event.LOCATION_UPDATED, location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
