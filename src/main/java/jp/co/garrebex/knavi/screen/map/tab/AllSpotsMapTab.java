/*
 * Keeps this map tab's spot markers in step with the camera. Each camera change compares the spots
 * in the visible region, or only the spot chosen through filterSpot, with the markers already
 * drawn. It adds new markers hidden, removes stale ones, and asks SpotMarkerTypeCache for icons
 * before showing the new markers. mMarkers (spot id to marker) and mMarkerIdAndSpotId (marker id
 * to spot id) change together, so a marker click can open that spot's detail screen. While the tab
 * is resumed it also logs the device location about every 30 seconds, preferring the fix the map
 * last reported. onResume creates the Handler the logger posts to before it calls startLog.
 */
package jp.co.garrebex.knavi.screen.map.tab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.datdo.mobilib.cache.MblCacheMaster;
import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblCommonEvents;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.garrebex.dialogs.DialogEngine;
import jp.co.garrebex.dialogs.DialogUI;
import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.engine.LocationEngine;
import jp.co.garrebex.knavi.model.AppLog;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.screen.MapScreen;
import jp.co.garrebex.knavi.screen.SpotDetailScreen;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.screen.map.BaseMapInterceptor;
import jp.co.garrebex.knavi.server.cache.SpotMarkerTypeCache;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;
import jp.co.garrebex.knavi.util.ViewUtil;

/**
 * All spots
 */
public class AllSpotsMapTab extends BaseMapInterceptor implements AnalyticsEnabled,
        GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

    /**
     * Maps spot id to its marker. The key set is the set of spots currently drawn: onCameraChange
     * compares against it and refresh re-requests icons for it.
     */
    private Map<String, Marker> mMarkers = new ConcurrentHashMap<String, Marker>();
    /**
     * Reverse lookup from the map's marker id to the spot id. It is filled and cleared together
     * with mMarkers so onMarkerClick can resolve a tapped marker.
     */
    private Map<String, String> mMarkerIdAndSpotId = new ConcurrentHashMap<String, String>();
    private GoogleMap.OnMyLocationChangeListener mLocationChangeListener;
    /**
     * When non-null, only this spot is drawn instead of every spot in the visible region.
     */
    private String mSpotId;
    private Handler mHandler;
    private Runnable mLocationLogger;
    /**
     * True from startLog until stopLog. Each logger run checks it, so clearing it stops the loop
     * from rescheduling itself.
     */
    private boolean mLogging;
    // Last location reported by the map
    private volatile Location mLastLocation;
    /**
     * Stops onResume from opening another network error popup while one is open. Either popup
     * button clears it.
     */
    private boolean mNetworkDisconnectPopupShown;

    public AllSpotsMapTab(Context context, MblCarrier carrier, Map<String, Object> ssInfo) {
        super(context, carrier, ssInfo);
        mLogging = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Photo changes and network recovery are handled in onEvent, which answers each with
        // refresh.
        MblEventCenter.addListener(this,
                new String[]{Event.PHOTO_CREATED, Event.PHOTO_DELETED, MblCommonEvents.NETWORK_ON});
    }

    @SuppressLint("NewApi")
    @Override
    protected void onGoogleMapReady() {
        // Set OnMyLocationChangeListener
        mLocationChangeListener = new DefaultLocationChangeListener();
        // The listener records each fix for the location logger. onPause detaches it and onResume
        // reattaches the same instance.
        mMap.setOnMyLocationChangeListener(mLocationChangeListener);
        // Navigate to first location
        navigateToFirstLocation();
    }

    /**
     * Navigate to the app launch location, or to the default location if none is stored.
     */
    public void navigateToFirstLocation() {

        if (mMap != null) {
            // Determine first location
            String lat = MblUtils.getPrefs().getString(
                    "app_launch_latitude", "0");
            String lon = MblUtils.getPrefs().getString(
                    "app_launch_longitude", "0");

            // Launch coordinates are stored as strings, and the "0" defaults stand for no saved
            // position.
            double defLat = Double.valueOf(lat);
            double defLon = Double.valueOf(lon);
            // Both values zero is treated as no saved position, so a stored point exactly at 0,0
            // would also get the fallback coordinates.
            if (defLat == 0 && defLon == 0) {
                // first location is default location
                defLat = 34.985849;
                defLon = 135.758767;
            }

            // Navigate camera
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                    defLat, defLon), 17.0F));
        }
    }

    /**
     * Runs on each map location fix. It stores the fix in the volatile mLastLocation, which the
     * logger reads from another thread, and writes the time to the preference key the logger uses
     * to judge how fresh the fix is.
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

    /**
     * Starts the 30-second location log loop. The runnable is reused if it still exists; stopLog
     * nulls it, so each resume gets a fresh one whose first run saves nothing and only schedules
     * the next run 30 seconds later. That first run goes on a new Thread and later runs are posted
     * to mHandler, so mHandler must already exist.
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
                            // The map's cached fix is used only if the listener fired within the
                            // last 3000 ms. A callback 2000 ms ago gives deltaTime 2000 and reuses
                            // the fix; at 5000 ms, or with no cached fix, LocationEngine is asked
                            // for a new one. A missing timestamp defaults to now, giving deltaTime
                            // 0.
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
                                // If both sources give null, nothing is logged, but the loop still
                                // reschedules.
                                AppLog.saveLocationLog(location,
                                        "view_map");
                            }

                            long tookTime = System.currentTimeMillis() - currentTime;
                            Log.d(TAG, "tookTime is=" + tookTime);

                            long delayTime = 0;
                            // Subtracts the time spent so runs start about 30 seconds apart. A run
                            // taking 1200 ms waits 28800 ms, and one taking 30000 ms or more is
                            // posted with no delay.
                            if (tookTime < 30000L) {
                                delayTime = 30000L - tookTime;
                            }
                            Log.d(TAG, "delayTime is=" + delayTime);
                            mHandler.postDelayed(mLocationLogger, delayTime);
                        } else {
                            // first loop, skip saving log
                            Log.d(TAG, "first loop, saving log is going to be skipped");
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

    @Override
    public void onResume() {
        super.onResume();

        // The route button is disabled while the map screen's search layout is showing and enabled
        // otherwise; onPause always re-enables it.
        if (mScreen instanceof MapScreen) {
            // Disable route reserve button while search layout is visible
            if (((MapScreen) mScreen).isSearchLayoutVisible()) {
                ViewUtil.getRouteIconLayout().setEnabled(false);
            } else {
                ViewUtil.getRouteIconLayout().setEnabled(true);
            }
        }

        if (mMap != null) {
            // Navigate camera to current location
            moveCameraToCurrentLocation();
        }

        // Unhide LocationChangeListener
        if (mLocationChangeListener != null && mMap != null) {
            mMap.setOnMyLocationChangeListener(mLocationChangeListener);
        }

        // Created here, before startLog, because the logger posts every later run to this Handler,
        // which is bound to the looper of the thread calling onResume.
        if (mHandler == null) {
            mHandler = new Handler();
        }

        if (!mLogging) {
            Log.d(TAG, "start logging");
            startLog();
        }

        // Show network connection error popup
        if (!MblUtils.isNetworkConnected() && !mNetworkDisconnectPopupShown) {
            mNetworkDisconnectPopupShown = true;

            ScreenUtil.getDialogEngine()
                    .showPopup(R.string.connect_server_error_try_again, null,
                            R.string.retry, R.string.cancel,
                            new DialogEngine.ShowPopupCallback() {

                                @Override
                                public void onOK() {
                                    refresh();
                                    mNetworkDisconnectPopupShown = false;
                                }

                                @Override
                                public void onCancel() {
                                    mNetworkDisconnectPopupShown = false;
                                }
                            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hide LocationChangeListener
        if (mMap != null) {
            mMap.setOnMyLocationChangeListener(null);
        }
        // Hide keyboard
        MblUtils.hideKeyboard();
        // Enable route reserve button
        ViewUtil.getRouteIconLayout().setEnabled(true);

        stopLog();
    }

    /**
     * Cancels the pending logger run and clears the flag, Handler and runnable so the next
     * onResume rebuilds both. It does nothing if mHandler is already null.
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

    @Override
    public void reload() {
    }

    @Override
    public void refresh() {
        // Re-requests icons for every drawn marker without querying again which spots are visible.
        setMarkerIcons(new ArrayList<String>(mMarkers.keySet()));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Markers not created by onCameraChange have no entry, so the click returns false and the
        // map keeps its default handling.
        String spotId = mMarkerIdAndSpotId.get(marker.getId());
        if (spotId != null) {
            SpotDetailScreen.start(mScreen, spotId);
            return true;
        }

        return false;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

        // Get visible spots
        List<Spot> spots = null;
        // Spot.getSpotInArea gets the min and max of both corners, so its arguments come in the
        // order min latitude, min longitude, max latitude, max longitude whatever corner values
        // the projection returns.
        LatLngBounds bound = mMap.getProjection().getVisibleRegion().latLngBounds;
        if (mSpotId == null) {
            spots = Spot.getSpotInArea(
                    Math.min(bound.southwest.latitude, bound.northeast.latitude),
                    Math.min(bound.southwest.longitude, bound.northeast.longitude),
                    Math.max(bound.southwest.latitude, bound.northeast.latitude),
                    Math.max(bound.southwest.longitude, bound.northeast.longitude));
        } else {
            spots = new ArrayList<Spot>();
            Spot spot = Spot.get(mSpotId);
            if (spot != null) {
                spots.add(spot);
            }
        }

        // Compares with the drawn markers. Starting from all drawn ids, each visible spot already
        // drawn is struck from toRemove and each undrawn one goes to toAdd. With drawn {A, B} and
        // visible {B, C}, A is removed, C is added and B is untouched.
        List<String> toRemove = new ArrayList<String>(mMarkers.keySet());
        List<Spot> toAdd = new ArrayList<Spot>();
        for (Spot s : spots) {
            if (mMarkers.containsKey(s.getId())) {
                toRemove.remove(s.getId());
            } else {
                toAdd.add(s);
            }
        }

        List<String> toAddIds = new ArrayList<String>();
        for (Spot s : toAdd) {
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(s.getLatitude(), s.getLongitude()))
                    .title(s.getName()));
            // New markers stay hidden until setMarkerIcons gives them an icon or, if the request
            // fails, shows them with the default pin.
            marker.showInfoWindow();
            marker.setVisible(false);
            mMarkers.put(s.getId(), marker);
            mMarkerIdAndSpotId.put(marker.getId(), s.getId());
            toAddIds.add(s.getId());
        }
        setMarkerIcons(toAddIds);

        for (String id : toRemove) {
            // Drops both map entries before removing the marker from the map, so a late icon
            // callback finds no marker for this spot and skips it.
            Marker marker = mMarkers.remove(id);
            mMarkerIdAndSpotId.remove(marker.getId());
            marker.remove();
        }
    }

    /**
     * Set marker icons from the marker types of the given spots.
     * If the request fails, markers are simply shown with the default icon.
     * 
     * @param ids if empty or null is given, it will do nothing
     */
    private void setMarkerIcons(List<String> ids) {

        if (!MblUtils.isEmpty(ids)) {
            SpotMarkerTypeCache.getInstance().get(
                    ids, new MblCacheMaster.MblGetManyCallback<SpotMarkerTypeCache.SpotMarkerType>() {

                        @Override
                        public void onSuccess(List<SpotMarkerTypeCache.SpotMarkerType> sts) {
                            // Only spots whose marker is still in mMarkers are updated; markers
                            // removed meanwhile by onCameraChange are skipped.
                            for (SpotMarkerTypeCache.SpotMarkerType st : sts) {
                                Marker marker = mMarkers.get(st.spotId);
                                if (marker != null) {
                                    marker.setIcon(BitmapDescriptorFactory
                                            .fromResource(st.markerType.iconResId));
                                    marker.setVisible(true);
                                }
                            }
                        }

                        @Override
                        public void onError() {
                            // Use default pin
                            for (String spotId : mMarkers.keySet()) {
                                // On error every drawn marker is shown, not only the requested
                                // ids, so newly added markers appear with the default pin.
                                Marker marker = mMarkers.get(spotId);
                                if (marker != null) {
                                    marker.setVisible(true);
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onEvent(Object sender, String name, Object... args) {
        super.onEvent(sender, name, args);

        if (name == Event.PHOTO_CREATED || name == Event.PHOTO_DELETED) {
            refresh();
        }

        if (name == MblCommonEvents.NETWORK_ON) {
            refresh();
        }
    }

    /**
     * Re-runs the marker comparison for the current camera without moving it, so a changed spot
     * filter takes effect at once.
     */
    private void refreshMap() {
        if (mMap != null) {
            CameraPosition camera = mMap.getCameraPosition();
            if (camera != null) {
                onCameraChange(camera);
            }
        }
    }

    /**
     * Passing null goes back to showing every spot in view. A non-null id narrows the markers to
     * that spot and, if the spot exists, centres the camera on it at zoom 17.
     */
    public void filterSpot(String spotId) {
        mSpotId = spotId;
        refreshMap();
        if (mMap != null && mSpotId != null) {
            Spot s = Spot.get(mSpotId);
            if (s != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(s.getLatitude(), s.getLongitude()), 17.0F));
            }
        }
    }

    @SuppressWarnings("unused")
    private void showMapNote() {
        View popup = MblUtils.getLayoutInflater().inflate(R.layout.popup_map_note, null);
        ScreenUtil.getDialogEngine().getDialogUI().show(popup, -1L, true, true, DialogUI.Priority.CRITICAL,
                new int[1], null);
    }

    @Override
    public String getAnalyticsScreenName() {
        return "マップ画面・スポット";
    }

    @Override
    public String getAnalyticsOtherInfo() {
        return null;
    }
}
