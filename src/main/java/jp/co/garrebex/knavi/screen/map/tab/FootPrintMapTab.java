/*
 * Shows footprint markers built from location history on this map tab, and while resumed logs the
 * device location on a 30-second loop. When the map is ready it installs a location listener,
 * starts building markers, and centres the camera on LocationEngine's last location or on fallback
 * coordinates. Markers come from LocationHistory.get(50), read on a background thread, thinned by
 * dropping each point within 100 m of an earlier kept point, then added on the main thread.
 * refresh rebuilds them; camera changes and marker clicks are ignored.
 */
package jp.co.garrebex.knavi.screen.map.tab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.util.MblUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.engine.LocationEngine;
import jp.co.garrebex.knavi.model.AppLog;
import jp.co.garrebex.knavi.model.LocationHistory;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.screen.map.BaseMapInterceptor;

/**
 * Footprint
 */
public class FootPrintMapTab extends BaseMapInterceptor implements AnalyticsEnabled {

    /**
     * Markers added by addMarkers, which clearMarkers removes from the map.
     */
    private List<Marker> mMarkers = new ArrayList<Marker>();
    private GoogleMap.OnMyLocationChangeListener mLocationChangeListener;
    /**
     * Created in onResume before startLog; the logger posts its later runs to it.
     */
    private Handler mHandler;
    private Runnable mLocationLogger;
    /**
     * True from startLog until stopLog. A run that finds it false does not reschedule.
     */
    private boolean mLogging;
    // Last location reported by the map
    private volatile Location mLastLocation;

    public FootPrintMapTab(Context c, MblCarrier parent, Map<String, Object> ssInfo) {
        super(c, parent, ssInfo);
        mLogging = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onGoogleMapReady() {
        // Set OnMyLocationChangeListener
        mLocationChangeListener = new DefaultLocationChangeListener();
        mMap.setOnMyLocationChangeListener(mLocationChangeListener);

        // Markers are built asynchronously, so the camera move below can happen before they
        // appear.
        addMarkers();

        // Navigate to latest location
        Location location = LocationEngine.getInstance().getLastLocation();
        LatLng latLng;
        if (location != null) {
            // Last location
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
        } else {
            // Default location
            latLng = new LatLng(34.985849, 135.758767);
        }
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0F));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mMap != null) {
            // Navigate camera to current location
            moveCameraToCurrentLocation();
        }

        // Unhide LocationChangeListener
        if (mLocationChangeListener != null && mMap != null) {
            mMap.setOnMyLocationChangeListener(mLocationChangeListener);
        }

        if (mHandler == null) {
            mHandler = new Handler();
        }

        // stopLog clears the flag in onPause, so logging starts once per resume.
        if (!mLogging) {
            Log.d(TAG, "start logging");
            startLog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hide LocationChangeListener
        if (mMap != null) {
            mMap.setOnMyLocationChangeListener(null);
        }

        stopLog();
    }

    /**
     * Cancels the pending run and clears the Handler and runnable, so the next resume builds a
     * fresh logger whose first run again skips saving.
     */
    private void stopLog() {
        if (mHandler != null) {
            Log.d(TAG, "stop logging");
            mHandler.removeCallbacks(mLocationLogger);
            mLogging = false;
            // Also clear
            mHandler = null;
            mLocationLogger = null;
        }
    }

    /**
     * The first run goes on a new Thread and only schedules the next one on mHandler 30 seconds
     * later. Each later run logs a location and posts itself again.
     */
    private void startLog() {

        mLogging = true;
        if (mLocationLogger == null) {
            mLocationLogger = new Runnable() {
                // Skip save first location
                private boolean mFirstLoop = true;

                @Override
                public void run() {
                    if (mLogging) {
                        if (!mFirstLoop) {
                            long currentTime = System.currentTimeMillis();
                            // Get last call time
                            long lastLocationChange = MblUtils.getPrefs()
                                    .getLong("last_on_my_location_called",
                                            currentTime);
                            // Delta time
                            long deltaTime = currentTime - lastLocationChange;

                            Location location = null;
                            // The map fix is reused only if reported within 3000 ms; otherwise
                            // LocationEngine fetches one. For example, deltaTime 4500 falls
                            // through to LocationEngine.
                            if (mLastLocation != null
                                    && deltaTime <= 3000L) {
                                Log.d(TAG, "deltaTime is=" + deltaTime + ". Uses mLastLocation");
                                location = mLastLocation;
                            } else {
                                Log.d(TAG, "deltaTime is=" + deltaTime
                                        + ". Uses LocationEngine to get location");

                                location = LocationEngine.getInstance().
                                        getCurrentLocationJustOnce(
                                                MblUtils.getCurrentContext());
                            }
                            // Save location
                            if (location != null) {
                                AppLog.saveLocationLog(location,
                                        "view_map");
                            }

                            long tookTime = System.currentTimeMillis() - currentTime;
                            Log.d(TAG, "tookTime is=" + tookTime);

                            long delayTime = 0;
                            // Keeps start times about 30 s apart. A 500 ms run waits 29500 ms, and
                            // a run of 30000 ms or more posts again at once.
                            if (tookTime < 30000L) {
                                delayTime = 30000L - tookTime;
                            }
                            Log.d(TAG, "delayTime is=" + delayTime);
                            mHandler.postDelayed(mLocationLogger, delayTime);
                        } else {
                            // skip first loop
                            mFirstLoop = false;
                            mHandler.postDelayed(mLocationLogger,
                                    30000L);
                        }
                    }
                }
            };
        }
        new Thread(mLocationLogger).start();
    }

    /**
     * Stores each map fix for the logger thread and records its time under the preference key the
     * logger reads.
     */
    private class DefaultLocationChangeListener implements GoogleMap.OnMyLocationChangeListener {

        @Override
        public void onMyLocationChange(Location location) {
            Log.d(TAG, "onMyLocationChange() called.");
            mLastLocation = location;
            MblUtils.getPrefs().edit()
                    .putLong("last_on_my_location_called",
                            System.currentTimeMillis()).commit();
        }
    }

    private void addMarkers() {
        MblUtils.executeOnAsyncThread(new Runnable() {

            @Override
            public void run() {
                final List<LocationHistory> locationHistories = LocationHistory.get(50);

                // Remove the location histories which are within 100m of another one
                // so that there's only 1 of them
                Set<LocationHistory> toBeRemoved = new HashSet<LocationHistory>();
                // Greedy thinning: each point not yet dropped marks every other point within 100 m
                // of it. With A, then B 60 m from A, then C 300 m from A and 250 m from B, A's
                // pass drops B, B is skipped, and A and C remain. Entries earlier in the list win.
                for (LocationHistory lh : locationHistories) {
                    if (!toBeRemoved.contains(lh)) {
                        for (LocationHistory lh2 : locationHistories) {
                            if (lh2 == lh) {
                                continue;
                            }

                            if (toBeRemoved.contains(lh)) {
                                break;
                            }

                            // distanceBetween writes the distance in metres into result[0].
                            float[] result = new float[1];
                            Location.distanceBetween(lh.getLat(), lh.getLon(),
                                    lh2.getLat(), lh2.getLon(), result);
                            if (result[0] < 100.0f) {
                                toBeRemoved.add(lh2);
                            }
                        }
                    }
                }
                // removeAll matches entries in the set through LocationHistory's equals.
                locationHistories.removeAll(toBeRemoved);

                // Map markers are added on the main thread, so the thinned list is handed back
                // there.
                MblUtils.executeOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        for (LocationHistory lh : locationHistories) {
                            Marker marker = mMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(lh.getLat(), lh.getLon()))
                                    .icon(BitmapDescriptorFactory
                                            .fromResource(R.drawable.marker_footprint)));
                            mMarkers.add(marker);
                        }
                    }
                });
            }
        });
    }

    private void clearMarkers() {
        // Removes each marker in mMarkers from the map.
        for (Marker m : mMarkers) {
            m.remove();
        }
    }

    @Override
    public void reload() {
    }

    @Override
    public void refresh() {
        // Removes the drawn footprints, then reloads the history and draws it again
        // asynchronously.
        clearMarkers();
        addMarkers();
    }

    @Override
    public String getAnalyticsScreenName() {
        return "マップ画面・移動履歴";
    }

    @Override
    public String getAnalyticsOtherInfo() {
        return null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Do nothing
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Do nothing
    }
}
