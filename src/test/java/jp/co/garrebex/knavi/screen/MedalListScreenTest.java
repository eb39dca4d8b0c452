package jp.co.garrebex.knavi.screen;

import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.TestSupport.idle;
import static jp.co.garrebex.knavi.TestSupport.waitFor;
import static jp.co.garrebex.knavi.screen.MypageScreenTest.back;
import static jp.co.garrebex.knavi.screen.MypageScreenTest.openMypage;
import static jp.co.garrebex.knavi.screen.MypageScreenTest.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.datdo.mobilib.event.MblEventCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;

/**
 * Checks that the medal list shows every medal and enables only the ones the server awarded.
 */
@RunWith(RobolectricTestRunner.class)
public class MedalListScreenTest {

    @Before
    public void setUp() {
        TestSupport.start();
    }

    /** medal name -> shown as acquired (name enabled), over the grid's rows */
    private static Map<String, Boolean> medals(ListView list) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), out);
        }
        return out;
    }

    private static void collect(View v, Map<String, Boolean> out) {
        // Hidden text views are skipped so they add no entry. A repeated name would overwrite the
        // earlier one.
        if (v.getId() == R.id.text && v.getVisibility() == View.VISIBLE) {
            out.put(((TextView) v).getText().toString(), v.isEnabled());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void medalListShowsEveryMedalAndMarksOnlyTheOnesTheServerGaveMe() {
        openMypage();
        // The spots must be loaded before the first one can be picked.
        waitFor(() -> !Spot.getAll().isEmpty());
        String spotId = Spot.getAll().get(0).getId();
        SpotDetailScreen.start(ScreenUtil.getTopScreen(), spotId);
        // Lets the detail screen open before the check-in event is posted.
        idle(1000);
        MblEventCenter.postEvent(null, Event.DEBUG_CHECKIN_SPOT, spotId); // a check-in: the server gives medal 1
        waitFor(() -> User.getMe().getMedalCount() == 1);
        back();
        // My page shows the new count only after coming back to it.
        waitFor(() -> text(R.id.medals_text).equals("1"));

        click(R.id.medals_button);
        ListView list = (ListView) ScreenUtil.getTopScreen().findViewById(R.id.list);
        // The grid holds four medals in all.
        waitFor(() -> medals(list).size() == 4);
        Map<String, Boolean> expected = new LinkedHashMap<>();
        // Only the first medal, the one the check-in gave, is enabled.
        expected.put("はじめの一歩", true);
        expected.put("フォトグラファー", false);
        expected.put("ルートマスター", false);
        expected.put("スタンプコレクター", false);
        assertEquals(expected, medals(list));
    }
}
