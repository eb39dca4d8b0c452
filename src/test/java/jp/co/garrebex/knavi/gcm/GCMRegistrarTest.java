package jp.co.garrebex.knavi.gcm;

import static jp.co.garrebex.knavi.TestSupport.*;
import static org.junit.Assert.*;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;
import com.datdo.mobilib.util.MblUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.Event;
import knavi.standin.World;

/**
 * Checks that the GCM registration id is stored, reused and sent to the chat server.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMRegistrarTest {

    private World world;

    @Before
    public void setUp() {
        world = start();
    }

    private static String storedId() {
        // Null when no id is stored, as after unregister().
        return MblUtils.getPrefs().getString("gcm.registration_id", null);
    }

    @Test
    public void atStartTheGcmIdReachesTheChatServer() {
        registerUser("gcm1");
        waitFor(() -> storedId() != null);
        String userId = SpotServerApi.getInstance().getUserId();
        // The token reaches the chat server some time after the id is stored, so this waits rather
        // than asserts.
        waitFor(() -> world.chatPushTokens(userId).contains(storedId()));
    }

    @Test
    public void theStoredIdIsReusedUntilUnregisteredThenANewOneIsRegistered() {
        registerUser("gcm2");
        waitFor(() -> storedId() != null);
        String first = storedId();
        List<Object[]> events = new ArrayList<>();
        MblEventListener listener = (sender, name, args) -> events.add(new Object[] { name, args[0] });
        MblEventCenter.addListener(listener, new String[] { Event.GCM_REGISTERED, Event.GCM_REGISTER_SUCCESS });

        // With an id already stored, register() announces GCM_REGISTERED with that same id and
        // makes no new registration.
        GCMRegistrar.register();
        idle(100);
        assertArrayEquals(new Object[] { Event.GCM_REGISTERED, first }, events.get(0));

        GCMRegistrar.unregister();
        waitFor(() -> storedId() == null);
        // With the id cleared, a real registration runs and announces GCM_REGISTER_SUCCESS with
        // the new id, which is then stored.
        GCMRegistrar.register();
        waitFor(() -> events.size() == 2);
        assertEquals(Event.GCM_REGISTER_SUCCESS, events.get(1)[0]);
        assertEquals(events.get(1)[1], storedId());
        String userId = SpotServerApi.getInstance().getUserId();
        waitFor(() -> world.chatPushTokens(userId).contains(storedId()));
    }
}
