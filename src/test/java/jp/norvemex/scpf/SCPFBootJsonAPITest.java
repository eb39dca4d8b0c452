package jp.norvemex.scpf;

import static jp.co.garrebex.knavi.TestSupport.startServers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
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

import knavi.standin.StandIn;
import knavi.standin.World;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)  // the SDK on its own, without knavi's start-up
public class SCPFBootJsonAPITest {
    private static final String BASE = "https://www2.xfarm.jp/";
    /**
     * Saved when the test is built; each test points the SDK at preferences of its own launcher,
     * and tearDown restores these.
     */
    private final SharedPreferences_ appPreferences = SCPFNotificationAPI.sharedPreferences;
    private World world;
    private Activity launcher;
    private final List<Object> results = new ArrayList<>();
    private final SCPFIBootJsonCallBack callback = new SCPFIBootJsonCallBack() {
        @Override public void onCheckDone(ResultCode resultCode, String msg) { results.add(resultCode); }
        @Override public void onTOSEvent(TOSEvent tosEvent) { results.add(tosEvent); }
    };

    @Before
    public void setUp() throws Exception {
        world = startServers();
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
        SCPFNotificationAPI.sharedPreferences = new SharedPreferences_(launcher);
    }

    @After
    public void tearDown() {
        SCPFNotificationAPI.sharedPreferences = appPreferences;
    }

    /**
     * Gives epoch seconds plus the offset as a quoted JSON string; now(-3600) is an hour ago.
     */
    private static String now(long offsetSeconds) {
        return "\"" + (System.currentTimeMillis() / 1000 + offsetSeconds) + "\"";
    }

    /**
     * Throws if no result has come yet.
     */
    private Object last() {
        return results.get(results.size() - 1);
    }

    /** Runs the check and returns the dialog it opened (null when none). */
    private Intent check(String appId) throws Exception {
        // Counts the results from before this call, so only a new one ends the wait.
        int before = results.size();
        SCPFBootJsonAPI.getInstance().doBootJsonCheck(launcher, BASE, appId, "1.2.3", callback, true);
        // Runs up to 500 turns of 20 ms, about 10 s, until a result arrives or a dialog activity
        // is started.
        for (int i = 0; i < 500 && results.size() == before && shadowOf(launcher).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle(); // Volley delivers here
            Thread.sleep(20);
        }
        // Removes the intent it returns, so each started dialog is seen once.
        return shadowOf(launcher).getNextStartedActivity();
    }

    private ShowPositiveDialogActivity open(Intent dialog) {
        return Robolectric.buildActivity(ShowPositiveDialogActivity.class, dialog).setup().get();
    }

    private void answerDialog(Intent dialog, int button) {
        open(dialog);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void maintenanceInItsWindowIsShownAndReported() throws Exception {
        // Only "now" applies: "ios" is for platform 1, "over" ran from two days ago (-172800) to
        // one day ago (-86400), and "now" spans an hour either side.
        world.publishBootSettings("app1", new JSONArray("["
                + "{\"id\":\"ios\",\"type\":0,\"platform\":1,\"title\":\"iOS only\"},"
                + "{\"id\":\"over\",\"type\":0,\"platform\":0,\"start\":" + now(-172800) + ",\"end\":" + now(-86400) + ",\"title\":\"Over\"},"
                + "{\"id\":\"now\",\"type\":0,\"platform\":0,\"start\":" + now(-3600) + ",\"end\":" + now(3600) + ",\"title\":\"Maintenance\",\"body\":\"Back at 12:00\"}]"));

        Intent dialog = check("app1");

        assertEquals("maintenance", dialog.getStringExtra("event"));
        SCPFBootConfigure shown = (SCPFBootConfigure) dialog.getSerializableExtra("maintenance");
        assertEquals("now", shown.getId());
        assertEquals("Back at 12:00", shown.getBody());

        // Closing the maintenance dialog reports maintenance, not OK.
        answerDialog(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(SCPFIBootJsonCallBack.ResultCode.BOOTJSON_MAINTANANCE, last());
    }

    @Test
    public void versionUpInModeOnceIsShownOnlyOnceForItsAppVersionRange() throws Exception {
        // App version 1.2.3 is below v9's min of 9.0.0, so only v2 (1.0.0 to 1.9.9) applies; mode
        // 1 shows once and mode 2 on each start.
        world.publishBootSettings("app2", new JSONArray("["
                + "{\"id\":\"v9\",\"type\":1,\"platform\":0,\"mode\":2,\"appVersion\":{\"min\":\"9.0.0\"},\"title\":\"Too new\"},"
                + "{\"id\":\"v2\",\"type\":1,\"platform\":0,\"mode\":1,\"appVersion\":{\"min\":\"1.0.0\",\"max\":\"1.9.9\"},"
                + "\"title\":\"New version\",\"body\":\"Please update\",\"url\":\"market://details?id=x\"}]"));

        Intent dialog = check("app2");
        assertEquals("versionUp", dialog.getStringExtra("event"));
        // The default is true, so this fails unless the intent sets isForce to false.
        assertFalse(dialog.getBooleanExtra("isForce", true));
        assertEquals("v2", ((SCPFBootConfigure) dialog.getSerializableExtra("versionUp")).getId());

        answerDialog(dialog, DialogInterface.BUTTON_NEGATIVE);  // CANCEL
        assertEquals(SCPFIBootJsonCallBack.ResultCode.BOOTJSON_OK, last());

        // the next start: already shown once, so nothing is shown and the check ends OK
        assertNull(check("app2"));
        assertEquals(SCPFIBootJsonCallBack.ResultCode.BOOTJSON_OK, last());
    }

    @Test
    public void termsAreShownUntilAgreedAndAnEveryTimeCampaignOnEachStart() throws Exception {
        world.publishBootSettings("app3", new JSONArray("["
                + "{\"id\":\"tos1\",\"type\":2,\"platform\":0,\"title\":\"Terms\",\"url\":\"" + BASE + "tos.html\",\"body\":\"Please agree\"},"
                + "{\"id\":\"c1\",\"type\":3,\"platform\":0,\"mode\":2,\"title\":\"Autumn\",\"body\":\"Stamp rally\"}]"));

        Intent terms = check("app3");
        assertEquals("termofuser", terms.getStringExtra("event"));
        ShowPositiveDialogActivity shown = open(terms);
        // Agreeing is a view in the activity, not a dialog button.
        shown.findViewById(R.id.termsOfserviceAgree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SCPFIBootJsonCallBack.TOSEvent.BOOTJSON_TOS_AGREE, last());
        // The campaign dialog opens right after agreement, within the same check.
        Intent campaign = shadowOf(launcher).getNextStartedActivity();
        assertEquals("c1", ((SCPFBootConfigure) campaign.getSerializableExtra("campaign")).getId());
        answerDialog(campaign, DialogInterface.BUTTON_NEGATIVE);  // OK
        assertEquals(SCPFIBootJsonCallBack.ResultCode.BOOTJSON_OK, last());

        // the next start: terms agreed, the campaign again
        assertEquals("campaign", check("app3").getStringExtra("event"));
    }

    @Test
    public void withTheServerDownTheCachedBootJsonIsUsed() throws Exception {
        world.publishBootSettings("app4", new JSONArray("[{\"id\":\"m\",\"type\":0,\"platform\":0,\"start\":"
                + now(-3600) + ",\"end\":" + now(3600) + ",\"title\":\"Maintenance\"}]"));
        check("app4");  // served and cached
        StandIn.stop();
        assertEquals("maintenance", check("app4").getStringExtra("event"));
    }
}
