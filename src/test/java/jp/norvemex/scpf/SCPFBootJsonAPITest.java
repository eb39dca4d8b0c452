package jp.norvemex.scpf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)  // the SDK on its own, without knavi's start-up
public class SCPFBootJsonAPITest {
    private LoopbackServer server;
    private Activity launcher;
    private final List<SCPFIBootJsonCallBack.ResultCode> results = new ArrayList<>();
    private final SCPFIBootJsonCallBack callback = new SCPFIBootJsonCallBack() {
        @Override public void onCheckDone(ResultCode resultCode, String msg) { results.add(resultCode); }
        @Override public void onTOSEvent(TOSEvent tosEvent) {}
    };

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
        SCPFNotificationAPI.sharedPreferences = new SharedPreferences_(launcher);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String now(long offsetSeconds) {
        return "\"" + (System.currentTimeMillis() / 1000 + offsetSeconds) + "\"";
    }

    /** Runs the check and returns the dialog it opened (null when none). */
    private Intent check(String appId) throws Exception {
        int before = results.size();
        SCPFBootJsonAPI.getInstance().doBootJsonCheck(launcher, server.base(), appId, "1.2.3", callback, true);
        LoopbackServer.await(() -> results.size() > before || shadowOf(launcher).peekNextStartedActivity() != null);
        return shadowOf(launcher).getNextStartedActivity();
    }

    private void answerDialog(Intent dialog, int button) {
        Robolectric.buildActivity(ShowPositiveDialogActivity.class, dialog).setup();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void maintenanceInItsWindowIsShownAndReported() throws Exception {
        server.reply = "{\"appId\":\"app1\",\"updatedAt\":\"1\",\"settings\":["
                + "{\"id\":\"ios\",\"type\":0,\"platform\":1,\"title\":\"iOS only\"},"
                + "{\"id\":\"over\",\"type\":0,\"platform\":0,\"start\":" + now(-172800) + ",\"end\":" + now(-86400) + ",\"title\":\"Over\"},"
                + "{\"id\":\"now\",\"type\":0,\"platform\":0,\"start\":" + now(-3600) + ",\"end\":" + now(3600) + ",\"title\":\"Maintenance\",\"body\":\"Back at 12:00\"}]}";

        Intent dialog = check("app1");

        assertEquals("GET /app1/boot.json ", server.requests.get(0));
        assertEquals("maintenance", dialog.getStringExtra("event"));
        SCPFBootConfigure shown = (SCPFBootConfigure) dialog.getSerializableExtra("maintenance");
        assertEquals("now", shown.getId());
        assertEquals("Back at 12:00", shown.getBody());

        answerDialog(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(SCPFIBootJsonCallBack.ResultCode.BOOTJSON_MAINTANANCE, results.get(results.size() - 1));
    }

    @Test
    public void versionUpInModeOnceIsShownOnlyOnceForItsAppVersionRange() throws Exception {
        server.reply = "{\"appId\":\"app2\",\"updatedAt\":\"1\",\"settings\":["
                + "{\"id\":\"v9\",\"type\":1,\"platform\":0,\"mode\":2,\"appVersion\":{\"min\":\"9.0.0\"},\"title\":\"Too new\"},"
                + "{\"id\":\"v2\",\"type\":1,\"platform\":0,\"mode\":1,\"appVersion\":{\"min\":\"1.0.0\",\"max\":\"1.9.9\"},"
                + "\"title\":\"New version\",\"body\":\"Please update\",\"url\":\"market://details?id=x\"}]}";

        Intent dialog = check("app2");
        assertEquals("versionUp", dialog.getStringExtra("event"));
        assertFalse(dialog.getBooleanExtra("isForce", true));
        assertEquals("v2", ((SCPFBootConfigure) dialog.getSerializableExtra("versionUp")).getId());

        answerDialog(dialog, DialogInterface.BUTTON_NEGATIVE);  // CANCEL
        assertEquals(SCPFIBootJsonCallBack.ResultCode.BOOTJSON_OK, results.get(results.size() - 1));

        // the next start: already shown once, so nothing is shown and the check ends OK
        assertNull(check("app2"));
        assertEquals(SCPFIBootJsonCallBack.ResultCode.BOOTJSON_OK, results.get(results.size() - 1));
    }
}
