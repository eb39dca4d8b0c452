package jp.co.garrebex.knavi.screen;

import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.TestSupport.idle;
import static jp.co.garrebex.knavi.TestSupport.waitFor;
import static jp.co.garrebex.knavi.screen.MypageScreenTest.openMypage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.datdo.mobilib.cache.MblCacheMaster;
import com.datdo.mobilib.event.MblEventCenter;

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
import jp.co.garrebex.knavi.model.Stamp;
import jp.co.garrebex.knavi.model.Stay;
import jp.co.garrebex.knavi.server.cache.StampCache;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;

@RunWith(RobolectricTestRunner.class)
public class StampNoteScreenTest {

    @Before
    public void setUp() {
        TestSupport.start();
    }

    /** the stamp cells shown in the list (a row's unused cells are hidden) */
    private static List<ImageView> stamps(View v, List<ImageView> out) {
        // A hidden view is skipped with all its children, so a row's unused cells are not counted.
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        // A cell is an ImageView with the id image; other groups are searched depth first.
        if (v.getId() == R.id.image && v instanceof ImageView) {
            out.add((ImageView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                stamps(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void stampNoteShowsEachSpotsStampAndOpensTheSpot() {
        openMypage();
        click(R.id.stamps_button);
        ListView list = (ListView) ScreenUtil.getTopScreen().findViewById(R.id.list);
        List<Integer> shown = new ArrayList<>();
        waitFor(() -> { // the stamps of the cells laid out, once all are known
            shown.clear();
            for (ImageView cell : stamps(list, new ArrayList<>())) {
                Drawable icon = cell.getDrawable(); // cleared to an empty bitmap until the cell's stamp is known
                boolean set = icon != null && !(icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() == null);
                shown.add(set ? shadowOf(icon).getCreatedFromResId() : 0);
            }
            // Done only when some cell is shown and every cell has a known stamp.
            return !shown.isEmpty() && !shown.contains(0);
        });
        for (int icon : shown) { // nothing visited yet
            assertEquals(Stamp.Type.EMPTY.iconResId, icon);
        }
        List<ImageView> cells = stamps(list, new ArrayList<>());
        ((View) cells.get(0).getParent()).performClick();
        idle(1000);
        assertEquals(SpotDetailScreen.class, ScreenUtil.getTopScreen().getClass());
    }

    private static Stamp.Type stampOf(String spotId) {
        // A one-element array lets the anonymous callback hand back the result; onError leaves it
        // null and the wait keeps polling.
        Stamp.Type[] type = new Stamp.Type[1];
        StampCache.getInstance().get(spotId, new MblCacheMaster.MblGetOneCallback<Stamp>() {
            @Override
            public void onSuccess(Stamp stamp) {
                type[0] = stamp.getType();
            }

            @Override
            public void onError() {
            }
        });
        waitFor(() -> type[0] != null);
        return type[0];
    }

    private static void stay(String spotId, long minutes) {
        Stay stay = new Stay();
        stay.setSpotId(spotId);
        stay.setTime(System.currentTimeMillis());
        stay.setDuration(minutes * DateUtils.MINUTE_IN_MILLIS);
        Stay.upsert(stay);
        // The stay is stored first and then announced, so handlers of the event can find it.
        MblEventCenter.postEvent(null, Event.BEACON_NEW_STAY, spotId);
    }

    @Test
    public void stampGradeGoesFromEmptyToBronzeOnCheckInSilverOnAPhotoAndGoldAfterTenMinutes() {
        String[] spots = { "none", "checkin", "photo", "stay10", "stay9" };
        // Every spot but "none" is checked in; from "photo" on each also gets a photo; then stays
        // of 10 and 9 minutes follow.
        for (String s : Arrays.asList(spots).subList(1, 5)) {
            MblEventCenter.postEvent(null, Event.BEACON_NEW_CHECKIN, s);
        }
        for (String s : Arrays.asList(spots).subList(2, 5)) {
            MblEventCenter.postEvent(null, Event.ME_UPLOAD_PHOTO, s, "photo-of-" + s, Photo.Category.UNDEFINED);
        }
        stay("stay10", 10);
        stay("stay9", 9);
        List<Stamp.Type> grades = new ArrayList<>();
        for (String s : spots) {
            grades.add(stampOf(s));
        }
        // No check-in gives empty, a check-in bronze, a photo silver and a 10-minute stay gold,
        // while 9 minutes stays silver.
        assertEquals(Arrays.asList(Stamp.Type.EMPTY, Stamp.Type.BRONZE, Stamp.Type.SILVER, Stamp.Type.GOLD,
                Stamp.Type.SILVER), grades);
    }
}
