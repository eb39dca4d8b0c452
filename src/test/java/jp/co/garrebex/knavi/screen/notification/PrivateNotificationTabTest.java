package jp.co.garrebex.knavi.screen.notification;

import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.TestSupport.view;
import static jp.co.garrebex.knavi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.Html;
import android.widget.ListView;
import android.widget.TextView;

import com.datdo.mobilib.util.MblUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.model.PrivateNotification;
import jp.co.garrebex.knavi.screen.PhotoDetailScreen;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.ScreenUtil;
import knavi.standin.World;

@RunWith(RobolectricTestRunner.class)
public class PrivateNotificationTabTest {

    private World mWorld;

    @Before
    public void setUp() {
        mWorld = TestSupport.startOnline("photos");
    }

    private static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void historyListsTheNotificationsWithUnreadCountsUntilTheTabIsLeft() throws Exception {
        // The photo belongs to the logged-in user, so the comment and like on it become that
        // user's notifications.
        String photo = mWorld.postPhoto(SpotServerApi.getInstance().getUserId(), null, "1001", "Mine", "1");
        mWorld.comment("u-hanako", photo, "Wow");
        Thread.sleep(1100); // a second later (message times have seconds)
        mWorld.like("u-jiro", photo);
        waitFor(() -> PrivateNotification.getUnreadCount() == 2);
        // The idle lets the badge redraw after the count has changed.
        TestSupport.idle(500);
        assertEquals("2", text(R.id.unread_count_text));

        click(R.id.notify_button);
        // The tab label carries the unread count while the history is open.
        assertEquals(MblUtils.getCurrentContext().getString(R.string.history_x, "2"), text(R.id.private_tab_button));
        ListView list = (ListView) view(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Row 0 is the like, which came a second after the comment, so newest notifications come
        // first.
        TextView newest = list.getAdapter().getView(0, null, list).findViewById(R.id.content_text);
        assertEquals(Html.fromHtml(MblUtils.getCurrentContext().getString(R.string.xxx_people_like, "1")).toString(),
                newest.getText().toString());

        click(R.id.public_tab_button); // leaving the history marks all read
        waitFor(() -> PrivateNotification.getUnreadCount() == 0);
        // The idle lets the label redraw without the count.
        TestSupport.idle(500);
        assertEquals(MblUtils.getCurrentContext().getString(R.string.history), text(R.id.private_tab_button));

        click(R.id.private_tab_button);
        waitFor(() -> ((ListView) view(R.id.list)).getAdapter().getCount() == 2);
        ListView again = (ListView) view(R.id.list);
        again.getAdapter().getView(1, null, again).performClick(); // the comment
        waitFor(() -> ScreenUtil.getTopScreen() instanceof PhotoDetailScreen);
    }

    @Test
    public void aCheckInWhoseSpotIsGoneStillShowsInTheHistory() {
        // The spot id is not in the database. The row still appears, with empty content text.
        PrivateNotification.upsert(new PrivateNotification("no-such-spot", System.currentTimeMillis()));
        click(R.id.notify_button);
        click(R.id.private_tab_button);
        ListView list = (ListView) view(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.content_text);
        assertEquals("", row.getText().toString());
    }
}
