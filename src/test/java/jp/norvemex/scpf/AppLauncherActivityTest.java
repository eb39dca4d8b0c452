package jp.norvemex.scpf;

import static jp.co.garrebex.knavi.TestSupport.startServers;
import static jp.co.garrebex.knavi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.android.volley.RequestQueue;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import knavi.standin.World;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)  // the SDK on its own, without knavi's start-up
public class AppLauncherActivityTest {
    /**
     * This is read when the test is built, before any test code changes it; tearDown puts it back
     * because the callback is static.
     */
    private final SCPFIPushCallback appCallback = SCPFNotificationAPI.mCallback;
    private final List<String> finished = new ArrayList<>();
    /**
     * Records every finished Volley request's URL; openFromNotification waits on this list.
     */
    private final RequestQueue.RequestFinishedListener<Object> onFinished = r -> finished.add(r.getUrl());
    private World world;
    private Application app;

    @Before
    public void setUp() throws Exception {
        world = startServers();
        app = RuntimeEnvironment.getApplication();
        GoogleCloudMessaging.getInstance(app).unregister(); // a new install
        SCPFNotificationAPI.initialize(app, "YOUR_SCPF_APP_ID", "YOUR_SCPF_SECRET_KEY", null,
                new SCPFOption("https://www2.xfarm.jp", false, null, "YOUR_GCM_SENDER_ID"));
        VolleyRequestQueue.getInstance(app).getRequestQueue().addRequestFinishedListener(onFinished);
        // Tests start only once the push server lists the new registration id as registered.
        waitFor(() -> registered());
    }

    @After
    public void tearDown() {
        VolleyRequestQueue.getInstance(app).getRequestQueue().removeRequestFinishedListener(onFinished);
        SCPFNotificationAPI.mCallback = appCallback;
    }

    private boolean registered() {
        try {
            // Any exception counts as not registered, so waitFor keeps polling.
            return world.pushDevice(SCPFNotificationAPI.getRegistrationId()).getBoolean("registered");
        } catch (Exception e) {
            return false;
        }
    }

    private List<PushLog> rows() {
        try {
            return SCPFNotificationAPI.dbUtils.getPushLogDao().queryForAll();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** The user taps a push's notification; returns when the push server has answered the open log. */
    private void openFromNotification(String jobId) {
        // Only requests finished after this point count, so an earlier logs request can't end the
        // wait.
        int sent = finished.size();
        Intent open = new Intent(app, AppLauncherActivity.class)
                .putExtra("action", PushIntentService.SHOW_FROM_NOTIFICATION).putExtra("job_id", jobId);
        Robolectric.buildActivity(AppLauncherActivity.class, open).create();
        waitFor(() -> finished.subList(sent, finished.size()).contains("https://www2.xfarm.jp/v1/device/logs"));
    }

    @Test
    public void openLogIsKeptWhileTheDeviceIsUnregisteredAndSentOnceItIsRegisteredAgain() throws Exception {
        SCPFNotificationAPI.unRegister();
        waitFor(() -> !registered());
        openFromNotification("job-7");
        // The logs request was answered while the device was unregistered, so the open log stays
        // as a local row.
        assertEquals(1, rows().size());
        assertEquals("job-7", rows().get(0).getJobId());

        SCPFNotificationAPI.register();
        waitFor(() -> registered());
        // This open sends the kept job-7 log as well, ahead of job-8, and the row is removed once
        // the server has them.
        openFromNotification("job-8");
        assertTrue(rows().isEmpty());
        JSONArray logs = world.pushDevice(SCPFNotificationAPI.getRegistrationId()).getJSONArray("logs");
        assertEquals(2, logs.length());
        assertEquals("open", logs.getJSONObject(0).getString("type"));
        assertEquals("job-7", logs.getJSONObject(0).getString("job_id"));
        assertEquals("job-8", logs.getJSONObject(1).getString("job_id"));
    }
}
