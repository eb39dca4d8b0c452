/*
 * Shows one DL spot on a map. The spot id comes from the "dl_spot_id" extra; once the base class
 * supplies the map, the camera centres on the spot at ANIMATETO_ZOM and a marker is added. The
 * marker's info window, built from a custom layout holding the spot's name and description, is
 * opened at once. Camera changes are ignored and marker clicks are consumed, and start() launches
 * the screen with the id.
 */
package jp.co.garrebex.knavi.screen.map.subscreen;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.util.MblUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.model.DLSpot;
import jp.co.garrebex.knavi.screen.map.BaseMapInterceptor;

public class DLSpotLocationInterceptor extends BaseMapInterceptor {
    private String mDLSpotId;

    public DLSpotLocationInterceptor(Context context, MblCarrier carrier, Map<String, Object> params) {
        super(context, carrier, params);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read after super.onCreate; this order works because onGoogleMapReady only runs after
        // layout and a posted main-thread turn.
        mDLSpotId = (String) getExtra("dl_spot_id", null);
    }

    @Override
    protected void onGoogleMapReady() {
        final DLSpot dlSpot = DLSpot.get(mDLSpotId);
        // When no spot is found, the map keeps its default or restored position and gets no
        // marker.
        if (dlSpot != null) {
            //スポット位置に移動
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(dlSpot.getLat(), dlSpot.getLon()), ANIMATETO_ZOM));
            // マーカー追加
            final Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(dlSpot.getLat(), dlSpot.getLon()))
                    .title(dlSpot.getName()).snippet(dlSpot.getDescription()));
            // Returning null from getInfoWindow keeps the default window frame, so only the
            // contents come from marker_dlspot_info, filled from the marker's title and snippet.
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    View view = MblUtils.getLayoutInflater().inflate(R.layout.marker_dlspot_info, null);
                    ((TextView) view.findViewById(R.id.name_text)).setText(marker.getTitle());
                    ((TextView) view.findViewById(R.id.description_text)).setText(marker.getSnippet());
                    return view;
                }
            });
            marker.showInfoWindow();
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
     * Returning true consumes the tap, so the map's default centring and info-window toggle do not
     * run.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return true;
    }

    /**
     * Passes the id as the "dl_spot_id" extra read in onCreate.
     */
    public static final void start(MblCarrier carrier, String dlSpotId) {
        carrier.startInterceptor(DLSpotLocationInterceptor.class, null, "dl_spot_id", dlSpotId);
    }
}
