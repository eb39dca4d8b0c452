/*
 * Shows a map for one photo's location inside this screen through an inner sliding carrier. The
 * static start method passes the photo under the "photo" key that onCreate reads. Lifecycle calls
 * are passed to the carrier before the screen's own handling.
 */
package jp.co.garrebex.knavi.screen;

import android.content.Context;
import android.widget.FrameLayout;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.carrier.MblSlidingCarrier;

import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.screen.map.subscreen.FreePhotoLocationInterceptor;
import jp.co.garrebex.knavi.util.ViewUtil;

public class FreePhotoLocationScreen extends BaseScreen {
    private MblCarrier mCarrier;

    public FreePhotoLocationScreen(Context context, MblCarrier mblCarrier, Map<String, Object> extras) {
        super(context, mblCarrier, extras);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.screen_location);
        // The photo may be missing. In that case the open-in-map-app icon is not shown, but the
        // map interceptor is still started with null.
        Photo photo = (Photo) getExtra("photo", null);
        ViewUtil.setNavBarBackButton(this);
        ViewUtil.setNavBarTitle(this, getContext().getString(R.string.area_map));
        if (photo != null) {
            ViewUtil.showNavBarOpenMapAppIcon(this, photo.getLat(), photo.getLng());
        }

        mCarrier = new MblSlidingCarrier(getContext().getApplicationContext(),
                (FrameLayout) findViewById(R.id.carrier), null);
        FreePhotoLocationInterceptor.start(mCarrier, photo);
    }

    @Override
    public void onResume() {
        super.onResume();
        mCarrier.onResume();
    }

    @Override
    public void onPause() {
        // Here and in onDestroy the carrier is paused or destroyed before the screen's own super
        // call.
        mCarrier.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mCarrier.onDestroy();
        super.onDestroy();
    }

    @Override
    public void reload() {

    }

    @Override
    public void refresh() {

    }

    public static final void start(BaseScreen screen, Photo photo) {
        // Passes the photo under the same "photo" key that onCreate reads, with no carrier
        // options.
        screen.startInterceptor(FreePhotoLocationScreen.class, null, "photo", photo);
    }

}
