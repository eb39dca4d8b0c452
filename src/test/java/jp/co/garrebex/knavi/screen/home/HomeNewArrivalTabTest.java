package jp.co.garrebex.knavi.screen.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import knavi.standin.World;

@RunWith(RobolectricTestRunner.class)
public class HomeNewArrivalTabTest {

    /** the like counts of the photos of the list, in its order */
    private static List<String> likes() {
        // Each call walks every row, so a condition that calls it twice builds the rows twice.
        ListView list = (ListView) TestSupport.view(R.id.list);
        List<String> likes = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row for each position, so rows that
            // are not on screen are read too.
            collectLikes(list.getAdapter().getView(i, null, list), likes);
        }
        return likes;
    }

    /**
     * Depth-first in child order, so the counts come out in the list's row order; it does not look
     * inside a like_text view.
     */
    private static void collectLikes(View v, List<String> likes) {
        if (v.getId() == R.id.like_text) {
            likes.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectLikes(((ViewGroup) v).getChildAt(i), likes);
            }
        }
    }

    @Test
    public void newPhotosComeTwentyAPageNewestFirstAndByTheChosenCategory() {
        World world = TestSupport.start();
        // 21 photos here plus the liked one make 22, more than the 20 of a page, so a second page
        // exists.
        for (int i = 0; i < 21; i++) {
            world.postPhoto("u-rokuro", "rokuro", "1004", "", "4");
        }
        String liked = world.postPhoto("u-rokuro", "rokuro", "1004", "", "1");
        for (int i = 0; i < 7; i++) {
            world.like("u-fan" + i, liked);
        }
        // The nanoTime remainder gives up to five digits, so the nickname changes from run to run.
        TestSupport.registerUser("arrival" + System.nanoTime() % 100000);
        TestSupport.toMainScreen();
        TestSupport.click(R.id.new_arrival_tab_button);
        // The liked photo was posted last, so the newest-first list shows its 7 likes in the first
        // row.
        TestSupport.waitFor(() -> likes().size() == 20 && likes().get(0).equals("7"));

        TestSupport.click(R.id.cate_3_tab); // the third category: value "4"
        // The liked photo was posted with "1", so it drops out under the third category.
        TestSupport.waitFor(() -> likes().size() == 20 && !likes().contains("7"));
        ListView list = (ListView) TestSupport.view(R.id.list);
        list.setSelection(list.getAdapter().getCount() - 1); // scrolled to the end: the next page
        TestSupport.waitFor(() -> likes().size() > 20 && !likes().contains("7"));
    }
}
