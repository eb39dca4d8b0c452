package jp.co.garrebex.knavi.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.test.platform.app.InstrumentationRegistry;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.PrivateNotification;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.model.Stay;
import jp.co.garrebex.knavi.screen.SpotDetailScreen;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;
import knavi.standin.World;

@RunWith(RobolectricTestRunner.class)
public class IBeaconEngineTest {

    private static final String LAST_SAVE = "last_ibeacon_save_timestamp";

    private World mWorld;

    @Before
    public void setUp() throws Exception {
        // a fresh process: the engine made by an earlier test's app start forgets what it saw
        Field instance = IBeaconEngine.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        mWorld = TestSupport.start();
        TestSupport.registerUser("beacon" + System.nanoTime() % 100000);
        TestSupport.waitFor(() -> Spot.getAll().size() == mWorld.spotIds().size());
        TestSupport.idle(IBeaconEngine.FIRST_BEACON_DETECT_DURATION);
    }

    /** the beacon of the seeded spot with this stamp number (major 1, minor = stamp number) */
    private static Beacon beacon(int minor) {
        return new Beacon.Builder().setId1("B9407F30-F5F8-466E-AFF9-25556B57FE6D").setId2("1")
                .setId3(String.valueOf(minor)).build();
    }

    /** the beacon library's ranging callback; {@code sinceLastSave} ms after the engine last saved */
    private static void range(long sinceLastSave, Beacon... beacons) {
        MblUtils.getPrefs().edit().putLong(LAST_SAVE, System.currentTimeMillis() - sinceLastSave).commit();
        IBeaconEngine.getInstance().didRangeBeaconsInRegion(new ArrayList<>(Arrays.asList(beacons)),
                new Region("", null, null, null));
        TestSupport.idle(500);
    }

    @Test
    public void beaconsOfASpotGivePassedByPopupThenCheckInThenStay() {
        int checkins = mWorld.checkinCount("1002");
        range(0, beacon(2)); // within a minute of the last save: only seen
        assertTrue(TestSupport.texts().contains("Yasaka Shrineの近くを通りました。"));
        assertEquals(checkins, mWorld.checkinCount("1002"));

        range(61000, beacon(2)); // a minute later: saved, first visit
        TestSupport.waitFor(() -> Spot.isCheckedIn("1002"));
        assertEquals(checkins + 1, mWorld.checkinCount("1002"));
        TestSupport.waitFor(() -> !PrivateNotification.getAll().isEmpty());
        PrivateNotification n = PrivateNotification.getAll().get(0);
        assertEquals(PrivateNotification.Type.CHECK_IN, n.getType());
        assertEquals("1002", n.getTargetId());

        range(61000); // the beacon is gone: the stay is stored
        TestSupport.waitFor(() -> Stay.get("1002") != null);
        assertTrue(Stay.get("1002").getDuration() > 0);
        assertEquals(checkins + 1, mWorld.checkinCount("1002"));
    }

    @Test
    public void inTheBackgroundPassingByIsNotifiedOncePerTwoHoursAndNotWhereIPostedAPhoto() {
        HistoryEngine history = HistoryEngine.getInstance();
        long now = System.currentTimeMillis();
        history.setSpotLastCheckinNotifiedAt("1003", now - 3600 * 1000L);
        history.setSpotLastCheckinNotifiedAt("1004", now - 3 * 3600 * 1000L);
        MblEventCenter.postEvent(null, Event.ME_UPLOAD_PHOTO, "1005", "photo-1", Photo.Category.CATE_1);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(TestSupport.current());
        TestSupport.idle(2000);
        assertFalse(MblUtils.isAppInForeGround());

        range(0, beacon(3), beacon(4), beacon(5));
        NotificationManager nm = (NotificationManager) MblUtils.getCurrentContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Nijo Castleの近くを通りました。",
                shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(history.getSpotLastCheckinNotifiedAt("1004") >= now);

        nm.cancelAll();
        range(0, beacon(4)); // still there: told just now
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void passingByASpotWhoseDetailIsOpenGivesNoPopupButPassingByAgainLaterDoes() {
        TestSupport.toMainScreen();
        SpotDetailScreen.start(ScreenUtil.getTopScreen(), "1002");
        TestSupport.waitFor(() -> ScreenUtil.getTopScreen() instanceof SpotDetailScreen);
        range(0, beacon(2)); // reading about that very spot: no popup
        assertFalse(TestSupport.texts().contains("Yasaka Shrineの近くを通りました。"));

        ScreenUtil.getTopScreen().findViewById(R.id.left).performClick();
        TestSupport.idle(1000);
        range(61000); // gone, then away long enough to be forgotten
        range(61000);
        range(0, beacon(2)); // passing by again
        assertTrue(TestSupport.texts().contains("Yasaka Shrineの近くを通りました。"));
    }
}
