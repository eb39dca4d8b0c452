package jp.co.garrebex.knavi.screen;

import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.TestSupport.waitFor;
import static jp.co.garrebex.knavi.screen.MypageScreenTest.openMypage;
import static jp.co.garrebex.knavi.screen.MypageScreenTest.text;
import static jp.co.garrebex.knavi.screen.MypageScreenTest.unique;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.util.ScreenUtil;
import knavi.standin.World;

@RunWith(RobolectricTestRunner.class)
public class UserProfileScreenTest {

    private World mWorld;

    @Before
    public void setUp() {
        mWorld = TestSupport.start();
    }

    @Test
    public void anotherUsersRowInTheRankingsOpensTheirProfileWithTheirNumbersAndPhotos() {
        String rival = unique("top");
        // 990000 points put the rival first in the rankings, as row 0 and rank 1 check.
        String rivalId = mWorld.addUser(rival, 990000);
        // The rival's photo on the first spot, posted with no name, is what the profile shows.
        mWorld.postPhoto(rivalId, null, mWorld.spotIds().get(0), "view", "1");
        openMypage();
        click(R.id.rankings_button);
        ListView all = (ListView) ScreenUtil.getTopScreen().findViewById(R.id.list);
        waitFor(() -> all.getAdapter().getCount() > 0);
        View row = all.getAdapter().getView(0, null, all);
        assertEquals(rival, ((TextView) row.findViewById(R.id.nickname_text)).getText().toString());
        waitFor(() -> User.get(rivalId) != null); // the shown rows' avatars bring their users (UserCache)
        row.performClick();
        TestSupport.idle(1000);

        // Waits for the rank text too, since it is filled after the screen opens.
        waitFor(() -> ScreenUtil.getTopScreen() instanceof UserProfileScreen && text(R.id.rankings_text).length() > 0);
        assertEquals(rival, text(R.id.nickname_text));
        // The points come from the world, so they match the server's total for the rival.
        assertEquals(String.valueOf(mWorld.points(rivalId)), text(R.id.points_text));
        assertEquals("1", text(R.id.rankings_text));
        waitFor(() -> TestSupport.view(R.id.photo_image) != null); // their photo
        click(R.id.medals_button);
        assertEquals(MedalListScreen.class, ScreenUtil.getTopScreen().getClass());
    }
}
