/*
 * Shows the user's favourite photos in two tabs, likes and comments, each hosted by an inner
 * sliding carrier inside this screen. A shared click listener keeps exactly one tab button
 * selected and opens that tab's interceptor on a new stack. Lifecycle calls are passed down to the
 * inner carrier, and the screen reports a fixed name for analytics.
 */
package jp.co.garrebex.knavi.screen;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.carrier.MblSlidingCarrier;

import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.screen.favouritephotos.FavouritePhotosCommentTab;
import jp.co.garrebex.knavi.screen.favouritephotos.FavouritePhotosLikeTab;
import jp.co.garrebex.knavi.util.ViewUtil;

public class FavouritePhotosScreen extends BaseScreen implements AnalyticsEnabled {

    /**
     * Created in onCreate and used by the tab listener and every lifecycle method, so none of them
     * may run before onCreate.
     */
    private MblCarrier mCarrier;

    public FavouritePhotosScreen(Context context, MblCarrier mblCarrier, Map<String, Object> extras) {
        super(context, mblCarrier, extras);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.screen_favourite_photos);
        ViewUtil.setNavBarBackButton(this);
        ViewUtil.setNavBarTitle(this, getContext().getString(R.string.favourite));
        mCarrier = new MblSlidingCarrier(getContext().getApplicationContext(),
                (FrameLayout) findViewById(R.id.interceptor_container_1), null);

        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the tab that is already selected does nothing, so the open tab is not
                // rebuilt.
                if (!view.isSelected()) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View v = parent.getChildAt(i);
                        // Only the clicked child of the button container ends up selected.
                        v.setSelected(v == view);
                    }
                    // Each tab opens on a new interceptor stack, not on top of the other tab's
                    // screens.
                    MblCarrier.Options options = new MblCarrier.Options().newInterceptorStack();
                    switch (view.getId()) {
                        case R.id.like_tab_button:
                            mCarrier.startInterceptor(FavouritePhotosLikeTab.class, options,
                                    "favourite_photos_screen", FavouritePhotosScreen.this);
                            break;
                        case R.id.comment_tab_button:
                            mCarrier.startInterceptor(FavouritePhotosCommentTab.class, options,
                                    "favourite_photos_screen", FavouritePhotosScreen.this);
                            break;
                    }
                }
            }
        };
        findViewById(R.id.like_tab_button).setOnClickListener(buttonListener);
        findViewById(R.id.comment_tab_button).setOnClickListener(buttonListener);

        // Opens the likes tab first. The tab buttons start unselected, so this click passes the
        // isSelected check.
        findViewById(R.id.like_tab_button).performClick();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Here and in onPause and onDestroy the screen calls its own super method first and then
        // passes the call to the inner carrier.
        mCarrier.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mCarrier.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCarrier.onDestroy();
    }

    @Override
    public void reload() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public String getAnalyticsScreenName() {
        return "お気に入り写真";
    }

    @Override
    public String getAnalyticsOtherInfo() {
        return null;
    }
}
