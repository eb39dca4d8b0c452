package jp.co.garrebex.knavi.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.TextView;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblStrongEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.model.Rank;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.server.Api;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.Event;

@RunWith(RobolectricTestRunner.class)
public class PopupEngineTest {

    /** the state of one of the SoundEngine's players */
    private static ShadowMediaPlayer.State sound(String player) throws Exception {
        // The player is a private field, so it is read by reflection.
        Field f = SoundEngine.class.getDeclaredField(player);
        f.setAccessible(true);
        return shadowOf((MediaPlayer) f.get(SoundEngine.getInstance())).getState();
    }

    /** the text of the icon popup shown, which a tap closes */
    private static String closeIconPopup() {
        String text = ((TextView) TestSupport.view(R.id.text)).getText().toString();
        TestSupport.click(jp.co.garrebex.dialogs.R.id.content);
        return text;
    }

    /** the message of the alert shown, which OK closes */
    private static String closeAlert() {
        String text = TestSupport.alert();
        TestSupport.click(jp.co.garrebex.dialogs.R.id.positive_button);
        return text;
    }

    @Test
    public void aCompletedRouteRaisesTheRankWhichIsAnnouncedWithTheMedalAndRankUpSoundsAndShownInThePopups() throws Exception {
        TestSupport.start();
        // The nickname differs per run because a taken nickname is refused.
        String nickname = "popup" + System.nanoTime() % 100000;
        TestSupport.registerUser(nickname);
        TestSupport.toMainScreen();
        // Wait until my own profile is synced, because the rank below is computed from its points.
        TestSupport.waitFor(() -> User.getMe() != null && nickname.equals(User.getMe().getNickname()));
        TestSupport.idle(3000);
        // A new user has 0 points, which is rank 1.
        assertEquals(1, Rank.getCurrentRank(User.getMe().getPoint()).getId());
        TestSupport.click(R.id.mypage_button);
        TestSupport.click(R.id.points_button);
        // Rank 1 at 0 points, so 100 points are still needed for rank 2.
        assertEquals("ランク：ビギナー\n0ポイント\n次のランク「トラベラー」まであと100ポイント", closeIconPopup());
        TestSupport.click(R.id.gift_exchange_button);
        assertEquals("スタンプ：0個\nあと3個で「オリジナルステッカー」と交換できます。", closeAlert());
        // The event's arguments are the points and then the number of days, as the message shows.
        MblEventCenter.postEvent(null, Event.UI_SHOW_CONTINUOUS_USAGE_BONUS_POPUP, 5, 3);
        TestSupport.idle(1000);
        assertEquals("連続ご利用ボーナス！\n5ポイント獲得（3日連続）", closeAlert());
        // An array, so the anonymous listener can set the flag.
        boolean[] newRank = new boolean[1];
        MblEventCenter.addListener(new MblStrongEventListener() {
            @Override
            public void onEvent(Object sender, String name, Object... args) {
                newRank[0] = true;
                // Stop after the first NEW_RANK so the listener does not outlive this test.
                terminate();
            }
        }, Event.NEW_RANK);

        // what RouteEngine does for a completed route: the server gives 100 points and a medal
        SpotServerApi.getInstance().notifyRouteCompleted("route-1", "1001", 1, new Api.SimpleCallback() {
            @Override
            public void onSuccess() {
                MblEventCenter.postEvent(null, Event.NEW_COMPLETED_ROUTE);
            }

            @Override
            public void onError(String errorMessage) {
            }
        });
        TestSupport.waitFor(() -> newRank[0]);
        // The route's 100 points reach rank 2.
        assertEquals(2, Rank.getCurrentRank(User.getMe().getPoint()).getId());
        assertEquals(ShadowMediaPlayer.State.STARTED, sound("mNewRankPlayer"));
        assertEquals(ShadowMediaPlayer.State.STARTED, sound("mNewMedalPlayer"));
        // The medal popup comes first. Closing it leaves the points popup for the tap below.
        assertEquals("メダル「ルートマスター」を獲得しました！\n初めてルートを完走した", closeIconPopup());
        TestSupport.click(R.id.points_button);
        // 0 + 100 = 100 points, and the next rank is 400 points away, at 500.
        assertEquals("ランク：トラベラー\n100ポイント\n次のランク「エキスパート」まであと400ポイント", closeIconPopup());
    }
}
