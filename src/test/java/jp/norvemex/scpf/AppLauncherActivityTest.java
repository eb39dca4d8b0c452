package jp.norvemex.scpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)  // the SDK on its own, without knavi's start-up
public class AppLauncherActivityTest {
    private LoopbackServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        app = RuntimeEnvironment.getApplication();
        SCPFNotificationAPI.mContext = app;
        SCPFNotificationAPI.mCallback = null;
        SCPFNotificationAPI.registrationId = "reg-1";
        SCPFNotificationAPI.sharedPreferences = new SharedPreferences_(app);
        String base = server.base();
        SCPFNotificationAPI.sharedPreferences.baseUrl().put(base.substring(0, base.length() - 1));
        SCPFNotificationAPI.dbUtils = OpenHelperManager.getHelper(app, DBUtils.class);
    }

    @After
    public void tearDown() {
        OpenHelperManager.releaseHelper();
        server.stop();
    }

    private List<PushLog> rows() {
        try {
            return SCPFNotificationAPI.dbUtils.getPushLogDao().queryForAll();
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    private void openFromNotification(String jobId, java.util.function.BooleanSupplier done) throws Exception {
        Intent open = new Intent(app, AppLauncherActivity.class)
                .putExtra("action", PushIntentService.SHOW_FROM_NOTIFICATION).putExtra("job_id", jobId);
        Robolectric.buildActivity(AppLauncherActivity.class, open).create();
        LoopbackServer.await(done);
    }

    @Test
    public void openLogIsKeptUntilTheServerAcceptsTheUpload() throws Exception {
        server.reply = "{\"error_cd\":1}";
        openFromNotification("job-7", () -> server.requests.size() == 1);
        assertTrue(server.requests.get(0), server.requests.get(0).matches(
                "POST /v1/device/logs \\{\"logs\":\\[\\{\"type\":\"open\",\"job_id\":\"job-7\",\"content\":\"\",\"timestamp\":\\d+}]}"));
        List<PushLog> kept = rows();
        assertEquals(1, kept.size());
        assertEquals("job-7", kept.get(0).getJobId());

        server.reply = "{\"error_cd\":0}";
        openFromNotification("job-8", () -> rows().isEmpty());
        assertTrue(server.requests.get(1).contains("\"job_id\":\"job-7\"") && server.requests.get(1).contains("\"job_id\":\"job-8\""));
        assertTrue(rows().isEmpty());
    }
}
