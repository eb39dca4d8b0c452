package jp.co.garrebex.knavi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import com.datdo.mobilib.util.MblUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.model.AppLog;
import knavi.standin.World;

/** Every resumed activity sends the new app_log rows to the spot server and drops week-old ones once a day. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void resumedActivitySendsNewLogRowsAndDropsWeekOldOnesOnceADay() {
        World world = TestSupport.start();
        TestSupport.registerUser("jiro");
        SharedPreferences prefs = MblUtils.getPrefs();
        // Wait until the rows written while registering are sent, so the counts taken below change
        // only by this test's rows.
        TestSupport.waitFor(() -> AppLog.getCount(null, prefs.getLong("last_sent_log_id", -1),
                prefs.getLong("last_log_timestamp", -1)) == 0);

        AppLog.saveScreenTransitionLog("テスト画面", "1");
        AppLog old = new AppLog(true);
        old.setLogType(AppLog.LOG_TYPE_STAY);
        old.setSpotIds("1");
        // Eight days old is past the week that is kept, so the clean-up must drop this row.
        old.setTimeStamp(System.currentTimeMillis() - 8 * DAY);
        AppLog.upsert(old);
        // The last clean-up was two days ago, so the once-a-day clean-up is due on the next
        // resume.
        prefs.edit().putLong("last_log_delete_timestamp", System.currentTimeMillis() - 2 * DAY).commit();
        int sent = world.appLogCount();
        int rows = AppLog.getCount();

        TestSupport.launch(WalkthroughActivity.class, new Intent(RuntimeEnvironment.getApplication(), WalkthroughActivity.class));
        // The new screen row is sent and the old row is dropped, both on the resume.
        TestSupport.waitFor(() -> world.appLogCount() == sent + 1 && AppLog.getCount() == rows - 1);
        List<AppLog> left = AppLog.get("1000");
        AppLog newest = left.get(left.size() - 1);
        assertEquals("テスト画面", newest.getScreenName());
        assertEquals(newest.getId(), prefs.getLong("last_sent_log_id", -1));
        assertEquals(newest.getTimeStamp(), prefs.getLong("last_log_timestamp", -1));
        // The clean-up stamps the time it ran, so it will not run again for a day.
        assertTrue(prefs.getLong("last_log_delete_timestamp", 0) > System.currentTimeMillis() - DAY);
    }
}
