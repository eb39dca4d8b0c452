package jp.co.garrebex.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.datdo.mobilib.base.MblBaseFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A bare android Application is used, so no app start-up code runs before the dialogs are built on
 * the activity's decor view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogEngineTest {

    private ViewGroup mDecor;
    private DialogEngine mEngine;
    private final List<String> mEvents = new ArrayList<String>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the decor view exists
        // when the engine gets it.
        MblBaseFragmentActivity activity = Robolectric.buildActivity(MblBaseFragmentActivity.class).setup().get();
        mDecor = activity.getDecorView();
        mEngine = new DialogEngine(mDecor);
    }

    /**
     * Everything due within 1 s of the main looper's clock runs here. Each assert after settle()
     * relies on the fades and posted callbacks having finished within that second.
     */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The view shown in the dialog, or null when no dialog is up. */
    private View shown() {
        ViewGroup content = (ViewGroup) mDecor.findViewById(R.id.content);
        // Only child 0 counts as shown. A queued dialog is not on screen until the one before it
        // goes.
        return content == null || content.getChildCount() == 0 ? null : content.getChildAt(0);
    }

    private String message() {
        return ((TextView) shown().findViewById(R.id.message_text)).getText().toString();
    }

    /**
     * The callbacks append to mEvents, so the asserts check both which callbacks ran and in what
     * order.
     */
    private Runnable record(final String s) {
        return new Runnable() {
            @Override
            public void run() {
                mEvents.add(s);
            }
        };
    }

    @Test
    public void progressHidesAndAlertsOutrankProgressAndQueue() {
        mEngine.showProgress("loading");
        settle();
        assertEquals("loading", ((TextView) shown().findViewById(R.id.text)).getText().toString());
        mEngine.hideProgress();
        settle();
        assertNull(shown());

        mEngine.showProgress("loading");
        settle();
        mEngine.showAlert("first", record("first"));
        settle();
        mEngine.showAlert("second", record("second"));
        settle();
        assertEquals("first", message());        // critical alert replaced the progress, second one waits
        mEngine.hideProgress();
        settle();
        assertEquals("first", message());        // hiding the replaced progress leaves the alert

        // OK on the first alert runs its callback, and only then is the queued second alert shown.
        shown().findViewById(R.id.positive_button).performClick();
        settle();
        assertEquals(Arrays.asList("first"), mEvents);
        assertEquals("second", message());
        shown().findViewById(R.id.positive_button).performClick();
        settle();
        assertEquals(Arrays.asList("first", "second"), mEvents);
        assertNull(shown());
    }

    @Test
    public void backPressDismissesSelectButNotPopup() {
        // With no dialog up, back is not consumed and stays with the activity.
        assertFalse(mEngine.onBackPressed());

        mEngine.showSelect("title", Arrays.asList("a", "b"), true, false, null, null);
        assertTrue(mEngine.onBackPressed());     // pressed while it still fades in
        settle();
        assertNull(shown());

        mEngine.showSelect("title", Arrays.asList("a", "b"), true, false, null, null);
        settle();
        assertTrue(mEngine.onBackPressed());
        settle();
        assertNull(shown());

        mEngine.showAlert("stay", null);
        settle();
        // An alert ignores back but still reports it as consumed, so the activity does not handle
        // it underneath.
        assertTrue(mEngine.onBackPressed());
        settle();
        assertEquals("stay", message());
    }

    @Test
    public void mandatorySelectAndRequiredTextBlockTheDecision() {
        // Starts at -2 so that any call of onSelectOne shows up, even one with -1.
        final int[] selected = { -2 };
        // Single choice, mandatory, nothing chosen at first.
        mEngine.showSelect("pick", Arrays.asList("a", "b", "c"), true, true, null, new DialogEngine.SelectCallback() {
            @Override
            public void onSelectOne(int position) {
                selected[0] = position;
            }
        });
        settle();
        shown().findViewById(R.id.decide_button).performClick();
        settle();
        assertEquals(-2, selected[0]);           // nothing chosen: the select stays
        ListView list = (ListView) shown().findViewById(R.id.list);
        // The item view comes fresh from the adapter. A click on it still changes the select's
        // choice.
        list.getAdapter().getView(1, null, list).performClick();
        list.getAdapter().getView(1, null, list).performClick(); // mandatory: a second tap keeps the choice
        shown().findViewById(R.id.decide_button).performClick();
        settle();
        assertEquals(1, selected[0]);
        assertNull(shown());

        DialogEngine.PopupEditOptions options = new DialogEngine.PopupEditOptions();
        options.mRequired = true;
        mEngine.showPopup("name?", options, "OK", "Cancel", new DialogEngine.ShowPopupCallback() {
            @Override
            public void onOKWithText(String text) {
                mEvents.add(text);
            }
        });
        settle();
        shown().findViewById(R.id.positive_button).performClick();
        settle();
        assertEquals("name?", message());        // empty text: OK does nothing
        ((EditText) shown().findViewById(R.id.edit)).setText("  Taro ");
        shown().findViewById(R.id.positive_button).performClick();
        settle();
        // The text is trimmed: "  Taro " reaches the callback as "Taro".
        assertEquals(Arrays.asList("Taro"), mEvents);
        assertNull(shown());
    }
    @Test
    public void toastDismissesItselfAndWaitsBrieflyBehindAnAlert() throws InterruptedException {
        mEngine.showAlert("alert", null);
        settle();
        mEngine.showToast("saved", record("toast gone"));
        // This toast queues behind the alert and then behind the first toast. By the time the
        // first toast has gone after the 3.1 s sleep, it has waited over 3 s.
        mEngine.showToast("too late", record("late gone"));
        settle();
        shown().findViewById(R.id.positive_button).performClick(); // the first toast waited less than 3 s: shown
        settle();
        assertEquals("saved", ((TextView) shown().findViewById(R.id.text)).getText().toString());
        Thread.sleep(3100);                                         // the pending limit counts wall-clock time
        settle();
        settle();                                                   // 2 s: the toast goes by itself
        assertEquals(Arrays.asList("toast gone"), mEvents);
        assertNull(shown());                                        // the second one waited too long: dropped
    }

    @Test
    public void mandatoryMultipleSelectKeepsTheLastChoice() {
        final List<Integer> selected = new ArrayList<Integer>();
        // Multiple choice, mandatory, with item 0 chosen at first.
        mEngine.showSelect("areas", Arrays.asList("a", "b", "c"), false, true, Arrays.asList(0), new DialogEngine.SelectCallback() {
            @Override
            public void onSelectMany(List<Integer> positions) {
                selected.addAll(positions);
            }
        });
        settle();
        ListView list = (ListView) shown().findViewById(R.id.list);
        list.getAdapter().getView(2, null, list).performClick();  // add c
        list.getAdapter().getView(0, null, list).performClick();  // drop a
        list.getAdapter().getView(2, null, list).performClick();  // c is the last one: it stays
        // The checkbox of a fresh item view reflects the adapter's current choice.
        assertTrue(list.getAdapter().getView(2, null, list).findViewById(R.id.checkbox).isSelected());
        shown().findViewById(R.id.decide_button).performClick();
        settle();
        assertEquals(Arrays.asList(2), selected);
        assertNull(shown());
    }
}
