package jp.co.garrebex.knavi.screen;

import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.TestSupport.current;
import static jp.co.garrebex.knavi.TestSupport.idle;
import static jp.co.garrebex.knavi.TestSupport.registerUser;
import static jp.co.garrebex.knavi.TestSupport.view;
import static jp.co.garrebex.knavi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.activity.CarrierActivity;
import jp.co.garrebex.knavi.activity.WalkthroughActivity;
import jp.co.garrebex.knavi.service.CollectService;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;
import knavi.standin.World;

@RunWith(RobolectricTestRunner.class)
public class MypageScreenTest {

    private World mWorld;

    @Before
    public void setUp() {
        mWorld = TestSupport.start();
    }

    /** a nickname no other test of this JVM took */
    static String unique(String prefix) {
        // nanoTime modulo 10^8 gives at most six base-36 digits, so the nickname stays at most
        // seven characters.
        return prefix + Long.toString(System.nanoTime() % 100000000L, 36);
    }

    /** registers a user through the app and opens the My page tab */
    static String openMypage() {
        // every device has an ANDROID_ID (the profile's campaign code is made from it); Robolectric leaves it unset
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "9774d56d682e549c");
        String nickname = unique("u");
        registerUser(nickname);
        // the system runs the service the registration started (Robolectric only records it): it keeps my id
        Intent started;
        // Drains every recorded start, so a later call sees only services started after this one.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (CollectService.ACTION_ACTIVATED.equals(started.getAction())) {
                // Only the activation is run by hand: flags 0, start id 1.
                Robolectric.buildService(CollectService.class, started).create().startCommand(0, 1);
            }
        }
        TestSupport.toMainScreen(); // the first-start walkthrough read to its end, the Bluetooth alert closed
        click(R.id.mypage_button);
        // The rank is the last number my page fills in, so a non-empty rank means the page has
        // loaded.
        waitFor(() -> text(R.id.rankings_text).length() > 0);
        return nickname;
    }

    static String text(int id) {
        // Gives "" while the view is absent, so waitFor conditions can poll before the screen is
        // built.
        return view(id) == null ? "" : ((TextView) view(id)).getText().toString();
    }

    /** taps the nav bar's back of the screen on top */
    static void back() {
        ScreenUtil.getTopScreen().findViewById(R.id.left).performClick();
        // Lets the pop transition finish before the caller checks the top screen.
        idle(1000);
    }

    @Test
    public void myPageShowsMyNumbersAndItsButtonsOpenTheirScreens() throws Exception {
        String nickname = openMypage();
        assertEquals(nickname, text(R.id.nickname_text));
        // A freshly registered user starts with no points, medals or stamps.
        assertEquals("0", text(R.id.points_text));
        assertEquals("0", text(R.id.medals_text));
        assertEquals("0", text(R.id.stamps_text));
        assertNull(view(R.id.debug_button)); // not a debuggable build

        // Matches screens by index: both arrays must keep the same length and order.
        int[] buttons = { R.id.rankings_button, R.id.medals_button, R.id.stamps_button, R.id.favourite_photo_button,
                R.id.my_album_button, R.id.profile_button, R.id.setting_button, R.id.terms_of_service_button,
                R.id.contact_us_button };
        Class<?>[] screens = { RankingsScreen.class, MedalListScreen.class, StampNoteScreen.class,
                FavouritePhotosScreen.class, MyAlbumScreen.class, ProfileScreen.class, SettingScreen.class,
                OptinScreen.class, ContactUsScreen.class };
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(screens[i], ScreenUtil.getTopScreen().getClass());
            back();
            // Each button is tried from my page, so back must return there before the next one.
            assertEquals(MypageScreen.class, ScreenUtil.getTopScreen().getClass());
        }

        click(R.id.introduce_friends_button);
        // The newest recorded outside intent is a chooser; the mail is the intent it wraps.
        Intent mail = TestSupport.sOtherIntents.get(TestSupport.sOtherIntents.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(new String(MblUtils.readAssetFile("recommend_email_body.txt")), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void walkthroughReplaysFromMyPageAndClosesOnItsLastPage() {
        openMypage();
        click(R.id.walkthough_button);
        assertTrue(current() instanceof WalkthroughActivity);
        int pages = 0;
        // The right button vanishes once the walkthrough closes, which ends the loop.
        while (view(R.id.right_button) != null) {
            click(R.id.right_button);
            pages++;
        }
        // One tap per page: seven pages.
        assertEquals(7, pages);
        assertTrue(current() instanceof CarrierActivity);
        // The same flag PhotoSubmitScreenTest sets directly to skip the walkthrough.
        assertTrue(MblUtils.getPrefs().getBoolean("CarrierActivity.did_show_walkthrough", false));
    }

    @Test
    public void rankIsAskedFromTheServerEachTimeMyProfileIsSynchronized() {
        openMypage();
        int rank = Integer.parseInt(text(R.id.rankings_text));
        // A rival with 500000 points ranks above a user who has none, pushing my rank down by one.
        mWorld.addUser(unique("rival"), 500000);
        MblEventCenter.postEvent(null, Event.PROFILE_UPDATED); // profile sync, then my page reloads
        waitFor(() -> text(R.id.rankings_text).equals(String.valueOf(rank + 1)));
    }

    @Test
    public void eachTabRootShowsItsTutorialOnceAndAgainAfterTheWalkthroughReplay() {
        openMypage();
        int[] tabs = { R.id.home_button, R.id.map_button, R.id.camera_button, R.id.notify_button, R.id.mypage_button };
        int[] tutorials = { R.string.tutorial_HomeScreen, R.string.tutorial_MapScreen,
                R.string.tutorial_PhotoSubmitScreen, R.string.tutorial_NotificationScreen, R.string.tutorial_MypageScreen };
        // Tabs and tutorials are matched by index.
        for (int i = 0; i < tabs.length; i++) {
            click(tabs[i]);
            assertTrue(TestSupport.texts().contains(current().getString(tutorials[i])));
            // Back closes the tutorial overlay, not the tab's screen.
            current().onBackPressed(); // closes it
            idle(1000);
        }
        click(R.id.home_button);
        click(R.id.mypage_button);
        // Coming back to my page shows its tutorial no more.
        assertFalse(TestSupport.texts().contains(current().getString(R.string.tutorial_MypageScreen)));

        // Replaying the walkthrough resets the tutorials, so my page's one shows again.
        click(R.id.walkthough_button);
        while (view(R.id.right_button) != null) {
            click(R.id.right_button);
        }
        assertTrue(TestSupport.texts().contains(current().getString(R.string.tutorial_MypageScreen)));
    }
}
