package jp.co.garrebex.knavi.screen.notification;

import static jp.co.garrebex.knavi.TestSupport.*;
import static jp.co.garrebex.knavi.engine.SCPFEngineTest.push;
import static jp.co.garrebex.knavi.engine.SCPFEngineTest.registered;
import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.model.PublicNotification;

@RunWith(RobolectricTestRunner.class)
public class PublicNotificationTabTest {

    @Before
    public void setUp() {
        start();
    }

    private static String label(int tabButton) {
        return ((TextView) view(tabButton)).getText().toString();
    }

    @Test
    public void noticesTabCountsUnreadNoticesAndMarksThemReadOnLeaving() {
        // Both helpers come from SCPFEngineTest. The two pushes leave two unread notices.
        registered();
        push("message", "Lantern festival tonight");
        push("message", "Stamp rally extended");

        click(R.id.notify_button);
        // Unread notices make the screen open on the notices tab instead of the history.
        waitFor(() -> texts().contains("Stamp rally extended")); // unread notices: opened on the notices tab
        assertTrue(view(R.id.public_tab_button).isSelected());
        assertEquals("お知らせ (2)", label(R.id.public_tab_button));
        assertTrue(texts().contains("Lantern festival tonight"));

        click(R.id.private_tab_button);
        // Leaving the tab marks the notices read, so the label loses its count.
        waitFor(() -> label(R.id.public_tab_button).equals("お知らせ"));
        assertEquals(0, PublicNotification.getUnreadCount());
    }
}
