// Plain stand-in for Google Play services (maps.GoogleMap); Play services is a program on the device, not a served library.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map shown by a {@link SupportMapFragment}. Nothing is drawn: the map keeps its markers, camera, settings,
 * listeners and the info window in memory. Camera changes reach the camera listener on the main thread, after the
 * move, as on a device. With the my-location layer on, the map follows the device's location providers while its
 * fragment is resumed. The "Stand-in only" members let tests read the map and do what a user's tap does.
 */
public final class GoogleMap {
    private static final float MIN_ZOOM = 2.0F;
    private static final float MAX_ZOOM = 21.0F;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final View mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private int mNextMarkerId;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean mCameraChangePending;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMyLocationChangeListener mOnMyLocationChangeListener;
    private InfoWindowAdapter mInfoWindowAdapter;
    private Marker mInfoWindowMarker;
    private View mInfoWindow;
    private boolean mMyLocationEnabled;
    private boolean mResumed;
    private final LocationListener mMyLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (mOnMyLocationChangeListener != null) {
                mOnMyLocationChangeListener.onMyLocationChange(location);
            }
        }
    };
    private boolean mListening;

    GoogleMap(View view) {
        mView = view;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /** the map is not drawn: it has no my-location button to tap */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mOnMyLocationChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.mPosition.zoom));
        mCamera = new CameraPosition(update.mPosition.target, zoom);
        if (!mCameraChangePending) {
            mCameraChangePending = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCameraChangePending = false;
                    if (mOnCameraChangeListener != null) {
                        mOnCameraChangeListener.onCameraChange(mCamera);
                    }
                }
            });
        }
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /** The projection of the map view's current size (the screen's before the view is laid out). */
    public Projection getProjection() {
        DisplayMetrics dm = mView.getResources().getDisplayMetrics();
        boolean laidOut = mView.getWidth() > 0 && mView.getHeight() > 0;
        return new Projection(mCamera, laidOut ? mView.getWidth() : dm.widthPixels,
                laidOut ? mView.getHeight() : dm.heightPixels, dm.density);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + mNextMarkerId++, options);
        mMarkers.add(marker);
        return marker;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        updateLocationUpdates();
    }

    void setResumed(boolean resumed) {
        mResumed = resumed;
        updateLocationUpdates();
    }

    private void updateLocationUpdates() {
        LocationManager lm = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (mMyLocationEnabled && mResumed && !mListening) {
            mListening = true;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (lm.getAllProviders().contains(provider)) {
                    lm.requestLocationUpdates(provider, 1000, 0, mMyLocationListener, Looper.getMainLooper());
                }
            }
        } else if (!(mMyLocationEnabled && mResumed) && mListening) {
            mListening = false;
            lm.removeUpdates(mMyLocationListener);
        }
    }

    /** Stand-in only: the markers on the map (a live list), in the order they were added. */
    public List<Marker> getMarkers() {
        return mMarkers;
    }

    /** Stand-in only: opens the marker's info window, made by the adapter or from its title and snippet. */
    public void showInfoWindow(Marker marker) {
        View window = null;
        if (mInfoWindowAdapter != null) {
            window = mInfoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = mInfoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null && marker.getTitle() != null) {
            TextView text = new TextView(mView.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        mInfoWindowMarker = window == null ? null : marker;
        mInfoWindow = window;
    }

    /** Stand-in only: the open info window, or null (none opened, or its marker was removed). */
    public View getInfoWindow() {
        return mMarkers.contains(mInfoWindowMarker) ? mInfoWindow : null;
    }

    /** Stand-in only: a user's tap on a marker. Unless the listener consumes it, the camera centres on the marker
     * and its info window opens. */
    public void clickMarker(Marker marker) {
        if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
            moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mCamera.zoom));
            showInfoWindow(marker);
        }
    }
}
