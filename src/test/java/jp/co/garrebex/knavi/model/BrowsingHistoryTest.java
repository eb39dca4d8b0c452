package jp.co.garrebex.knavi.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.co.garrebex.knavi.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BrowsingHistoryTest {

    @Test
    public void aFreshInstallKeepsTheScreensTheUserBrowsed() {
        TestSupport.start();
        TestSupport.registerUser("browser" + System.nanoTime() % 100000);
        BrowsingHistory.upsert(new BrowsingHistory("home"));

        List<BrowsingHistory> history = BrowsingHistory.get(10);
        assertEquals(1, history.size());
        assertEquals("home", history.get(0).getScreenName());
        assertEquals(User.getMe().getId(), history.get(0).getUserId());
    }
}
