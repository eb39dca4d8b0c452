package jp.co.garrebex.knavi.server.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.datdo.mobilib.event.MblCommonEvents;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.model.User;
import knavi.standin.World;

@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {

    private World mWorld;

    @Before
    public void setUp() {
        mWorld = TestSupport.start();
        TestSupport.registerUser("sync" + System.nanoTime() % 100000);
    }

    @Test
    public void loginSyncsTheSpotsWithTheirBeaconsAndMyProfile() {
        // Waits until every spot of the world has been stored locally, not just the first ones.
        TestSupport.waitFor(() -> User.getMe() != null && Spot.getAll().size() == mWorld.spotIds().size());
        assertTrue(User.getMe().getNickname().startsWith("sync"));
        Spot kiyomizu = Spot.get("1001");
        assertEquals("Kiyomizu-dera", kiyomizu.getName());
        assertEquals(1, kiyomizu.getIBeacons().size());
        assertEquals(1, kiyomizu.getIBeacons().get(0).getMinorID());
    }

    @Test
    public void nextSyncFetchesOnlyChangedSpotsAndHidesDeletedOnes() throws Exception {
        TestSupport.waitFor(() -> Spot.getAll().size() == mWorld.spotIds().size());
        // a local mark on an unchanged spot: a full download would overwrite it
        Spot unchanged = Spot.get("1001");
        unchanged.setName("mark");
        Spot.upsert(Collections.singletonList(unchanged));
        String yasaka = mWorld.editSpot("1002", "Yasaka", false);
        // Spot 1003 is flagged on the server, and after the sync it is hidden locally.
        mWorld.editSpot("1003", null, true);
        try {
            Thread.sleep(3000); // syncs closer than 3 s are skipped
            MblEventCenter.postEvent(null, MblCommonEvents.GO_TO_FOREGROUND);
            // Spot.get returns null for a hidden spot, while get(id, false) below still finds its
            // row, marked deleted.
            TestSupport.waitFor(() -> Spot.get("1003") == null);
            assertEquals("Yasaka", Spot.get("1002").getName());
            assertEquals("mark", Spot.get("1001").getName());
            assertEquals(mWorld.spotIds().size() - 1, Spot.getAll().size());
            assertTrue(Spot.get("1003", false).isDeleted());
            // Search no longer finds the hidden spot.
            assertTrue(Spot.search("Nishiki").isEmpty());
            // The stored sync point equals the deleted spot's update time, which is the newest
            // change.
            assertEquals(Spot.get("1003", false).getLastUpdate(),
                    MblUtils.getPrefs().getLong("SyncEngine.last_update", 0));
        } finally { // the servers live on for the next tests
            // The servers keep their state between tests, so both spots are put back.
            mWorld.editSpot("1002", yasaka, false);
            mWorld.editSpot("1003", null, false);
        }
    }
}
