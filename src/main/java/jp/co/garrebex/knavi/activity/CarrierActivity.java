/*
 * Hosts the main tabbed UI: five sliding carriers, one per tab, each holds its own stack of
 * screens in its own container, and only the selected one is visible, with mCurrentCarrier
 * pointing at it. A shared tab click listener switches carriers and starts a tab's root screen on
 * its first visit; tapping the selected tab again pops back to that root. Extras set by the static
 * start methods are read in onCreate and acted on after a delay, once a tab has been selected. App
 * events update the unread badge, toggle the tab bar with the keyboard and return to Home, and
 * onResume warns when Bluetooth or Wi-Fi is off.
 */
package jp.co.garrebex.knavi.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.carrier.MblInterceptor;
import com.datdo.mobilib.carrier.MblSlidingCarrier;
import com.datdo.mobilib.event.MblCommonEvents;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblStrongEventListener;
import com.datdo.mobilib.util.MblUtils;

import java.util.List;
import java.util.Map;

import jp.co.garrebex.dialogs.DialogUI;
import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.activity.applicationmode.MaintenanceActivity;
import jp.co.garrebex.knavi.engine.ApplicationModeEngine;
import jp.co.garrebex.knavi.engine.OverlayEngine;
import jp.co.garrebex.knavi.model.PrivateNotification;
import jp.co.garrebex.knavi.model.PublicNotification;
import jp.co.garrebex.knavi.screen.BaseScreen;
import jp.co.garrebex.knavi.screen.HomeScreen;
import jp.co.garrebex.knavi.screen.MapScreen;
import jp.co.garrebex.knavi.screen.MypageScreen;
import jp.co.garrebex.knavi.screen.NotificationScreen;
import jp.co.garrebex.knavi.screen.PhotoDetailScreen;
import jp.co.garrebex.knavi.screen.PhotoSubmitScreen;
import jp.co.garrebex.knavi.screen.SpotDetailScreen;
import jp.co.garrebex.knavi.screen.photodetail.PhotoDetailData;
import jp.co.garrebex.knavi.service.WifiUtil;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;
import jp.co.garrebex.knavi.util.Util;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class CarrierActivity extends BaseActivity {

    /**
     * Checked on every resume, not only at creation; while it is false the walkthrough activity is
     * launched again.
     */
    private static final String PREF_DID_SHOW_WALKTHROUGH = "CarrierActivity.did_show_walkthrough";

    /**
     * Extra keys shared by the static start methods and onCreate; LauncherActivity uses the same
     * literal strings so it can forward them unchanged.
     */
    private static final String SPOT_TO_OPEN = "spot_to_open";
    private static final String PHOTO_TO_OPEN = "photo_to_open";
    private static final String TAB_TO_OPEN = "tab_to_open";

    /**
     * Carrier of the selected tab; null until the first tab selection, so onBackPressed,
     * getCarrier and the delayed open runnables in onCreate depend on a tab having been selected.
     */
    private MblSlidingCarrier mCurrentCarrier;
    private LinearLayout mTabsLayout;

    /**
     * One carrier per tab, each bound to its own layout container, so switching tabs keeps every
     * tab's screen stack alive and only toggles which carrier is visible.
     */
    private MblSlidingCarrier mHomeCarrier;
    private MblSlidingCarrier mMapCarrier;
    private MblSlidingCarrier mPhotoCarrier;
    private MblSlidingCarrier mNotificationCarrier;
    private MblSlidingCarrier mMypageCarrier;
    /**
     * Shared by all three connectivity alerts in onResume: set when one is shown and cleared only
     * by its dismiss callback, so at most one of them is on screen and repeated resumes do not
     * stack alerts.
     */
    private boolean mBluetoothDialogShown;

    /**
     * Every carrier is built with this callback, so the soft keyboard is hidden before any screen
     * in any tab is started or finished.
     */
    private MblCarrier.MblCarrierCallback mCarrierCallback = new MblCarrier.MblCarrierCallback() {

        @Override
        public void beforeStart(Class<? extends MblInterceptor> cls, MblCarrier.Options param,
                                Map<String, Object> resultData) {
            MblUtils.hideKeyboard();
        }

        @Override
        public void beforeFinish(MblInterceptor self) {
            MblUtils.hideKeyboard();
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Activity Events
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carrier);

        // Each carrier slides new screens in right to left; none starts a screen here, because a
        // tab's first screen is started lazily by the tab click listener.
        mHomeCarrier = new MblSlidingCarrier(this,
                (FrameLayout) findViewById(R.id.interceptor_container_home), mCarrierCallback);
        mHomeCarrier.setSlidingDirection(MblSlidingCarrier.SlidingDirection.RIGHT_LEFT);

        mMapCarrier = new MblSlidingCarrier(this,
                (FrameLayout) findViewById(R.id.interceptor_container_map), mCarrierCallback);
        mMapCarrier.setSlidingDirection(MblSlidingCarrier.SlidingDirection.RIGHT_LEFT);

        mPhotoCarrier = new MblSlidingCarrier(this,
                (FrameLayout) findViewById(R.id.interceptor_container_photo), mCarrierCallback);
        mPhotoCarrier.setSlidingDirection(MblSlidingCarrier.SlidingDirection.RIGHT_LEFT);

        mNotificationCarrier = new MblSlidingCarrier(this,
                (FrameLayout) findViewById(R.id.interceptor_container_notification),
                mCarrierCallback);
        mNotificationCarrier.setSlidingDirection(MblSlidingCarrier.SlidingDirection.RIGHT_LEFT);

        mMypageCarrier = new MblSlidingCarrier(this,
                (FrameLayout) findViewById(R.id.interceptor_container_mypage), mCarrierCallback);
        mMypageCarrier.setSlidingDirection(MblSlidingCarrier.SlidingDirection.RIGHT_LEFT);

        // Single listener for the tab buttons; selection is applied across the children of
        // v.getParent(), so it relies on all tab buttons sharing one parent.
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If already selected, finish all screens of the list of current carrier
                // Otherwise, start the corresponding screen for the tapped tab
                if (v.isSelected()) {
                    // Example: with stack [HomeScreen, A, B] the loop finishes B (index 2) and
                    // then A (index 1), leaving only HomeScreen; the newest screen goes first.
                    List<MblInterceptor> interceptors = mCurrentCarrier.getInterceptors();
                    if (interceptors.size() > 1) {
                        // Always keep the original screen (index 0), finish all others
                        for (int i = interceptors.size() - 1; i > 0; --i) {
                            interceptors.get(i).finish();
                        }
                    }
                } else {
                    // mark correspoding tab and carrier as selected, others unselected
                    ViewGroup tabs = (ViewGroup) v.getParent();
                    for (int i = 0; i < tabs.getChildCount(); ++i) {
                        View child = tabs.getChildAt(i);
                        child.setSelected(child == v);
                    }

                    // find the correct carrier and interceptor
                    Class<? extends MblInterceptor> cls = null;
                    switch (v.getId()) {
                        case R.id.home_button:
                            mCurrentCarrier = mHomeCarrier;
                            cls = HomeScreen.class;
                            break;

                        case R.id.map_button:
                            mCurrentCarrier = mMapCarrier;
                            cls = MapScreen.class;
                            break;

                        case R.id.camera_button:
                            mCurrentCarrier = mPhotoCarrier;
                            cls = PhotoSubmitScreen.class;
                            break;

                        case R.id.notify_button:
                            mCurrentCarrier = mNotificationCarrier;
                            cls = NotificationScreen.class;
                            break;

                        case R.id.mypage_button:
                            mCurrentCarrier = mMypageCarrier;
                            cls = MypageScreen.class;
                            break;
                    }

                    // set visible the current carrier, hide others
                    for (MblCarrier c : new MblCarrier[] {
                            mHomeCarrier, mMapCarrier, mPhotoCarrier, mNotificationCarrier,
                            mMypageCarrier
                    }) {
                        // Only the selected carrier is shown; the others keep their stacks, just
                        // hidden.
                        c.setVisible(mCurrentCarrier == c);
                    }

                    // if current carrier has no interceptors, start the correspoding interceptor
                    if (mCurrentCarrier.getInterceptors().isEmpty()) {
                        mCurrentCarrier.startInterceptor(cls,
                                new MblCarrier.Options().newInterceptorStack());
                    }
                }
            }
        };

        // register events for the tabs
        findViewById(R.id.home_button).setOnClickListener(onClickListener);
        findViewById(R.id.camera_button).setOnClickListener(onClickListener);
        findViewById(R.id.notify_button).setOnClickListener(onClickListener);
        findViewById(R.id.mypage_button).setOnClickListener(onClickListener);
        // The map tab uses a GestureDetector instead of the click listener so a single and a
        // double tap can be told apart: a confirmed single tap selects the map tab, and a double
        // tap selects it and then posts UI_DOUBLE_TAP_MAP_TAB.
        final GestureDetector gestureDetector =
                new GestureDetector(MblUtils.getCurrentContext(), new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Returning true on down keeps the gesture's later events coming, which
                        // the detector needs to report taps.
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        onClickListener.onClick(findViewById(R.id.map_button));
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // Goes through the single-tap path first, so the map tab is already
                        // selected when the double-tap event is posted.
                        onSingleTapConfirmed(e);
                        MblEventCenter.postEvent(CarrierActivity.this, Event.UI_DOUBLE_TAP_MAP_TAB);
                        return true;
                    }
                });
        findViewById(R.id.map_button).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        // One-shot listener: on the first ACTIVITY_RESUMED it selects the Home tab, which starts
        // HomeScreen and sets mCurrentCarrier, then unregisters itself so later resumes keep the
        // user's current tab.
        MblEventCenter.addListener(new MblStrongEventListener() {

            @Override
            public void onEvent(Object sender, String event, Object... params) {
                findViewById(R.id.home_button).performClick();
                terminate();
            }
        }, MblCommonEvents.ACTIVITY_RESUMED);

        // register carrier activity for common events
        MblEventCenter.addListener(this, new String[] {
                MblCommonEvents.KEYBOARD_HIDDEN,
                MblCommonEvents.KEYBOARD_SHOWN,
                Event.NOTICATION_UNREAD_COUNT_CHANGED,
                Event.NOTIFICATION_DELIVERED,
                Event.CHAT_ONLINE,
                Event.UI_GO_TO_HOME
        });

        // if need to open a specified spot --> open it
        final String spotToOpen = getIntent().getStringExtra(SPOT_TO_OPEN);
        // Each extra is handled after 1000 ms and reads interceptor 0 of mCurrentCarrier, so it
        // relies on a tab (Home, via the resume listener) having been selected by then; the spot
        // screen opens on top of that root.
        if (spotToOpen != null) {
                MblUtils.getMainThreadHandler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The extra is removed when handled, so the same request is not acted on
                        // again if this intent is read later.
                        getIntent().removeExtra(SPOT_TO_OPEN);
                        SpotDetailScreen.start((BaseScreen) mCurrentCarrier.getInterceptors()
                                .get(0), spotToOpen);
                    }
                }, 1000);
        }

        // if need to open a specified photo --> open it
        final String photoToOpen = getIntent().getStringExtra(PHOTO_TO_OPEN);
        if (photoToOpen != null) {
            MblUtils.getMainThreadHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    getIntent().removeExtra(PHOTO_TO_OPEN);
                    // The raw extra is turned into a photo id and a comment flag, which are what
                    // the detail screen receives.
                    PhotoDetailData data = new PhotoDetailData(photoToOpen);
                    PhotoDetailScreen.start((BaseScreen) mCurrentCarrier.getInterceptors().get(0), null,
                                            data.getPhotoId(), data.isComment());
                }
            }, 1000);
        }

        // if need to open a specified tab --> open it, currently we support tab_notification only
        final String tabToOpen = getIntent().getStringExtra(TAB_TO_OPEN);
        // Any non-null value selects the notification tab; the click runs through the shared tab
        // listener just as a real tap would.
        if (tabToOpen != null) {
            MblUtils.getMainThreadHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    getIntent().removeExtra(TAB_TO_OPEN);
                    findViewById(R.id.notify_button).performClick();
                }
            }, 1000);


        }

        // if there are unread notifications --> display the count on the tab
        displayUnreadNotificationCount();

        // for show/hide the overlay button
        OverlayEngine.getInstance().forActivity(this);

        // check app status (to enter maintenance mode)
        if (ApplicationModeEngine.getInstance().isMaintenance()) {
            // Maintenance mode opens MaintenanceActivity on top once all the setup above has run.
            MblUtils.getCurrentContext().startActivity(
                    new Intent(MblUtils.getCurrentContext(), MaintenanceActivity.class));
        }

        mTabsLayout = (LinearLayout) findViewById(R.id.tabs_layout);
        // hide/show tabs layout according to keyboard state
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {

            @Override
            public void onVisibilityChanged(boolean isOpen) {
                // Keyboard visibility is tracked both here and by the KEYBOARD_SHOWN and
                // KEYBOARD_HIDDEN events in onEvent; both set only the visibility of the same
                // tabs_layout.
                mTabsLayout.setVisibility(isOpen ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    protected void onResume() {

        super.onResume();

        // if need to show walkthrough --> go to walkthrough screen
        if (!MblUtils.getPrefs().getBoolean(PREF_DID_SHOW_WALKTHROUGH, false)) {
             startActivity(new Intent(this, WalkthroughActivity.class));
        }

        // if neither Bluetooth nor Wi-Fi turned on --> redirect user to turn them on
        if (!MblUtils.isBluetoothOn() && !WifiUtil.isWifiEnabled()) {
            // Posted to the main thread handler, so the alert is shown after onResume has
            // returned.
            MblUtils.getMainThreadHandler().post(new Runnable() {

                @Override
                public void run() {
                    if (!mBluetoothDialogShown) {
                        mBluetoothDialogShown = true;
                        ScreenUtil.getDialogEngine().showAlert(
                                R.string.need_turn_bluetooth_wifi_on_to_detect_spots,
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        mBluetoothDialogShown = false;
                                    }
                                });
                    }
                }
            });
        } else {
            if (!MblUtils.isBluetoothOn()) {
                MblUtils.getMainThreadHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (!mBluetoothDialogShown) {
                            mBluetoothDialogShown = true;
                            ScreenUtil.getDialogEngine().showAlert(
                                    R.string.need_turn_bluetooth_on_to_detect_spots,
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            mBluetoothDialogShown = false;
                                        }
                                    });
                        }
                    }
                });
            }
            if (!WifiUtil.isWifiEnabled()) {
                MblUtils.getMainThreadHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (!mBluetoothDialogShown) {
                            mBluetoothDialogShown = true;
                            ScreenUtil.getDialogEngine().showAlert(
                                    R.string.need_turn_wifi_on_to_detect_spots,
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            mBluetoothDialogShown = false;
                                        }
                                    });
                        }
                    }
                });
            }
        }

        // Posted on every resume, after the walkthrough and connectivity checks have been started
        // or queued.
        MblEventCenter.postEvent(this, MblCommonEvents.GO_TO_FOREGROUND);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: a showing dialog, then the overlay popup, then the
        // current carrier's own screen stack.
        DialogUI dialogUI = ScreenUtil.getDialogEngine().getDialogUI();
        if (dialogUI.isShowing()) {
            // A showing dialog that is not dismissable by back absorbs the press with no other
            // effect.
            if (dialogUI.isDismissOnBackPressed()) {
                dialogUI.forceHide();
            }
        } else if (OverlayEngine.getInstance().isOverlayPopupShown()) {
            OverlayEngine.getInstance().hideOverlayPopup();
        } else {
            // When the carrier does not handle back and only its root screen is left: on Home the
            // app moves to the background; on any other tab the Home stack is cleared and Home is
            // selected, which starts a fresh HomeScreen because its carrier is now empty.
            if (!mCurrentCarrier.onBackPressed()) {
                List<MblInterceptor> interceptors = mCurrentCarrier.getInterceptors();
                if (interceptors.size() == 1) {
                    MblInterceptor soleInterceptor = interceptors.get(0);
                    if (soleInterceptor instanceof HomeScreen) {
                        MblUtils.moveAppToBackground();
                    } else {
                        mHomeCarrier.finishAllInterceptors();
                        findViewById(R.id.home_button).performClick();
                    }
                }
            }
        }
    }

    @Override
    public void onEvent(Object sender, String name, Object... params) {

        // Event names are compared by identity, so events must be posted with the same constant
        // strings used at registration.
        super.onEvent(sender, name, params);

        // show tabs layout when keyboard hidden
        if (name == MblCommonEvents.KEYBOARD_HIDDEN) {
            // The visibility change is posted to the main thread handler, so it runs there
            // whichever thread delivered the event.
            MblUtils.getMainThreadHandler().post(new Runnable() {

                @Override
                public void run() {
                    findViewById(R.id.tabs_layout).setVisibility(View.VISIBLE);
                }
            });
        }

        // hide tabs layout when keyboard shown
        if (name == MblCommonEvents.KEYBOARD_SHOWN) {
            MblUtils.getMainThreadHandler().post(new Runnable() {

                @Override
                public void run() {
                    findViewById(R.id.tabs_layout).setVisibility(View.GONE);
                }
            });
        }

        // if the unread notification count changed --> display it
        if (name == Event.NOTICATION_UNREAD_COUNT_CHANGED
                || name == Event.NOTIFICATION_DELIVERED) {
            // Both events recompute the badge from the stored unread counts; the event parameters
            // are not used.
            displayUnreadNotificationCount();
        }

        // refresh unread count when chat comes online
        if (name == Event.CHAT_ONLINE) {
            displayUnreadNotificationCount();
        }

        if (name == Event.UI_GO_TO_HOME) {
            // Acts like a tap on Home: if Home is already selected its stack pops back to
            // HomeScreen, otherwise the Home tab is selected.
            findViewById(R.id.home_button).performClick();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Utilities - Static methods
    ///////////////////////////////////////////////////////////////////////////

    public static void startWithSpotToOpen(String spot) {
        // Launches from the context MblUtils reports as current; onCreate reads the extra and
        // removes it once it is handled.
        Context context = MblUtils.getCurrentContext();
        Intent intent = new Intent(context, CarrierActivity.class);
        intent.putExtra(SPOT_TO_OPEN, spot);
        context.startActivity(intent);
    }

    public static void startWithPhotoToOpen(String photo) {
        Context context = MblUtils.getCurrentContext();
        Intent intent = new Intent(context, CarrierActivity.class);
        intent.putExtra(PHOTO_TO_OPEN, photo);
        context.startActivity(intent);
    }

    public static void startWithTabToOpen(String tabToOpen) {
        Context context = MblUtils.getCurrentContext();
        Intent intent = new Intent(context, CarrierActivity.class);
        intent.putExtra(TAB_TO_OPEN, tabToOpen);
        context.startActivity(intent);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Utilities - Private methods
    ///////////////////////////////////////////////////////////////////////////

    private void displayUnreadNotificationCount() {
        // The badge shows the sum of private and public unread counts; for example 3 private and 2
        // public shows Util.getCountString(5), while a total of 0 hides the badge.
        int sumUnreadCnt = PrivateNotification.getUnreadCount() + PublicNotification
                .getUnreadCount();
        // The badge view is looked up inside tabs_layout.
        TextView tv = (TextView) findViewById(R.id.tabs_layout).findViewById(R.id.unread_count_text);
        if (sumUnreadCnt > 0) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(Util.getCountString(sumUnreadCnt));
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Getters / Setters
    ///////////////////////////////////////////////////////////////////////////

    public MblSlidingCarrier getCarrier() {
        // Null until a tab has been selected.
        return mCurrentCarrier;
    }
}
