/*
 * Shows the area map for one DLSpot, given by the dl_spot_id extra, inside a nested sliding
 * carrier. The spot is loaded off the main thread and, when found, its latitude and longitude feed
 * the nav bar icon that opens an external map app. The map itself is handled by
 * DLSpotLocationInterceptor, which is started on the inner carrier with the same id.
 */
package jp.co.garrebex.knavi.screen;

import android.content.Context;
import android.widget.FrameLayout;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.carrier.MblSlidingCarrier;
import com.datdo.mobilib.util.MblUtils;

import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.model.DLSpot;
import jp.co.garrebex.knavi.screen.map.subscreen.DLSpotLocationInterceptor;
import jp.co.garrebex.knavi.util.ViewUtil;

public class DLSpotLocationScreen extends BaseScreen {

    /**
     * Inner carrier hosting the location interceptor inside the R.id.carrier frame, separate from
     * the carrier this screen lives on.
     */
    private MblCarrier mCarrier;

    public DLSpotLocationScreen(Context context, MblCarrier carrier, Map<String, Object> extras) {
        super(context, carrier, extras);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setContentView(R.layout.screen_location);

        final String dlSpotId = (String) getExtra("dl_spot_id", null);

        ViewUtil.setNavBarBackButton(this);
        ViewUtil.setNavBarTitle(this, getContext().getString(R.string.area_map));

        // The database read stays off the main thread, and the icon update is posted back to the
        // main thread because it touches views; if no spot matches, no icon is shown.
        MblUtils.executeOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                final DLSpot dlSpot = DLSpot.get(dlSpotId);
                if (dlSpot != null) {
                    MblUtils.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewUtil.showNavBarOpenMapAppIcon(DLSpotLocationScreen.this, dlSpot.getLat(), dlSpot.getLon());
                        }
                    });
                }
            }
        });

        // init carrier
        mCarrier = new MblSlidingCarrier(getContext().getApplicationContext(), (FrameLayout) findViewById(R.id.carrier), null);

        // add location screen
        DLSpotLocationInterceptor.start(mCarrier, dlSpotId);

    }

    @Override
    public void reload() {

    }

    @Override
    public void refresh() {

    }

    public static final void start(BaseScreen screen, String dlSpotId) {
        // The key and value are passed as an extras pair, and the key must match the one read by
        // getExtra in onCreate.
        screen.startInterceptor(DLSpotLocationScreen.class, null, "dl_spot_id", dlSpotId);
    }

}
