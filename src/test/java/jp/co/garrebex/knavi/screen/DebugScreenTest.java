package jp.co.garrebex.knavi.screen;

import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.screen.MypageScreenTest.openMypage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.pm.ApplicationInfo;

import com.datdo.mobilib.util.MblUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.model.LocationHistory;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.util.ScreenUtil;

/**
 * Checks that a debuggable build reaches the debug screen and that its buttons change the local
 * data.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest {

    @Before
    public void setUp() {
        TestSupport.start();
    }

    @Test
    public void aDebuggableBuildOpensTheDebugScreenFromMyPageAndItsButtonsChangeTheLocalData() {
        // The debug button depends on this flag, so it must be set before my page is built.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        openMypage();
        click(R.id.debug_button);
        assertEquals(DebugScreen.class, ScreenUtil.getTopScreen().getClass());

        // Earlier tests may have left histories behind, so the count is compared with its value
        // before the click.
        int histories = LocationHistory.get(1000).size();
        click(R.id.create_10_location_histories_button);
        assertEquals(histories + 10, LocationHistory.get(1000).size());
        click(R.id.clear_location_histories_button);
        assertEquals(0, LocationHistory.get(1000).size());

        click(R.id.set_gift_over_button);
        assertEquals(1, User.getMe().getGiveawayStatus());

        // The key is set first, so its absence afterwards shows the reset removed it.
        MblUtils.getPrefs().edit().putBoolean("RouteListScreen.did_load_preset_routes", true).commit();
        click(R.id.reset_preset_routes_button);
        assertFalse(MblUtils.getPrefs().contains("RouteListScreen.did_load_preset_routes"));
    }
}
