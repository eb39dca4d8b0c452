package jp.co.garrebex.knavi.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.datdo.mobilib.util.MblUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.model.DLSpot;
import jp.co.garrebex.knavi.model.PrivateNotification;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.model.Stay;
import jp.co.garrebex.knavi.util.ScreenUtil;
import knavi.standin.World;

@RunWith(RobolectricTestRunner.class)
public class SpotDetailScreenTest {

    private World mWorld;

    @Before
    public void setUp() {
        mWorld = TestSupport.start();
        // A fresh user whose nickname ends in at most five digits from nanoTime, on the main
        // screen once spot 1001 has synced.
        TestSupport.registerUser("detail" + System.nanoTime() % 100000);
        TestSupport.toMainScreen();
        TestSupport.waitFor(() -> Spot.get("1001") != null);
    }

    private static String text(int id) {
        // Null when the view is absent, so it can be polled until the screen is laid out.
        TextView v = (TextView) TestSupport.view(id);
        return v == null ? null : v.getText().toString();
    }

    /** a text of the screen's photo list, e.g. the counters of its header */
    private static String inList(SpotDetailScreen screen, int id) {
        // Only laid-out children are searched, not the whole adapter; the first TextView with the
        // id is returned, or null.
        ListView list = (ListView) screen.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v instanceof TextView) {
                return ((TextView) v).getText().toString();
            }
        }
        return null;
    }

    /** opens the spot's detail as the lists and the map do */
    private static SpotDetailScreen open(String spotId) {
        // The same start call the lists and the map use; the screen counts as open once its name
        // is shown.
        SpotDetailScreen.start(ScreenUtil.getTopScreen(), spotId);
        TestSupport.waitFor(() -> ScreenUtil.getTopScreen() instanceof SpotDetailScreen && text(R.id.name_text) != null);
        return (SpotDetailScreen) ScreenUtil.getTopScreen();
    }

    /** the device's GPS fix, {@code north} metres north of the spot */
    private static void moveNorthOf(String spotId, double north) {
        Spot spot = Spot.get(spotId);
        // 111320 metres is about one degree of latitude, so 30 m north adds about 0.00027 degrees;
        // the longitude stays the same.
        TestSupport.simulateLocation(spot.getLatitude() + north / 111320.0, spot.getLongitude());
        // The idle lets the app take the new fix before a shake.
        TestSupport.idle(2000);
    }

    @Test
    public void showsTheSpotItsPhotosAndQuizAndChecksInByShakingNearIt() {
        // Two photos by other users, so the list holds more than the best shot.
        mWorld.postPhoto("u-taro", "taro", "1001", "the stage", "1");
        mWorld.postPhoto("u-hana", "hana", "1001", "the view", "1");
        // Counts are read from the world first, so each test compares against its own starting
        // point.
        int checkins = mWorld.checkinCount("1001");
        SpotDetailScreen screen = open("1001");
        ListView list = (ListView) screen.findViewById(R.id.list);
        // best shot + header + label + the other photos; the official photo on top
        TestSupport.waitFor(() -> list.getAdapter().getCount() >= 4
                && ((ImageView) TestSupport.view(R.id.main_photo)).getDrawable() != null);
        assertEquals(String.valueOf(checkins), inList(screen, R.id.checkins_text));
        assertFalse(TestSupport.texts().contains("清水寺の見どころ"));
        TestSupport.click(R.id.button_wdc_q1_choice1); // both quiz questions answered: the sights are shown
        TestSupport.click(R.id.button_wdc_q2_choice1);
        assertTrue(TestSupport.texts().contains("清水寺の見どころ"));

        // 30 m is inside the check-in distance, so the shake checks in once.
        moveNorthOf("1001", 30);
        screen.hearShake();
        TestSupport.waitFor(() -> String.valueOf(checkins + 1).equals(inList(screen, R.id.checkins_text)));
        assertEquals(checkins + 1, mWorld.checkinCount("1001"));
        assertTrue(Spot.isCheckedIn("1001"));

        // I post a photo there from the list's post cell: ten minutes after the check-in, a stay is stored
        int photos = mWorld.photoIds().size();
        TestSupport.waitFor(() -> TestSupport.texts().contains(screen.getContext().getString(R.string.post_photo_on)));
        TestSupport.tap((View) TestSupport.view(R.id.on_layout).getParent());
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // select a photo
        TestSupport.idle(500);
        PhotoSubmitScreenTest.handBackImage(false);
        TestSupport.click(R.id.cate_2_tab);
        TestSupport.click(R.id.post_button);
        TestSupport.waitFor(() -> ScreenUtil.getTopScreen() instanceof PhotoDetailScreen);
        assertEquals(photos + 1, mWorld.photoIds().size());
        // 600 × 1000 ms is ten minutes after the check-in; the stored stay must last exactly that.
        TestSupport.idle(600 * 1000);
        TestSupport.waitFor(() -> Stay.get("1001") != null);
        assertEquals(600 * 1000, Stay.get("1001").getDuration());
    }

    @Test
    public void shakingFartherThan50mOnlyGuidesAndTheCheckInIsStoredOnce() {
        int checkins = mWorld.checkinCount("1006");
        SpotDetailScreen screen = open("1006");
        // 60 m is beyond the 50 m limit: only a guide toast appears, and the count must stay the
        // same after waiting.
        moveNorthOf("1006", 60);
        screen.hearShake();
        assertEquals(screen.getContext().getString(R.string.gps_checkin_msg_guide), ShadowToast.getTextOfLatestToast());
        TestSupport.idle(3000);
        assertEquals(checkins, mWorld.checkinCount("1006"));

        // 45 m is inside the limit; a second shake once checked in must not add another check-in.
        moveNorthOf("1006", 45);
        screen.hearShake();
        TestSupport.waitFor(() -> Spot.isCheckedIn("1006"));
        screen.hearShake();
        TestSupport.idle(3000);
        assertEquals(checkins + 1, mWorld.checkinCount("1006"));
    }

    @Test
    public void tappingTheNameShowsTheSpotOnTheMapWithItsMarker() {
        open("1004");
        // Tapping the name opens the spot's map screen, which is ready once the map fragment has
        // its marker.
        TestSupport.click(R.id.name_text);
        TestSupport.waitFor(() -> ScreenUtil.getTopScreen() instanceof SpotLocationScreen && map() != null
                && !map().getMarkers().isEmpty());
        Marker marker = map().getMarkers().get(0);
        assertEquals("Nijo Castle", marker.getTitle());
        assertEquals(R.drawable.spot_marker_suggested, marker.getIcon().getResourceId()); // a recommended spot
        // Within 1e-6 degrees, the camera is centred on the spot's latitude.
        assertEquals(35.014208, map().getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void aRouteOnlySpotShowsOnTheMapWithItsInfoAndOpensTheMapApp() {
        DLSpot dl = new DLSpot(); // as a downloaded route keeps it
        dl.setId("dl-" + System.nanoTime());
        dl.setName("Tea house");
        dl.setDescription("matcha since 1717");
        dl.setLat(34.9955);
        dl.setLon(135.7840);
        DLSpot.upsert(Arrays.asList(dl));
        // A route-only spot has its own map screen, with its info window open at once.
        DLSpotLocationScreen.start(ScreenUtil.getTopScreen(), dl.getId());
        TestSupport.waitFor(() -> ScreenUtil.getTopScreen() instanceof DLSpotLocationScreen && map() != null
                && map().getInfoWindow() != null);
        View info = map().getInfoWindow();
        assertEquals("Tea house", ((TextView) info.findViewById(R.id.name_text)).getText().toString());
        assertEquals("matcha since 1717", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        ScreenUtil.getTopScreen().findViewById(R.id.right).performClick();
        TestSupport.idle(100);
        // The nav bar's right button sends a geo: intent with the coordinates to six decimals,
        // e.g. 34.9955 becomes 34.995500.
        assertEquals("geo:0,0?q=34.995500,135.784000()", TestSupport.sOtherIntents.get(0).getDataString());
    }

    @Test
    public void inADebugBuildDoubleTappingTheVisitBannerChecksInWithTheSpotsBeacon() {
        // The double-tap check-in belongs to a debug build, so the debuggable flag is set on the
        // app's info first.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        int checkins = mWorld.checkinCount("1002");
        SpotDetailScreen screen = open("1002");
        ListView list = (ListView) screen.findViewById(R.id.list);
        TestSupport.waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.on_layout) != null);
        View banner = list.getChildAt(0).findViewById(R.id.on_layout);
        // The touch listener may sit on an ancestor of the banner, so parents are climbed until
        // one has it.
        while (shadowOf(banner).getOnTouchListener() == null) {
            banner = (View) banner.getParent();
        }
        long t = SystemClock.uptimeMillis();
        // Down, up, down, up at 0, 60, 120 and 180 ms make a double tap at (10, 10).
        for (int i = 0; i < 4; i++) {
            shadowOf(banner).getOnTouchListener().onTouch(banner, MotionEvent.obtain(t, t + 60 * i,
                    i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // The check-in also stores a private notification.
        TestSupport.waitFor(() -> Spot.isCheckedIn("1002") && !PrivateNotification.getAll().isEmpty());
        assertEquals(checkins + 1, mWorld.checkinCount("1002"));
        TestSupport.waitFor(() -> String.valueOf(checkins + 1).equals(inList(screen, R.id.checkins_text)));
    }

    private static GoogleMap map() {
        // The last fragment with a map wins; the result is null until one is ready, so callers
        // poll.
        GoogleMap map = null;
        for (Fragment f : ((FragmentActivity) TestSupport.current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof SupportMapFragment && ((SupportMapFragment) f).getMap() != null) {
                map = ((SupportMapFragment) f).getMap();
            }
        }
        return map;
    }
}
