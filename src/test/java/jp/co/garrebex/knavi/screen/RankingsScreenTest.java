package jp.co.garrebex.knavi.screen;

import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.TestSupport.waitFor;
import static jp.co.garrebex.knavi.screen.MypageScreenTest.openMypage;
import static jp.co.garrebex.knavi.screen.MypageScreenTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.ScreenUtil;
import knavi.standin.World;

@RunWith(RobolectricTestRunner.class)
public class RankingsScreenTest {

    private World mWorld;

    @Before
    public void setUp() {
        mWorld = TestSupport.start();
    }

    /** the rows' texts (rank, nickname, points) as the adapter shows them */
    static List<String> rows(ListView list) {
        // Each row is built with getView and a null convertView, so rows off screen are read too;
        // each entry reads "rank nickname points".
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.rank_text)).getText() + " "
                    + ((TextView) row.findViewById(R.id.nickname_text)).getText() + " "
                    + ((TextView) row.findViewById(R.id.point_text)).getText());
        }
        return out;
    }

    @Test
    public void rankingsPageByTwentyWhenScrolledToTheEndAndAroundMeHoldsMyRow() {
        // 25 other users with 100 to 124 points plus the new user make 26, more than one page of
        // 20.
        for (int i = 0; i < 25; i++) {
            mWorld.addUser(unique("r"), 100 + i);
        }
        String me = openMypage();
        click(R.id.rankings_button);
        RankingsScreen screen = (RankingsScreen) ScreenUtil.getTopScreen();
        ListView all = (ListView) screen.findViewById(R.id.list);
        waitFor(() -> all.getAdapter().getCount() == 20);
        List<String> first = rows(all);
        assertTrue(first.get(0), first.get(0).startsWith("1 "));

        // the user scrolls to the end: the next page is added
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(all, "mOnScrollListener");
        // The first visible row 15 plus 5 visible rows equals the 20 total, so the last row is on
        // screen; the idle state then asks for the next page.
        scroll.onScroll(all, 15, 5, 20);
        scroll.onScrollStateChanged(all, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> all.getAdapter().getCount() > 20);
        // The first page must stay unchanged and in order, with the new rows only appended.
        assertEquals(first, rows(all).subList(0, 20));

        click(R.id.my_ranking_tab_button);
        ListView around = (ListView) screen.findViewById(R.id.my_ranking_list);
        // The new user has 0 points, so the around-me list must hold a row ending in the nickname
        // and "0pt".
        waitFor(() -> rows(around).stream().anyMatch(r -> r.contains(" " + me + " 0pt")));
    }

    @Test
    public void rankingsCloseWithAToastWhenTheServerRefuses() {
        openMypage();
        // Replacing the token makes the server refuse the rankings request.
        SpotServerApi.getInstance().setAccount(SpotServerApi.getInstance().getUserId(), "expired-token");
        click(R.id.rankings_button);
        waitFor(() -> ScreenUtil.getTopScreen() instanceof MypageScreen);
        assertTrue(TestSupport.texts().contains(TestSupport.current().getString(R.string.disconnected_cannot_retrieve)));
    }
}
