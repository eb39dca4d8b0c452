package jp.co.garrebex.knavi.engine;

import static jp.co.garrebex.knavi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.model.PublicNotification;
import jp.co.garrebex.knavi.screen.NotificationScreen;
import jp.co.garrebex.knavi.screen.PhotoDetailScreen;
import jp.co.garrebex.knavi.util.ScreenUtil;
import jp.norvemex.scpf.PushBroadCastReceiver;
import jp.norvemex.scpf.PushIntentService_;
import knavi.standin.World;

/**
 * Follows a GCM data message from the receiver through PushIntentService_ to the posted
 * notification and the stored public notices.
 */
@RunWith(RobolectricTestRunner.class)
public class SCPFEngineTest {

    private World world;
    private NotificationManager nm;

    @Before
    public void setUp() {
        world = start();
        nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Static so that user names stay distinct across every test in the run.
     */
    private static int sUsers;

    /** A new user registered and on the tabs. */
    public static void registered() {
        registerUser("push" + sUsers++);
        toMainScreen();
    }

    /**
     * GCM delivers a data message to the receiver the manifest declares (Robolectric doesn't register manifest
     * receivers: done here), which starts PushIntentService_; returns when the service has handled it.
     */
    public static void push(String... keysAndValues) {
        Application app = RuntimeEnvironment.getApplication();
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Arguments come in key/value pairs. An odd count throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            gcm.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND"); // held by GCM, the sender
        PushBroadCastReceiver receiver = new PushBroadCastReceiver();
        app.registerReceiver(receiver, new IntentFilter(gcm.getAction()));
        // Sent ordered, as GCM delivers it.
        app.sendOrderedBroadcast(gcm, null);
        // Delivery must run before the receiver is unregistered.
        idle(0);
        app.unregisterReceiver(receiver);
        Intent started;
        // Services started earlier are skipped. If the receiver started none, the loop fails on a
        // null intent.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(PushIntentService_.class.getName()));
        // Start id 7 is arbitrary. The service stops itself with that id once the message is
        // handled, which is what the wait below watches for.
        PushIntentService_ service = Robolectric.buildService(PushIntentService_.class, started).create().startCommand(0, 7).get();
        waitFor(() -> shadowOf(service).getStopSelfId() == 7);
        idle(0);
    }

    /** The user presses home: the app goes to the background. */
    static void goToBackground() {
        // Pauses the visible activity, then idles 5 s of looper time so the app acts on being in
        // the background.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(current());
        idle(5000);
    }

    private static List<String> stored() {
        List<String> out = new ArrayList<>();
        for (PublicNotification n : PublicNotification.getAll()) {
            out.add(n.getData());
        }
        return out;
    }

    @Test
    public void publicPushInTheBackgroundIsStoredAndItsNotificationOpensTheNoticesTab() throws Exception {
        registered();
        goToBackground();
        push("message", "Autumn rally starts today", "job_id", "job-1");

        assertEquals(List.of("Autumn rally starts today"), stored());
        // Public notices use tag "public_notification" and id 2. Private ones use the photo id as
        // tag and id 1.
        Notification n = shadowOf(nm).getNotification("public_notification", 2);
        assertEquals("Autumn rally starts today", n.extras.getString(Notification.EXTRA_TEXT));

        n.contentIntent.send();
        waitFor(() -> ScreenUtil.getTopScreen() instanceof NotificationScreen && texts().contains("Autumn rally starts today"));
        assertTrue(view(R.id.public_tab_button).isSelected());
        assertNull(shadowOf(nm).getNotification("public_notification", 2)); // cleared once shown
    }

    @Test
    public void privatePushNotificationsEachOpenThePhotoTheyName() throws Exception {
        registered();
        String photo = world.postPhoto("u-taro", "taro", "1001", "Red gate at dusk", "2");
        String newer = world.postPhoto("u-hana", "hana", "1002", "Lanterns", "2");
        push("areadne_room_type", "notify", "areadne_photo_id", photo, "areadne_msg_type", "my-photo",
                "chat_message_body", "taro: lovely colours");
        push("areadne_room_type", "notify", "areadne_photo_id", newer, "areadne_msg_type", "my-photo",
                "chat_message_body", "hana: so bright");

        Notification n = shadowOf(nm).getNotification(photo, 1);
        assertEquals("taro: lovely colours", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(stored().isEmpty()); // the history row comes through the chat notify room, not the push

        n.contentIntent.send(); // the older one
        waitFor(() -> ScreenUtil.getTopScreen() instanceof PhotoDetailScreen && texts().contains("Red gate at dusk"));
        shadowOf(nm).getNotification(newer, 1).contentIntent.send();
        waitFor(() -> ScreenUtil.getTopScreen() instanceof PhotoDetailScreen && texts().contains("Lanterns"));
    }

    @Test
    public void pushesNeedARegisteredUserAPrivateOneAPhotoAndOnlyBackgroundNoticesAreShown() {
        // No user is registered yet, so the message is dropped.
        push("message", "Before login");
        assertTrue(stored().isEmpty());

        registered();
        // A private push with no photo id posts nothing; the null-tag check below covers it.
        push("areadne_room_type", "notify", "chat_message_body", "no photo named");
        push("message", "While using the app", "alert", "no"); // silent and in the foreground
        assertEquals(List.of("While using the app"), stored());
        // A tag of null, id 1 is what a private push without a photo would post.
        assertNull(shadowOf(nm).getNotification(null, 1));
        assertNull(shadowOf(nm).getNotification("public_notification", 2));
    }
}
