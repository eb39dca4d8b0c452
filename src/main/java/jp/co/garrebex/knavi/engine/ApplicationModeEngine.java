package jp.co.garrebex.knavi.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.datdo.mobilib.event.MblCommonEvents;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;
import com.datdo.mobilib.util.MblUtils;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.activity.LauncherActivity;
import jp.co.garrebex.knavi.activity.applicationmode.MaintenanceActivity;
import jp.co.garrebex.knavi.activity.applicationmode.ServiceOverActivity;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;

/**
 * Mode of the application, decided from the app's data:
 * <ul>
 * <li>trial over: my synced user row says the giveaway (the trial's prize campaign) is over</li>
 * <li>service over: the collect service found the service period over (calendar from the server)</li>
 * <li>maintenance: the chat server answered it is in maintenance, until it is online again</li>
 * <li>user suspended: the chat server answered the user is suspended by the admin</li>
 * </ul>
 * The debug screen can put the app in each mode too. Screens are told by the APP_MODE_* events.
 */
public class ApplicationModeEngine implements MblEventListener {

    /**
     * These flags are kept in the preferences and survive a restart. Maintenance is held only in a
     * field, so every launch starts outside it.
     */
    private static final String TRIAL_OVER = "ApplicationModeEngine#trial_over";
    private static final String SERVICE_OVER = "ApplicationModeEngine#service_over";
    private static final String USER_SUSPENDED = "ApplicationModeEngine#user_suspended";
    private static final String IGNORE_ANKETO_POPUP = "ApplicationModeEngine#ignore_anketo_popup";

    private static final int GIVEAWAY_STATUS_OVER = 1;

    private static ApplicationModeEngine sInstance;

    /**
     * Volatile: written from event threads and read from any thread.
     */
    private volatile boolean mGiveawayOver;
    private volatile boolean mMaintenance;

    public static synchronized ApplicationModeEngine getInstance() {
        if (sInstance == null) {
            sInstance = new ApplicationModeEngine();
        }
        return sInstance;
    }

    private ApplicationModeEngine() {
        // Taken from the stored user, so isTrialOver() is right before the first profile sync.
        mGiveawayOver = isGiveawayOver(User.getMe());
        MblEventCenter.addListener(this, new String[]{
                Event.SYNCHRONIZED_MY_PROFILE,
                Event.USER_SUSPENDED,
                Event.CHAT_ONLINE,
                MblCommonEvents.GO_TO_FOREGROUND,
                MblCommonEvents.ACTIVITY_RESUMED,
                Event.DEBUG_TRIAL_OVER_MODE,
                Event.DEBUG_SERVICE_OVER_MODE,
                Event.DEBUG_MAINTENANCE_MODE,
                Event.DEBUG_USER_SUSPENDED
        });
    }

    @Override
    public void onEvent(Object sender, String event, Object... args) {
        if (event == Event.SYNCHRONIZED_MY_PROFILE) {
            // args[0] must be the synced User.
            updateGiveawayOver((User) args[0]);
        }
        if (event == MblCommonEvents.GO_TO_FOREGROUND) {
            updateGiveawayOver(User.getMe());
        }
        if (event == Event.DEBUG_TRIAL_OVER_MODE) {
            setTrialOver(true);
        }
        if (event == MblCommonEvents.ACTIVITY_RESUMED) {
            // Every activity is checked when resumed, so the service-over page covers whichever
            // screen is opened.
            checkServiceOver((Activity) args[0]);
        }
        if (event == Event.DEBUG_SERVICE_OVER_MODE) {
            // Nothing in this class ever clears this flag.
            MblUtils.getPrefs().edit().putBoolean(SERVICE_OVER, true).commit();
            showServiceOver();
        }
        if (event == Event.DEBUG_MAINTENANCE_MODE) {
            // args[0] must be a non-null Boolean; a null fails when unboxed.
            setMaintenance((Boolean) args[0]);
        }
        if (event == Event.CHAT_ONLINE) {
            setMaintenance(false);
        }
        if (event == Event.USER_SUSPENDED || event == Event.DEBUG_USER_SUSPENDED) {
            // Only the first suspension shows the alert. The flag is never cleared here, so later
            // suspension events do nothing.
            if (!isUserSuspended()) {
                MblUtils.getPrefs().edit().putBoolean(USER_SUSPENDED, true).commit();
                showUserSuspendedAlert();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Trial over
    ///////////////////////////////////////////////////////////////////////////

    public boolean isTrialOver() {
        // Over if either source says so, so setTrialOver(false) does not end the trial while the
        // giveaway is over.
        return MblUtils.getPrefs().getBoolean(TRIAL_OVER, false) || mGiveawayOver;
    }

    public void setTrialOver(boolean trialOver) {
        // The state is read before writing, so the event is posted only on the change from not
        // over to over.
        boolean wasTrialOver = isTrialOver();
        MblUtils.getPrefs().edit().putBoolean(TRIAL_OVER, trialOver).commit();
        notifyIfTrialOver(wasTrialOver);
    }

    private static boolean isGiveawayOver(User me) {
        return me != null && me.getGiveawayStatus() == GIVEAWAY_STATUS_OVER;
    }

    private void updateGiveawayOver(User me) {
        boolean wasTrialOver = isTrialOver();
        mGiveawayOver = isGiveawayOver(me);
        notifyIfTrialOver(wasTrialOver);
    }

    private void notifyIfTrialOver(boolean wasTrialOver) {
        // Leaving trial-over mode posts nothing.
        if (!wasTrialOver && isTrialOver()) {
            MblEventCenter.postEvent(this, Event.APP_MODE_TRIAL_OVER);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Service over
    ///////////////////////////////////////////////////////////////////////////

    public boolean isServiceOver() {
        return MblUtils.getPrefs().getBoolean(SERVICE_OVER, false)
                || ConfigurationManager.getServiceStatus() == ConfigurationManager.STATUS_OVER;
    }

    /**
     * When the service is over, the service-over page covers any screen of the app.
     */
    private void checkServiceOver(Context context) {
        // Skipped on ServiceOverActivity itself; otherwise resuming that page would start another
        // copy of it on each resume. The event is posted on every other resume while the service
        // is over.
        if (isServiceOver() && context instanceof Activity && !(context instanceof ServiceOverActivity)) {
            MblEventCenter.postEvent(this, Event.APP_MODE_SERVICE_OVER);
            context.startActivity(new Intent(context, ServiceOverActivity.class));
        }
    }

    /**
     * The service is found over (by the collect service, or set by the debug screen): the page covers the current
     * screen at once.
     */
    public void showServiceOver() {
        MblUtils.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                // If the current context is not an Activity, nothing happens until the next
                // activity resume.
                checkServiceOver(MblUtils.getCurrentContext());
            }
        });
    }

    public boolean isIgnoreAnketoPopup() {
        return MblUtils.getPrefs().getBoolean(IGNORE_ANKETO_POPUP, false);
    }

    public void setIgnoreAnketoPopup(boolean ignoreAnketoPopup) {
        MblUtils.getPrefs().edit().putBoolean(IGNORE_ANKETO_POPUP, ignoreAnketoPopup).commit();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Maintenance
    ///////////////////////////////////////////////////////////////////////////

    public boolean isMaintenance() {
        return mMaintenance;
    }

    /**
     * Enter or leave maintenance mode: posts {@link Event#APP_MODE_MAINTENANCE} with the new state and, on entering,
     * shows the maintenance page (it closes itself when maintenance ends).
     */
    public void setMaintenance(boolean maintenance) {
        // Repeating the same state posts no event and opens no second page.
        if (mMaintenance == maintenance) {
            return;
        }
        // The field is set before posting, so listeners such as MaintenanceActivity read the new
        // value from isMaintenance().
        mMaintenance = maintenance;
        MblEventCenter.postEvent(this, Event.APP_MODE_MAINTENANCE, maintenance);
        final Context context = MblUtils.getCurrentContext();
        // The page is started on the main thread, over the activity that was current at the time
        // of the call.
        if (maintenance && context instanceof Activity && !(context instanceof MaintenanceActivity)) {
            MblUtils.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    context.startActivity(new Intent(context, MaintenanceActivity.class));
                }
            });
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // User suspended
    ///////////////////////////////////////////////////////////////////////////

    public boolean isUserSuspended() {
        return MblUtils.getPrefs().getBoolean(USER_SUSPENDED, false);
    }

    /**
     * Tell the user the account is suspended, then close the app.
     */
    public void showUserSuspendedAlert() {
        MblUtils.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                ScreenUtil.getDialogEngine().showAlert(R.string.user_suspended, new Runnable() {
                    @Override
                    public void run() {
                        MblUtils.closeApp(LauncherActivity.class);
                    }
                });
            }
        });
    }
}
