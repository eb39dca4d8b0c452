package jp.co.garrebex.knavi.activity;

import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.TestSupport.current;
import static jp.co.garrebex.knavi.TestSupport.view;
import static jp.co.garrebex.knavi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.datdo.mobilib.util.MblUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class WalkthroughActivityTest {

    @Before
    public void setUp() {
        TestSupport.start();
    }

    /**
     * The index of the page shown, 0 for the first of the seven.
     */
    private static int page() {
        return ((ViewPager) view(R.id.view_pager)).getCurrentItem();
    }

    @Test
    public void theFirstMainScreenShowsTheSevenPagesOnce() {
        TestSupport.registerUser("walk");
        waitFor(() -> current() instanceof WalkthroughActivity);
        // The first page has nothing to its left.
        assertEquals(View.INVISIBLE, current().findViewById(R.id.left_button).getVisibility());
        // Six taps from page 0 reach page 6, the seventh and last.
        for (int i = 1; i < 7; i++) {
            click(R.id.right_button);
        }
        assertEquals(6, page());
        current().onBackPressed(); // back does nothing
        click(R.id.left_button);
        assertEquals(5, page());
        click(R.id.right_button);
        click(R.id.right_button); // the last page's button closes
        assertTrue(current() instanceof CarrierActivity);

        MblUtils.closeApp(LauncherActivity.class);
        TestSupport.idle(2000);
        TestSupport.launch(LauncherActivity.class, new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        waitFor(() -> current() instanceof CarrierActivity);
        // Idle long enough that a walkthrough opened late would be on top by now.
        TestSupport.idle(2000);
        assertTrue("shown once only", current() instanceof CarrierActivity);
    }
}
