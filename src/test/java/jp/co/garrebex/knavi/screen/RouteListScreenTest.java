package jp.co.garrebex.knavi.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.activity.WalkthroughActivity;
import jp.co.garrebex.knavi.model.Route;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;

@RunWith(RobolectricTestRunner.class)
public class RouteListScreenTest {

    @Before
    public void setUp() {
        TestSupport.start();
    }

    /** a registered user with the spots synchronised, on the home screen */
    public static void home(String nickname) {
        TestSupport.registerUser(nickname);
        // Walkthrough pages are skipped one by one until another activity is current.
        while (TestSupport.current() instanceof WalkthroughActivity) {
            TestSupport.click(R.id.right_button);
        }
        // A nonzero last-update time shows that the first spot sync has finished.
        TestSupport.waitFor(() -> MblUtils.getPrefs().getLong("SyncEngine.last_update", 0) > 0);
    }

    /** the route guide opened with the route icon of the map tab */
    public static void openRouteList() {
        // The map tab is tapped only when the map isn't already on top; the route icon is the
        // map's nav bar left button.
        if (!(ScreenUtil.getTopScreen() instanceof MapScreen)) {
            TestSupport.click(R.id.map_button);
        }
        ScreenUtil.getTopScreen().findViewById(R.id.left).performClick();
        // A preset route's name on screen shows that the presets are loaded.
        TestSupport.waitFor(() -> TestSupport.texts().contains("東山さんぽ"));
    }

    @Test
    public void presetRoutesAreLoadedOnceBookmarkedAndLeaveWhenDeleted() {
        home("route1");
        openRouteList();
        assertTrue(ScreenUtil.getTopScreen() instanceof RouteListScreen);
        assertTrue(TestSupport.texts().containsAll(Arrays.asList("洛中めぐり", "1時間20分", "5.8km", "30", "東山さんぽ", "25")));
        // Both preset routes start out bookmarked.
        assertEquals(2, Route.getBookmarkedRoutes().size());
        TestSupport.waitFor(() -> ((ImageView) TestSupport.view(R.id.map_image)).getDrawable() != null); // the route's image

        // a route deleted (as the missing route-edit code does) leaves the list and is not loaded again
        Route.delete("preset-rakuchu");
        MblEventCenter.postEvent(this, Event.ROUTE_DELETED, "preset-rakuchu");
        TestSupport.idle(500);
        assertFalse(TestSupport.texts().contains("洛中めぐり"));
        ScreenUtil.getTopScreen().finish();
        TestSupport.idle(500);
        openRouteList();
        // The extra idle gives a reload time to bring the deleted route back, which must not
        // happen.
        TestSupport.idle(2000);
        assertFalse(TestSupport.texts().contains("洛中めぐり"));

        // the bookmarks, from the nav bar's bookmark icon
        TestSupport.click(R.id.right);
        TestSupport.waitFor(() -> ScreenUtil.getTopScreen() instanceof RouteBookmarkScreen && TestSupport.texts().contains("東山さんぽ"));
        assertFalse(TestSupport.texts().contains("洛中めぐり"));
    }
}
