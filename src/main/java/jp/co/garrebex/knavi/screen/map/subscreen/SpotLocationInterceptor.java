/*
 * Shows one spot on a map. The spot id comes from the "spot_id" extra; once the map is ready, the
 * spot is looked up and the camera centres on it at ANIMATETO_ZOM. The base class's my-location
 * button listener is replaced with one that logs the same way. The spot's marker type is then
 * requested from SpotMarkerTypeCache through a callback. On success, a titled marker with that
 * type's icon is added and its info window opened; on error no marker appears.
 */
package jp.co.garrebex.knavi.screen.map.subscreen;

import android.content.Context;

import com.datdo.mobilib.cache.MblCacheMaster;
import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.util.MblUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Map;

import jp.co.garrebex.knavi.model.AppLog;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.screen.map.BaseMapInterceptor;
import jp.co.garrebex.knavi.server.cache.SpotMarkerTypeCache;

public class SpotLocationInterceptor extends BaseMapInterceptor {
    private String mSpotId;

    public SpotLocationInterceptor(Context context, MblCarrier carrier, Map<String, Object> params) {
        super(context, carrier, params);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSpotId = (String) getExtra("spot_id", null);
    }

    @Override
    protected void onGoogleMapReady() {
        final Spot spot = Spot.get(mSpotId);
        // When no spot is found, the camera is not moved and no marker or listener is set here.
        if (spot != null) {
            //スポット位置に移動
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(spot.getLatitude(), spot.getLongitude()), ANIMATETO_ZOM));
            // Replaces the listener set by the base class with one that does the same logging and
            // also returns false, so the button keeps its default move to the user's location.
            mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    MblUtils.executeOnAsyncThread(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.saveLocationLog(MblUtils.getCurrentContext(), "view_map2");
                        }
                    });
                    return false;
                }
            });
            // The marker is created only inside this callback, so a failed lookup leaves the
            // camera centred on the spot with no marker.
            SpotMarkerTypeCache.getInstance().get(mSpotId, new MblCacheMaster.MblGetOneCallback<SpotMarkerTypeCache.SpotMarkerType>() {
                @Override
                public void onSuccess(final SpotMarkerTypeCache.SpotMarkerType spotMarkerType) {
                    // スポットマーカー追加
                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(spot.getLatitude(), spot.getLongitude()))
                            .title(spot.getName()));
                    marker.showInfoWindow();
                    // The icon resource comes from the marker type returned by the cache.
                    marker.setIcon(BitmapDescriptorFactory.fromResource(spotMarkerType.markerType.iconResId));

                }

                @Override
                public void onError() {
                }
            });

        }
    }

    @Override
    public void reload() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    /**
     * Returning true consumes the tap, so the map does not re-centre or toggle the info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return true;
    }

    /**
     * Passes the id as the "spot_id" extra read in onCreate.
     */
    public static final void start(MblCarrier carrier, String spotId) {
        carrier.startInterceptor(SpotLocationInterceptor.class, null, "spot_id", spotId);
    }
}
