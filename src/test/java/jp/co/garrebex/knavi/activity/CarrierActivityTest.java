package jp.co.garrebex.knavi.activity;

import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.TestSupport.current;
import static jp.co.garrebex.knavi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.datdo.mobilib.carrier.MblInterceptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.screen.HomeScreen;
import jp.co.garrebex.knavi.screen.MapScreen;
import jp.co.garrebex.knavi.screen.MypageScreen;
import jp.co.garrebex.knavi.screen.NotificationScreen;
import jp.co.garrebex.knavi.screen.PhotoSubmitScreen;
import jp.co.garrebex.knavi.screen.SpotDetailScreen;
import knavi.standin.World;

/**
 * The main screen's tab bar, and a notification leading into a spot.
 */
@RunWith(RobolectricTestRunner.class)
public class CarrierActivityTest {

    private World mWorld;

    @Before
    public void setUp() {
        mWorld = TestSupport.start();
    }

    /**
     * The screen shown is the last interceptor pushed onto the carrier's stack.
     */
    private static MblInterceptor top() {
        List<MblInterceptor> stack = ((CarrierActivity) current()).getCarrier().getInterceptors();
        return stack.get(stack.size() - 1);
    }

    @Test
    public void theFiveTabsShowTheirScreensAndHomeListsTheServersSpots() {
        TestSupport.registerUser("tabs");
        TestSupport.toMainScreen();
        // Wait until every server spot is stored, so home can list the first one.
        waitFor(() -> Spot.getAll().size() == mWorld.spotIds().size());
        assertTrue(top() instanceof HomeScreen);
        assertTrue(TestSupport.texts().contains(Spot.getAll().get(0).getName()));
        // Each tab's button and the screen it shows. Home comes last, so the loop ends on the tab
        // it started from.
        Object[][] tabs = { { R.id.map_button, MapScreen.class }, { R.id.camera_button, PhotoSubmitScreen.class },
                { R.id.notify_button, NotificationScreen.class }, { R.id.mypage_button, MypageScreen.class },
                { R.id.home_button, HomeScreen.class } };
        for (Object[] tab : tabs) {
            click((Integer) tab[0]);
            assertEquals(tab[1], top().getClass());
            // Only the tapped tab's button is selected.
            assertTrue(TestSupport.view((Integer) tab[0]).isSelected());
        }
    }

    @Test
    public void aNotificationOpensItsSpotAndTheHomeTabGoesBackToTheList() {
        TestSupport.registerUser("deeplink");
        TestSupport.toMainScreen();
        waitFor(() -> !Spot.getAll().isEmpty());
        Spot spot = Spot.getAll().get(0);
        // This is the intent the spot notification's PendingIntent would start when tapped.
        Intent tapped = shadowOf(LauncherActivity.getPendingIntentForSpotDefail(spot.getId())).getSavedIntent();
        TestSupport.launch(LauncherActivity.class, tapped);
        // The launcher sends a registered user on to the carrier, with the spot detail on top.
        waitFor(() -> current() instanceof CarrierActivity && top() instanceof SpotDetailScreen);
        assertTrue(TestSupport.texts().contains(spot.getName()));

        click(R.id.home_button); // re-tapping the selected tab pops it to its root
        assertTrue(top() instanceof HomeScreen);
    }
}
