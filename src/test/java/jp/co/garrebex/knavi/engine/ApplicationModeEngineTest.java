package jp.co.garrebex.knavi.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblStrongEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.util.Event;

@RunWith(RobolectricTestRunner.class)
public class ApplicationModeEngineTest {

    private final List<String> mModeEvents = new ArrayList<>();
    private final MblStrongEventListener mListener = new MblStrongEventListener() {
        @Override
        public void onEvent(Object sender, String name, Object... args) {
            mModeEvents.add(name);
        }
    };

    @Before
    public void setUp() {
        // Only the three mode events are counted.
        MblEventCenter.addListener(mListener, Event.APP_MODE_TRIAL_OVER, Event.APP_MODE_SERVICE_OVER,
                Event.APP_MODE_MAINTENANCE);
    }

    @After
    public void tearDown() {
        // Stop counting, so events posted by later tests do not reach this list.
        mListener.terminate();
    }

    /**
     * A synced profile with only the giveaway status set. Here 0 means the giveaway is running and
     * 1 that it is over.
     */
    private static User me(int giveawayStatus) {
        User me = new User();
        me.setGiveawayStatus(giveawayStatus);
        return me;
    }

    @Test
    public void trialIsOverWhileMySyncedRowSaysTheGiveawayIsOver() {
        ApplicationModeEngine engine = ApplicationModeEngine.getInstance();
        MblEventCenter.postEvent(null, Event.SYNCHRONIZED_MY_PROFILE, me(0));
        assertFalse(engine.isTrialOver());

        MblEventCenter.postEvent(null, Event.SYNCHRONIZED_MY_PROFILE, me(1));
        assertTrue(engine.isTrialOver());
        // The same status again adds no event: only the change to over is announced.
        MblEventCenter.postEvent(null, Event.SYNCHRONIZED_MY_PROFILE, me(1));
        assertEquals(1, mModeEvents.size());
        assertEquals(Event.APP_MODE_TRIAL_OVER, mModeEvents.get(0));

        // Going back to 0 clears trial-over.
        MblEventCenter.postEvent(null, Event.SYNCHRONIZED_MY_PROFILE, me(0));
        assertFalse(engine.isTrialOver());
    }
}
