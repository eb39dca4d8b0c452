package jp.co.garrebex.knavi.screen;

import static jp.co.garrebex.knavi.TestSupport.choose;
import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.TestSupport.texts;
import static jp.co.garrebex.knavi.TestSupport.view;
import static jp.co.garrebex.knavi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.datdo.mobilib.util.MblUtils;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.server.konnect.KONNECTEngine;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.ScreenUtil;
import knavi.standin.World;

@RunWith(RobolectricTestRunner.class)
public class PhotoDetailScreenTest {

    private World mWorld;

    @Before
    public void setUp() {
        mWorld = TestSupport.startOnline("photos");
    }

    private void open(String photoId) {
        // The false flag is the in-app start; the notification start with true is tried below.
        PhotoDetailScreen.start(ScreenUtil.getTopScreen(), "1001", photoId, false);
        // Waits for the caption too: the screen is on top before its content is rendered.
        waitFor(() -> ScreenUtil.getTopScreen() instanceof PhotoDetailScreen && view(R.id.caption_text) != null);
    }

    /** the texts of the comment list's rows (rendered one by one: most lie below the photo) */
    static List<String> comments() {
        ListView list = (ListView) view(R.id.list);
        List<String> out = new ArrayList<>();
        // Starts after the header views, where the photo sits; each row is built with no view to
        // reuse, so off-screen rows are read too.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            TextView content = list.getAdapter().getView(i, null, list).findViewById(R.id.content_text);
            // Rows with no comment text are left out.
            if (content != null) {
                out.add(content.getText().toString());
            }
        }
        return out;
    }

    /** the comment row showing this text */
    private static View row(String content) {
        ListView list = (ListView) view(R.id.list);
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(R.id.content_text);
            if (text != null && text.getText().toString().equals(content)) {
                return row;
            }
        }
        // The failure message lists the comments that are there.
        throw new AssertionError("no comment " + content + " in " + comments());
    }

    /** picks item {@code which} of the edit/delete/cancel menu; edits go through the comment field */
    private static void menu(int which, String edited) {
        // Item 0 edits and item 1 deletes; the pause lets the dialog close first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        TestSupport.idle(500);
        if (edited != null) {
            ((EditText) ScreenUtil.getTopScreen().findViewById(R.id.comment_edit)).setText(edited);
            ScreenUtil.getTopScreen().findViewById(R.id.post_comment_button).performClick();
        } else {
            // A delete is confirmed in a second dialog.
            click(R.id.positive_button);
        }
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void showsAnotherUsersPhotoWithCommentsAndTakesLikesAndComments() {
        String photo = mWorld.postPhoto("u-hanako", "Hanako.P", "1001", "Red gate", "2");
        String first = mWorld.comment("u-hanako", photo, "Come and see");
        open(photo);
        waitFor(() -> comments().contains("Come and see"));
        // The first eight hex digits are seconds: e.g. "5f5e1000" is 1600000000 s, 1600000000000
        // ms.
        long sent = Long.parseLong(first.substring(0, 8), 16) * 1000; // the time is in the message id
        assertEquals(new SimpleDateFormat(MblUtils.getCurrentContext().getString(R.string.comment_datetime_format))
                .format(new Date(sent)), ((TextView) row("Come and see").findViewById(R.id.created_at_text)).getText());
        // Besides owner and caption, the photo's spot name is shown.
        assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Hanako.P", "Red gate", "Kiyomizu-dera")));
        assertEquals("1", text(R.id.comment_count_text));

        click(R.id.like_button);
        waitFor(() -> text(R.id.like_count_text).equals("1"));
        // A liked photo's button stays selected.
        assertTrue(view(R.id.like_button).isSelected());

        // Picks the second preset phrase from the comment menu.
        choose(R.id.comment_button, 1);
        String phrase = MblUtils.getCurrentContext().getResources().getStringArray(R.array.comment_to_photo_array)[1];
        waitFor(() -> comments().contains(phrase));
        // The server keeps comments oldest first.
        assertEquals(Arrays.asList("Come and see", phrase), mWorld.messageBodies(photo));

        String live = mWorld.comment("u-jiro", photo, "Live from jiro");
        waitFor(() -> comments().contains("Live from jiro"));
        // A comment pushed live by another user also raises the count.
        assertEquals("3", text(R.id.comment_count_text));
        mWorld.changeComment(photo, live, "Edited by jiro");
        // A null body removes the comment.
        mWorld.changeComment(photo, first, null);
        // The list shows newest first and follows edits and removals made elsewhere.
        waitFor(() -> comments().equals(Arrays.asList("Edited by jiro", phrase)));
        assertEquals("2", text(R.id.comment_count_text));
    }

    @Test
    public void ownerEditsAndDeletesOwnCommentAndCaptionThenThePhoto() {
        String photo = mWorld.postPhoto(SpotServerApi.getInstance().getUserId(), null, "1001", "My caption", "1");
        mWorld.comment(SpotServerApi.getInstance().getUserId(), photo, "my comment");
        open(photo);
        waitFor(() -> comments().contains("my comment"));
        // No like button on one's own photo.
        assertNull(view(R.id.like_button));

        row("my comment").performClick();
        menu(0, "edited comment");
        waitFor(() -> comments().contains("edited comment"));
        assertEquals(Arrays.asList("edited comment"), mWorld.messageBodies(photo));
        row("edited comment").performClick();
        menu(1, null);
        // Waits for both the server and the list to drop it.
        waitFor(() -> mWorld.messageBodies(photo).isEmpty() && !comments().contains("edited comment"));
        assertEquals("0", text(R.id.comment_count_text));

        click(R.id.caption_text);
        menu(0, "New caption");
        waitFor(() -> text(R.id.caption_text).equals("New caption"));
        click(R.id.caption_text);
        menu(1, null);
        // Deleting the caption leaves it empty.
        waitFor(() -> text(R.id.caption_text).isEmpty()); // reloaded from the server

        click(R.id.delete_post_button);
        // Confirms the delete; the screen then closes.
        click(R.id.positive_button);
        waitFor(() -> !(ScreenUtil.getTopScreen() instanceof PhotoDetailScreen));
        assertFalse(mWorld.photoIds().contains(photo));
    }

    @Test
    public void commentsArePagedTwentyAtATimeUntilNoneAreLeft() {
        String photo = mWorld.postPhoto("u-hanako", "Hanako.P", "1001", "Red gate", "2");
        // Twenty-five comments: one full page of twenty plus five.
        for (int i = 1; i <= 25; i++) {
            mWorld.comment("u-jiro", photo, "c" + i);
        }
        open(photo);
        waitFor(() -> comments().size() == 20);
        // First page, newest first: c25 down to c6.
        assertEquals(Arrays.asList("c25", "c6"), Arrays.asList(comments().get(0), comments().get(19)));
        ListView list = (ListView) view(R.id.list);
        // Scrolling to the last row asks for the next page; the remaining five c5 to c1 follow.
        list.setSelection(list.getCount() - 1);
        waitFor(() -> comments().size() == 25);
        assertEquals("c1", comments().get(24));
    }

    @Test
    public void aPhotoDeletedMeanwhileClosesTheScreen() {
        String photo = mWorld.postPhoto("u-hanako", "Hanako.P", "1001", "Red gate", "2");
        open(photo);
        mWorld.deletePhoto(photo);
        click(R.id.like_button); // the server answers REMOVED_ROOM
        waitFor(() -> !(ScreenUtil.getTopScreen() instanceof PhotoDetailScreen));
        // Opening an already deleted photo closes the screen too.
        PhotoDetailScreen.start(ScreenUtil.getTopScreen(), "1001", photo, true); // e.g. from a notification
        TestSupport.idle(200);
        waitFor(() -> !(ScreenUtil.getTopScreen() instanceof PhotoDetailScreen));
    }

    /** the device loses or gets back its network (the system's broadcast) */
    private static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) MblUtils.getCurrentContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sent before and after the change, so receivers get the old state and then the new one in
        // turn.
        MblUtils.getCurrentContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // sticky: the state before
        TestSupport.idle(100);
        // A null active network means offline.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        MblUtils.getCurrentContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle(200);
    }

    @Test
    public void aCommentFailsWhileTheChatIsDownAndTheReconnectReloadsTheComments() {
        String photo = mWorld.postPhoto("u-hanako", "Hanako.P", "1001", "Red gate", "2");
        open(photo);
        // Joined before the drop, so the reconnect has a room to come back to.
        waitFor(() -> KONNECTEngine.getInstance().isJoined(photo));
        network(false);
        waitFor(() -> !KONNECTEngine.getInstance().isOnline());
        choose(R.id.comment_button, 0);
        // The comment fails with an error and nothing reaches the server.
        assertTrue(texts().contains(MblUtils.getCurrentContext().getString(R.string.connect_server_error_try_again)));
        assertTrue(mWorld.messageBodies(photo).isEmpty());

        // Written while this device is offline, it can reach the list only through the reload on
        // reconnect.
        mWorld.comment("u-jiro", photo, "Written meanwhile");
        network(true);
        waitFor(() -> comments().contains("Written meanwhile"));
    }

    @Test
    public void aCommentWrittenWhileInTheBackgroundShowsInTheOpenPhotoOnReturn() {
        String photo = mWorld.postPhoto("u-hanako", "Hanako.P", "1001", "Red gate", "2");
        mWorld.comment("u-hanako", photo, "Before");
        open(photo);
        waitFor(() -> comments().contains("Before"));
        // Pausing the activity takes the chat offline.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(TestSupport.current()); // home
        waitFor(() -> !KONNECTEngine.getInstance().isOnline());
        mWorld.comment("u-jiro", photo, "Written while away");
        // Resuming reconnects; the count and list both come from the reload.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(TestSupport.current());
        waitFor(() -> text(R.id.comment_count_text).equals("2"));
        waitFor(() -> comments().equals(Arrays.asList("Written while away", "Before")));
    }
}
