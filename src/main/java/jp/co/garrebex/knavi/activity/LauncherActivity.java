/*
 * Decides where the app goes at start. A suspended user only gets an alert; otherwise a user who
 * is not logged in is logged in through PDSServerApi and sent to registration, and a logged-in
 * user goes after 1000 ms to RegistrationActivity or CarrierActivity, depending on a stored
 * registration flag. The non-suspended path also initializes ConfigurationManager and DataManager
 * and starts CollectService. Notification PendingIntents built by the static methods come back
 * here, and openCarrierActivity forwards their spot, photo or tab extra to CarrierActivity.
 */
package jp.co.garrebex.knavi.activity;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblStrongEventListener;
import com.datdo.mobilib.util.MblUtils;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.engine.ApplicationModeEngine;
import jp.co.garrebex.knavi.screen.NotificationScreen;
import jp.co.garrebex.knavi.server.pds.PDSServerApi;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.service.CollectService;
import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.service.DataManager;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;

public class LauncherActivity extends BaseActivity {

    private static final String TAG = LauncherActivity.class.getSimpleName();

    /**
     * Set to true when USER_REGISTERED arrives; read in onCreate and by isUserRegistered.
     */
    private static final String PREF_USER_REGISTERED = "LauncherActivity.user_registered";

    /**
     * Same literals that CarrierActivity reads, so an extra set on a notification intent can be
     * forwarded as it is.
     */
    private static final String SPOT_TO_OPEN = "spot_to_open";
    private static final String PHOTO_TO_OPEN = "photo_to_open";
    private static final String TAB_TO_OPEN = "tab_to_open";
    /**
     * Most recently created instance, set in onCreate and returned by getInstance; null before any
     * instance has been created.
     */
    public static LauncherActivity sSelf;
    /**
     * Kept so onDestroy can terminate the registration listener if the activity is destroyed
     * before USER_REGISTERED arrives.
     */
    private MblStrongEventListener mUserRegisteredListener;

    ///////////////////////////////////////////////////////////////////////////
    // Activity Events
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher2);
        Log.i(TAG, "onCreate called");
        sSelf = this;

        // check user status
        if (ApplicationModeEngine.getInstance().isUserSuspended()) {
            // In this branch only the suspension alert is posted: no login, navigation, managers
            // or service.
            MblUtils.getMainThreadHandler().post(new Runnable() {

                @Override
                public void run() {
                    ApplicationModeEngine.getInstance().showUserSuspendedAlert();
                }
            });
        }

        // Login
        else {
            if (!SpotServerApi.getInstance().isLoggedIn()) {
                login();
            }

            // open either registration activity or carrier activity
            else {
                boolean userRegistered = MblUtils.getPrefs().getBoolean(
                        PREF_USER_REGISTERED, false);
                if (!userRegistered) {
                    // Both destinations open after 1000 ms, so the launcher layout stays on screen
                    // for that time.
                    MblUtils.getMainThreadHandler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            openRegistrationActivity();
                        }
                    }, 1000);
                } else {
                    MblUtils.getMainThreadHandler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            openCarrierActivity();
                        }
                    }, 1000);
                }
            }
            Log.d(TAG, "onCreate : startService action=start_service");
            // Runs whether or not a login was needed, with the application context.
            ConfigurationManager.initialize(getApplicationContext());
            DataManager.initialize(getApplicationContext());

            // start collection service
            Intent sendIntent = new Intent(this, CollectService.class);
            sendIntent.setAction("start_service");
            // startService returns null when no matching service is found; that case is only
            // logged.
            ComponentName componentName = this.startService(sendIntent);
            if (componentName == null) {
                Log.d(TAG, "onCreate : startService failed.(0)");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Terminating here stops a pending USER_REGISTERED callback from opening CarrierActivity
        // from a destroyed activity.
        if (mUserRegisteredListener != null) {
            mUserRegisteredListener.terminate();
            mUserRegisteredListener = null;
        }
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Utilities - Private methods
    ///////////////////////////////////////////////////////////////////////////

    private void login() {

        // handle events
        MblEventCenter.addListener(new MblStrongEventListener() {

            // Whichever of the two events arrives first is handled and then the listener
            // terminates itself, so one login attempt gets one response; a success always goes to
            // registration without checking the registered flag.
            @Override
            public void onEvent(Object sender, String event, Object... params) {
                // open RegistrationActivity (if user really logged in)
                if (event == Event.LOGIN_SUCCESS) {
                    openRegistrationActivity();
                }

                // if error, show message and close app
                if (event == Event.LOGIN_ERROR) {
                    // On error the app is closed once the user dismisses the alert.
                    ScreenUtil.getDialogEngine().showAlert(R.string.connect_server_error_try_again,
                            new Runnable() {

                                @Override
                                public void run() {
                                    MblUtils.closeApp(LauncherActivity.class);
                                }
                            });
                }

                terminate();
            }
        }, new String[] {
                Event.LOGIN_SUCCESS,
                Event.LOGIN_ERROR
        });

        // login
        PDSServerApi.getInstance().login();
    }

    private void openRegistrationActivity() {

        // open RegistrationActivity
        startActivity(new Intent(this, RegistrationActivity.class));

        // handle event
        MblEventCenter.addListener(mUserRegisteredListener = new MblStrongEventListener() {

            // On USER_REGISTERED the flag is committed synchronously before navigating, so later
            // launches go straight to CarrierActivity; the listener then terminates itself.
            @Override
            public void onEvent(Object sender, String event, Object... params) {

                // set flag and open CarrierActivity directly (skip this activity)
                MblUtils.getPrefs().edit().putBoolean(PREF_USER_REGISTERED, true).commit();
                openCarrierActivity();
                terminate();
            }
        }, Event.USER_REGISTERED);
    }

    private void openCarrierActivity() {

        // At most one extra is forwarded, in the order spot, photo, tab; each is removed from this
        // intent when used, so a later call does not forward it again.
        String spotToOpen = getIntent().getStringExtra(SPOT_TO_OPEN);
        String photoToOpen = getIntent().getStringExtra(PHOTO_TO_OPEN);
        String tabToOpen = getIntent().getStringExtra(TAB_TO_OPEN);

        // if need to open a specified spot --> open it
        if (spotToOpen != null) {
            getIntent().removeExtra(SPOT_TO_OPEN);
            CarrierActivity.startWithSpotToOpen(spotToOpen);
        } else if (photoToOpen != null) {
            getIntent().removeExtra(PHOTO_TO_OPEN);
            CarrierActivity.startWithPhotoToOpen(photoToOpen);
        } else if (tabToOpen != null) {
            getIntent().removeExtra(TAB_TO_OPEN);
            CarrierActivity.startWithTabToOpen(tabToOpen);
        }

        // open carrier activity as normal
        else {
            startActivity(new Intent(this, CarrierActivity.class));
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Getters / Setters
    ///////////////////////////////////////////////////////////////////////////

    public static PendingIntent getPendingIntentForSpotDefail(String spot) {

        Context context = MblUtils.getCurrentContext();
        Intent intent = new Intent(context, LauncherActivity.class);
        // NEW_TASK lets the intent start from a non-activity context; CLEAR_TOP removes any
        // activities above an existing LauncherActivity in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SPOT_TO_OPEN, spot);
        // Extras do not count when PendingIntents are matched, so the spot's hash is the request
        // code, which gives each spot its own PendingIntent; FLAG_UPDATE_CURRENT replaces the
        // extras of one that already matches.
        return PendingIntent.getActivity(context, spot.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getPendingIntentForPhotoDefail(String photo) {

        Context context = MblUtils.getCurrentContext();
        Intent intent = new Intent(context, LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PHOTO_TO_OPEN, photo);
        // Same scheme as for spots, keyed by the photo's hash.
        return PendingIntent.getActivity(context, photo.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getPendingIntentForPublicNotification() {

        Context context = MblUtils.getCurrentContext();
        Intent intent = new Intent(context, LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // CarrierActivity opens the notification tab for any non-null tab value, so the class name
        // only marks the request.
        intent.putExtra(TAB_TO_OPEN, NotificationScreen.class.getName());
        // Fixed request code 0, so every public-notification PendingIntent is the same one,
        // updated in place.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static boolean isUserRegistered() {
        // Reads the flag the USER_REGISTERED listener writes; false until registration completes.
        return MblUtils.getPrefs().getBoolean(PREF_USER_REGISTERED, false);
    }

    public static LauncherActivity getInstance() {
        return sSelf;
    }

    public void finishLauncherActivity() {
        // Lets code that holds the instance from getInstance close this activity.
        finish();
    }
}
