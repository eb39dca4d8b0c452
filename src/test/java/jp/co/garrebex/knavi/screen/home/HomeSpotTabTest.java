package jp.co.garrebex.knavi.screen.home;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.server.cache.SpotAvatarCache;
import jp.co.garrebex.knavi.util.Event;
import knavi.standin.World;

@RunWith(RobolectricTestRunner.class)
public class HomeSpotTabTest {

    /**
     * Only these names are compared, so spots that other tests add to the database cannot shift
     * the expected order.
     */
    private static final List<String> SEEDED = Arrays.asList("Kiyomizu-dera", "Yasaka Shrine", "Nishiki Market",
            "Nijo Castle", "Kyoto Gyoen", "Fushimi Inari");

    private World mWorld;

    @Before
    public void setUp() {
        mWorld = TestSupport.start();
        mWorld.postPhoto("u-goro", "goro", "1003", "lunch", "1");
        SpotAvatarCache.getInstance().clear(); // a fresh process
        TestSupport.registerUser("home" + System.nanoTime() % 100000);
        TestSupport.toMainScreen();
        // moveTo reads the coordinates of spot 1003, so the sync must have stored it first.
        TestSupport.waitFor(() -> Spot.get("1003") != null);
    }

    /** the device's location comes to be at the spot */
    private static void moveTo(String spotId) {
        Spot spot = Spot.get(spotId);
        TestSupport.simulateLocation(spot.getLatitude(), spot.getLongitude());
        // The idle gives the list time to re-sort for the new location before anything reads it.
        TestSupport.idle(1000);
    }

    /** names of the seeded spots in the order of the list (two cells a row) */
    private static List<String> spotNames() {
        ListView list = (ListView) TestSupport.view(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collectNames(list.getAdapter().getView(i, null, list), names);
        }
        // Drops names outside SEEDED, such as spots created by other tests.
        names.retainAll(SEEDED);
        return names;
    }

    private static void collectNames(View v, List<String> names) {
        if (v.getId() == R.id.spot_name_text) {
            names.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectNames(((ViewGroup) v).getChildAt(i), names);
            }
        }
    }

    /** the like count shown on the avatar of the first cell, null while no photo is shown there */
    private static String firstCellLikes() {
        ListView list = (ListView) TestSupport.view(R.id.list);
        // getChildAt(0) is the first on-screen row. A list with no children yet, or a row with no
        // like_marker, gives null instead of throwing.
        View like = list.getChildCount() == 0 ? null : list.getChildAt(0).findViewById(R.id.like_marker);
        return like == null || like.getVisibility() != View.VISIBLE ? null
                : ((TextView) like.findViewById(R.id.like_text)).getText().toString();
    }

    @Test
    public void listsTheNearestSpotFirstWithItsBestPhotoWhoseLikeMarkerLikesIt() {
        moveTo("1003");
        TestSupport.waitFor(() -> spotNames().size() == 6 && "Nishiki Market".equals(spotNames().get(0))
                && firstCellLikes() != null);
        // The count is read before the click, so the wait expects exactly one more like.
        int likes = Integer.parseInt(firstCellLikes());
        ((ListView) TestSupport.view(R.id.list)).getChildAt(0).findViewById(R.id.like_marker).performClick();
        TestSupport.waitFor(() -> String.valueOf(likes + 1).equals(firstCellLikes()));
    }

    @Test
    public void spotsAreSortedByDistanceWithThoseWhereIPostedLast() {
        moveTo("1003");
        List<String> byDistance = Arrays.asList("Nishiki Market", "Yasaka Shrine", "Nijo Castle", "Kiyomizu-dera",
                "Kyoto Gyoen", "Fushimi Inari");
        TestSupport.waitFor(() -> spotNames().equals(byDistance));

        // Both events are posted, as for an upload of my own. Yasaka Shrine then moves from second
        // to last, and the rest keep their distance order.
        MblEventCenter.postEvent(null, Event.ME_UPLOAD_PHOTO, "1002", "photo-1", Photo.Category.CATE_1);
        MblEventCenter.postEvent(null, Event.PHOTO_CREATED, "1002", "photo-1");
        List<String> postedLast = Arrays.asList("Nishiki Market", "Nijo Castle", "Kiyomizu-dera", "Kyoto Gyoen",
                "Fushimi Inari", "Yasaka Shrine");
        TestSupport.waitFor(() -> spotNames().equals(postedLast));
    }
}
