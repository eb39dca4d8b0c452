package jp.norvemex.scpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)  // the SDK on its own, without knavi's start-up
public class PushIntentServiceTest {
    /**
     * These are read when the test is built, before setUp changes the statics; tearDown restores
     * them.
     */
    private final SCPFIPushCallback appCallback = SCPFNotificationAPI.mCallback;
    private final boolean appShowsNotification = SCPFSetting.isShowNotification();
    private final boolean appShowsPopup = SCPFSetting.isShowPopup();
    private Application app;

    @After
    public void tearDown() {  // what the app's SCPFEngine set, for the tests that follow
        SCPFNotificationAPI.mCallback = appCallback;
        SCPFSetting.setShowNotification(appShowsNotification);
        SCPFSetting.setShowPopup(appShowsPopup);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the device's package manager knows the app's icon (Robolectric's only from this call)
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                app.getResources().getDrawable(app.getApplicationInfo().icon, null));
        // This registration lets PushBroadCastReceiver get the RECEIVE broadcast sent in
        // receive(), and the receiver starts the service from it.
        app.registerReceiver(new PushBroadCastReceiver(), new IntentFilter("com.google.android.c2dm.intent.RECEIVE"));
        // With no app callback and both outputs on, the SDK's own notification and popup are what
        // gets checked.
        SCPFNotificationAPI.mCallback = null;
        SCPFSetting.setShowNotification(true);
        SCPFSetting.setShowPopup(true);
    }

    /** Delivers a GCM data message the way PushBroadCastReceiver hands it on. */
    private void receive(String alert) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Spot news").putExtra("message", "A new stamp rally starts")
                .putExtra("job_id", "job-7").putExtra("buttonName", "Open");
        if (alert != null) push.putExtra("alert", alert);
        app.sendOrderedBroadcast(push, null);
        // The ordered broadcast is delivered on the main looper; idling it runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the service start instead of running it, so the service is built and
        // its onHandleIntent called here on the test thread.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushIntentService_.class.getName(), started.getComponent().getClassName());
        PushIntentService_ service = Robolectric.buildService(PushIntentService_.class, started).create().get();
        service.onHandleIntent(started);
    }

    @Test
    public void pushBecomesNotificationAndPopupButSilentPushShowsNothing() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // "no" marks a silent push: nothing is posted and no popup is started.
        receive("no");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // getNextStartedActivity removes what it returns, so the next call sees only the popup
        // from receive(null).
        assertNull(shadowOf(app).getNextStartedActivity());

        receive(null);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Spot news", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new stamp rally starts", n.extras.getString(Notification.EXTRA_TEXT));

        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(AppLauncherActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(PushIntentService.SHOW_FROM_POPUP, popup.getIntExtra("action", 0));
        assertEquals("job-7", popup.getStringExtra("job_id"));
    }
}
