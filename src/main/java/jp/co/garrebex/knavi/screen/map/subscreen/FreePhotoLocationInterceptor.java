/*
 * Shows where a photo was taken. The Photo object arrives as the "photo" extra, and once the map
 * is ready the camera centres on its coordinates at ANIMATETO_ZOM. A marker with the default icon
 * is added first, then the photo's thumbnail is downloaded and, on success, becomes the marker
 * icon as a square-cropped bitmap. If the download fails, the marker keeps the default pin.
 */
package jp.co.garrebex.knavi.screen.map.subscreen;

import android.content.Context;
import android.graphics.Bitmap;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.util.MblUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Map;

import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.screen.map.BaseMapInterceptor;

public class FreePhotoLocationInterceptor extends BaseMapInterceptor {
    /**
     * Side length of the marker thumbnail in dp, used for both width and height.
     */
    public static final int DEFAULT_PHOTO_SIZE = 60;// dp

    private Photo mPhoto;

    public FreePhotoLocationInterceptor(Context context, MblCarrier carrier, Map<String, Object> params) {
        super(context, carrier, params);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPhoto = (Photo) getExtra("photo", null);
    }

    @Override
    protected void onGoogleMapReady() {
        // Without a photo extra, the map shows no marker and the camera is not moved here.
        if (mPhoto != null) {
            final LatLng location = new LatLng(mPhoto.getLat(), mPhoto.getLng());
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, ANIMATETO_ZOM));
            final Marker marker = mMap.addMarker(new MarkerOptions().position(location));
            Photo.download(mPhoto.getFileThumbnail(), new Photo.DownloadCallback() {
                @Override
                public void onSuccess(String localUrl) {
                    // The dp size is turned into pixels and the bitmap is loaded to match that
                    // square size before cropping, so the icon is square whatever the photo's
                    // aspect ratio.
                    int size = MblUtils.pxFromDp(DEFAULT_PHOTO_SIZE);
                    Bitmap bm = MblUtils.loadBitmapMatchSpecifiedSize(size, size, localUrl);
                    bm = MblUtils.createSquareCroppedBitmap(bm);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
                }

                // Left empty, so a failed download leaves the default marker icon in place.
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
     * Returning true consumes the tap, so the map does not centre on the marker or open an info
     * window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return true;
    }

    /**
     * Passes the photo as the "photo" extra read in onCreate.
     */
    public static final void start(MblCarrier carrier, Photo photo) {
        carrier.startInterceptor(FreePhotoLocationInterceptor.class, null, "photo", photo);
    }
}
