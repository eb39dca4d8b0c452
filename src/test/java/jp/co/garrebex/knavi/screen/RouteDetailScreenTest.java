package jp.co.garrebex.knavi.screen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.datdo.mobilib.event.MblEventCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;

@RunWith(RobolectricTestRunner.class)
public class RouteDetailScreenTest {

    @Before
    public void setUp() {
        TestSupport.start();
    }

    /** the row of the top screen's list that shows this text, or null */
    private static View row(String text) {
        ListView list = (ListView) ScreenUtil.getTopScreen().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows come from the adapter with no convertView, so a row not laid out is still
            // found; the first match wins.
            View row = list.getAdapter().getView(i, null, list);
            ArrayList<View> found = new ArrayList<>();
            row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return row;
            }
        }
        return null;
    }

    private static void tapRow(String text) {
        // Throws a NullPointerException when no row shows the text.
        row(text).performClick();
        TestSupport.idle(1000);
    }

    @Test
    public void showsTheSpotsOfARouteOpensThemAndClosesWhenTheRouteIsDeleted() {
        RouteListScreenTest.home("route2");
        RouteListScreenTest.openRouteList();
        tapRow("洛中めぐり");
        // Kyoto Gyoen is a spot of this route, so its row shows that the detail list has loaded.
        TestSupport.waitFor(() -> ScreenUtil.getTopScreen() instanceof RouteDetailScreen && row("Kyoto Gyoen") != null);
        for (String place : Arrays.asList("京都駅", "Nishiki Market", "Nijo Castle", "徒歩 30分（2.2km）")) {
            assertNotNull(place, row(place));
        }

        // A spot kept only with the route opens the downloaded-spot map, while a synced spot opens
        // its detail.
        tapRow("京都駅");
        assertTrue(ScreenUtil.getTopScreen() instanceof DLSpotLocationScreen);
        ScreenUtil.getTopScreen().finish();
        TestSupport.idle(500);
        tapRow("Nijo Castle");
        assertTrue(ScreenUtil.getTopScreen() instanceof SpotDetailScreen);
        ScreenUtil.getTopScreen().finish();
        TestSupport.idle(500);

        // The deleted id is that of the route shown, so the detail screen closes back to the route
        // list.
        MblEventCenter.postEvent(this, Event.ROUTE_DELETED, "preset-rakuchu");
        TestSupport.idle(500);
        assertTrue(ScreenUtil.getTopScreen() instanceof RouteListScreen);
    }
}
