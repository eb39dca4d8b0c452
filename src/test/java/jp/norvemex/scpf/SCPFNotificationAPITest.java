package jp.norvemex.scpf;

import static jp.co.garrebex.knavi.TestSupport.startServers;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import com.android.volley.RequestQueue;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import knavi.standin.World;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)  // the SDK on its own, without knavi's start-up
public class SCPFNotificationAPITest {
    private final SCPFIPushCallback appCallback = SCPFNotificationAPI.mCallback;
    private final List<String> finished = new ArrayList<>();
    private final RequestQueue.RequestFinishedListener<Object> onFinished = r -> finished.add(r.getUrl());
    private World world;
    private Application app;

    @Before
    public void setUp() throws Exception {
        world = startServers();
        app = RuntimeEnvironment.getApplication();
        // This runs first, so this test's listener sits on a fresh queue and no earlier request
        // lands in finished.
        newProcess();
        GoogleCloudMessaging.getInstance(app).unregister(); // a new install: GCM gives a new id
        // Static settings outlive a test; clearing the offlists is what makes background read []
        // below.
        SCPFSetting.setServerMode("sandbox");
        SCPFSetting.setPushTag("");
        SCPFSetting.setBackground_offlist("");
        SCPFSetting.setNotification_offlist("");
    }

    @After
    public void tearDown() {
        VolleyRequestQueue.getInstance(app).getRequestQueue().removeRequestFinishedListener(onFinished);
        SCPFNotificationAPI.mCallback = appCallback;
    }

    /**
     * The SDK's statics outlive a test (Robolectric keeps the classes loaded, a rerun shares the JVM): the requests of
     * an earlier test still on their way are dropped, and Util's retry state (back-offs, retry flags, handler, offlists)
     * starts as in a new process, so the first retry here is the first of the sequence.
     */
    private void newProcess() throws Exception {
        RequestQueue queue = VolleyRequestQueue.getInstance(app).getRequestQueue();
        queue.cancelAll(r -> true);
        queue.stop();
        // Clearing the singleton makes getInstance build a new queue, and the listener has to be
        // added to that one.
        Field instance = VolleyRequestQueue.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (Field f : Util.class.getDeclaredFields()) {
            Class<?> t = f.getType();
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && (t == boolean.class
                    || t == int[].class || t == ExponentialBackoff.class || t == android.os.Handler.class
                    || t == GoogleCloudMessaging.class)) {
                f.setAccessible(true);
                f.set(null, t == boolean.class ? Boolean.FALSE : null);
            }
        }
        VolleyRequestQueue.getInstance(app).getRequestQueue().addRequestFinishedListener(onFinished);
    }

    /** A sync ends with the off-lists fetched (the SDK then resets its retry state); then nothing is left to run. */
    private void awaitSyncEnd(int syncs) throws InterruptedException {
        // One offlist fetch ends each sync; a zero next-task time means the looper has nothing
        // scheduled, so no retry is pending.
        await(0, () -> finished.stream().filter(u -> u.endsWith("/v1/device/offlist")).count() == syncs
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()); // no more retries
    }

    private void initialize(String appKey) {
        SCPFNotificationAPI.initialize(app, "YOUR_SCPF_APP_ID", appKey, null,
                new SCPFOption("https://www2.xfarm.jp", false, null, "YOUR_GCM_SENDER_ID"));
    }

    /** The push server's record of this device (null when unknown). */
    private JSONObject device() {
        try {
            return world.pushDevice(SCPFNotificationAPI.getRegistrationId());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private boolean registered() {
        return device() != null && device().optBoolean("registered");
    }

    /** Runs the main looper (where Volley delivers), its clock going on by {@code tick} ms a turn, until the condition holds. */
    private static void await(long tick, BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 turns of 20 ms, about 10 s; a tick of 0 runs only what is due without
        // moving the clock.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tick));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static long nextScheduled() {
        // Gives the uptime in ms at which the next main-looper task is due, or 0 when none is
        // scheduled.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
    }

    @Test
    public void initializeRegistersTheDeviceAndSyncSendsThePushOptions() throws Exception {
        initialize("YOUR_SCPF_SECRET_KEY");
        await(100, this::registered);
        assertEquals("sandbox", device().getString("mode"));
        assertEquals("Android", device().getJSONObject("params").getString("os"));

        SCPFNotificationAPI.setServerMode("production");
        SCPFNotificationAPI.setParameter("tag", "kyoto");
        SCPFNotificationAPI.setParameter("notification_offlist", new int[] { 3, 5 });
        SCPFNotificationAPI.syncPushParameters();
        // Polls until both offlist entries reach the server.
        await(100, () -> device().optJSONArray("notification").length() == 2);
        JSONObject d = device();
        assertEquals("[3,5]", d.getJSONArray("notification").toString());
        assertEquals("[]", d.getJSONArray("background").toString());
        assertEquals("kyoto", d.getJSONObject("params").getString("tag"));
        assertEquals("production", d.getString("mode"));
    }

    @Test
    public void refusedRegistrationIsRetriedWithGrowingDelaysUntilTheServerAccepts() throws Exception {
        initialize("WRONG_KEY"); // the push server answers 401
        // The 401 schedules a retry; this waits until it is on the looper.
        await(0, () -> nextScheduled() > SystemClock.uptimeMillis());
        // The first retry comes 1000 ms after the refusal.
        assertEquals(1000, nextScheduled() - SystemClock.uptimeMillis());

        // Runs that retry, which is refused as well and schedules the next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        long start = SystemClock.uptimeMillis();
        await(0, () -> nextScheduled() > start);
        long delay = nextScheduled() - start;
        // The second delay is checked only as a range, 30 to 60 s, not as an exact value.
        assertTrue(String.valueOf(delay), delay >= 30000 && delay <= 60000);

        // The retry reads the key from preferences, so fixing it here lets the pending retry
        // succeed.
        SCPFNotificationAPI.sharedPreferences.appKey().put("YOUR_SCPF_SECRET_KEY");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
        await(0, this::registered);
        // Registration is followed by a sync, which ends in the first offlist fetch.
        awaitSyncEnd(1);

        // the sequence starts over: a later refusal is retried after 1 s again
        SCPFNotificationAPI.sharedPreferences.appKey().put("WRONG_KEY");
        SCPFNotificationAPI.syncPushParameters();
        await(0, () -> nextScheduled() > SystemClock.uptimeMillis());
        assertEquals(1000, nextScheduled() - SystemClock.uptimeMillis());
        SCPFNotificationAPI.sharedPreferences.appKey().put("YOUR_SCPF_SECRET_KEY");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        awaitSyncEnd(2);
    }
}
