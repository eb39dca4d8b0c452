/*
 * Shows a home screen with two tabs, each hosted as an interceptor in a sliding carrier nested
 * inside this screen's layout. One shared click listener makes the tapped button the only selected
 * one among its siblings. It then creates that tab on first use, or brings the existing instance
 * to the front, so each tab is built at most once and keeps its state between switches. onCreate
 * opens one tab with a simulated click, chosen by whether the trial is over. Resume, pause and
 * destroy are forwarded to the nested carrier.
 */
package jp.co.garrebex.knavi.screen;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.carrier.MblSlidingCarrier;
import com.datdo.mobilib.event.MblEventCenter;

import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.engine.ApplicationModeEngine;
import jp.co.garrebex.knavi.screen.home.HomeNewArrivalTab;
import jp.co.garrebex.knavi.screen.home.HomeSpotTab;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ViewUtil;

public class HomeScreen extends BaseScreen {

    /**
     * Nested carrier that holds the tab interceptors. It is created in onCreate, so the lifecycle
     * methods below depend on onCreate having run first.
     */
    private MblCarrier mCarrier;
    /**
     * Tab instances are null until their button is first clicked; after that they are reused
     * through bringToFront rather than recreated.
     */
    private HomeNewArrivalTab mHomeNewArrivalTab;
    private HomeSpotTab mHomeSpotTab;

    public HomeScreen(Context context, MblCarrier carrier, Map<String, Object> extras) {
        super(context, carrier, extras);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.screen_home);
        if (ApplicationModeEngine.getInstance().isTrialOver()) {

        } else {

        }
        ViewUtil.setNavBarLogoTitle(this);
        ViewUtil.setNavBarQuestionIcon(this);
        ViewUtil.setNavBarStarIcon(this);

        // The carrier draws into interceptor_container_1, which comes from the layout set above,
        // so setContentView must run before this line.
        mCarrier = new MblSlidingCarrier(getContext().getApplicationContext(), (FrameLayout) findViewById(R.id.interceptor_container_1), null);

        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Tapping the tab that is already selected does nothing, so its interceptor is not
                // brought forward again.
                if (view.isSelected()) {
                    return;
                }
                ViewGroup parent = (ViewGroup) view.getParent();
                // Every child of the button's parent is updated, so only the tapped button stays
                // selected; this depends on both tab buttons sharing one parent.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    child.setSelected(child == view);
                }
                // Tab switches replace the visible tab instantly, with no slide animation.
                MblCarrier.Options options = new MblCarrier.Options().noAnimation();
                switch (view.getId()) {
                    case R.id.spot_tab_button: {
                        if (mHomeSpotTab == null) {
                            // The "home_screen" extra passes this screen to the tab as a key/value
                            // pair.
                            mHomeSpotTab = (HomeSpotTab) mCarrier.startInterceptor(HomeSpotTab.class, options, "home_screen", HomeScreen.this);
                        } else {
                            mCarrier.bringToFront(mHomeSpotTab);
                        }
                        break;
                    }
                    case R.id.new_arrival_tab_button: {
                        if (mHomeNewArrivalTab == null) {
                            mHomeNewArrivalTab = (HomeNewArrivalTab) mCarrier.startInterceptor(HomeNewArrivalTab.class, options, "home_screen", HomeScreen.this);
                        } else {
                            mCarrier.bringToFront(mHomeNewArrivalTab);
                        }
                        break;
                    }
                }
            }
        };
        findViewById(R.id.spot_tab_button).setOnClickListener(onClickListener);
        findViewById(R.id.new_arrival_tab_button).setOnClickListener(onClickListener);

        // The listeners are attached above, so these clicks open a tab: the spot tab while the
        // trial is running, the new-arrival tab once it is over.
        if (!ApplicationModeEngine.getInstance().isTrialOver()) {
            findViewById(R.id.spot_tab_button).performClick();
        } else {
            findViewById(R.id.new_arrival_tab_button).performClick();
        }

        // Registers this screen so that trial-over events reach onEvent.
        MblEventCenter.addListener(this, new String[]{
            Event.APP_MODE_TRIAL_OVER
        });
    }

    @Override
    public void reload() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void onEvent(Object sender, String name, Object... params) {
        super.onEvent(sender, name, params);
        if (name == Event.APP_MODE_TRIAL_OVER) {
            
        }
    }

    @Override
    public void onResume() {
        super.onResume();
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
}
