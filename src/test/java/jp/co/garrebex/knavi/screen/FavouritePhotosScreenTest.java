package jp.co.garrebex.knavi.screen;

import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.TestSupport.view;
import static jp.co.garrebex.knavi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.datdo.mobilib.util.MblUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.ScreenUtil;
import knavi.standin.World;

/**
 * Checks the liked and commented tabs of the favourite photos screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritePhotosScreenTest {

    private World mWorld;

    @Before
    public void setUp() {
        mWorld = TestSupport.startOnline("photos");
    }

    /** the photo cells of the shown list (rows hold two) */
    static List<View> cells() {
        ListView list = (ListView) view(R.id.list);
        List<View> out = new ArrayList<>();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build fresh row views, which are then searched
            // for cells.
            collect(list.getAdapter().getView(i, null, list), out);
        }
        return out;
    }

    private static void collect(View v, List<View> out) {
        if (v.getId() == R.id.photo_image) {
            // The parent holds the like text and the like marker that the tests read and click.
            out.add((View) v.getParent());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void likedAndCommentedPhotosHaveATabEachAndOpenTheirDetail() {
        String me = SpotServerApi.getInstance().getUserId();
        String liked = mWorld.postPhoto("u-hanako", "Hanako.P", "1001", "Liked one", "1");
        String commented = mWorld.postPhoto("u-jiro", "Jiro.P", "1002", "Commented one", "2");
        mWorld.postPhoto("u-jiro", "Jiro.P", "1003", "Neither", "3");
        mWorld.like(me, liked);
        mWorld.comment(me, commented, "Nice");

        click(R.id.mypage_button);
        click(R.id.favourite_photo_button);
        waitFor(() -> cells().size() == 1);
        assertEquals("1", ((TextView) cells().get(0).findViewById(R.id.like_text)).getText().toString());
        click(R.id.comment_tab_button);
        // A like count of 0 identifies the commented photo, since the liked tab already shows
        // exactly one cell.
        waitFor(() -> cells().size() == 1 && ((TextView) cells().get(0).findViewById(R.id.like_text)).getText().toString().equals("0"));
        cells().get(0).performClick();
        waitFor(() -> ScreenUtil.getTopScreen() instanceof PhotoDetailScreen && view(R.id.caption_text) != null);
        assertEquals("Commented one", ((TextView) view(R.id.caption_text)).getText().toString());
    }

    @Test
    public void likingAPhotoDeletedMeanwhileDropsItFromTheList() {
        String commented = mWorld.postPhoto("u-jiro", "Jiro.P", "1002", "Commented one", "2");
        mWorld.comment(SpotServerApi.getInstance().getUserId(), commented, "Nice");
        click(R.id.mypage_button);
        click(R.id.favourite_photo_button);
        click(R.id.comment_tab_button);
        waitFor(() -> cells().size() == 1);
        // Deleted after the list has loaded, so the cell is still shown when its like marker is
        // clicked.
        mWorld.deletePhoto(commented);
        cells().get(0).findViewById(R.id.like_marker).performClick(); // the server answers REMOVED_ROOM
        waitFor(() -> cells().isEmpty());
    }
}
