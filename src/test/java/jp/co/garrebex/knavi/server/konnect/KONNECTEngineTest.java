package jp.co.garrebex.knavi.server.konnect;

import static jp.co.garrebex.knavi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import com.datdo.mobilib.event.MblCommonEvents;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblStrongEventListener;
import com.datdo.mobilib.util.MblUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.model.PrivateNotification;
import jp.co.garrebex.knavi.model.PrivateNotification.Type;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.Event;
import knavi.standin.World;

@RunWith(RobolectricTestRunner.class)
public class KONNECTEngineTest {

    private World mWorld;

    @Before
    public void setUp() {
        mWorld = TestSupport.startOnline("photos");
    }

    /**
     * The listener must be added before the action it watches. It records the first argument, or
     * the event name when there is none, and is never removed.
     */
    private static List<Object> events(String name) {
        List<Object> got = new ArrayList<>();
        MblEventCenter.addListener(new MblStrongEventListener() {
            @Override
            public void onEvent(Object sender, String event, Object... args) {
                got.add(args.length > 0 ? args[0] : event);
            }
        }, name);
        return got;
    }

    @Test
    public void notifyRoomMessagesBecomePrivateNotificationsLiveAndAfterAReconnect() {
        String photo = mWorld.postPhoto(SpotServerApi.getInstance().getUserId(), null, "1001", "Mine", "1");
        List<Object> delivered = events(Event.NOTIFICATION_DELIVERED);
        mWorld.comment("u-hanako", photo, "Wow");
        waitFor(() -> delivered.size() == 1);
        PrivateNotification live = (PrivateNotification) delivered.get(0);
        assertEquals(Arrays.asList(Type.MY_PHOTO_COMMENTED, photo, "Wow"),
                Arrays.asList(live.getType(), live.getTargetId(), live.getData()));
        // The first 8 hex digits of the id are seconds: "5a000000…" gives 0x5a000000 = 1509949440
        // s, so a time of 1509949440000 ms.
        assertEquals(Long.parseLong(live.getId().substring(0, 8), 16) * 1000, live.getTime()); // time of the id

        MblEventCenter.postEvent(null, MblCommonEvents.GO_TO_BACKGROUND);
        // The engine must be offline first, so the like and the comment below are missed live.
        waitFor(() -> !KONNECTEngine.getInstance().isOnline());
        mWorld.like("u-jiro", photo);
        mWorld.comment("u-jiro", photo, "Great");
        // The listener is added before the foreground event, so CHAT_ONLINE cannot be missed.
        List<Object> online = events(Event.CHAT_ONLINE);
        MblEventCenter.postEvent(null, MblCommonEvents.GO_TO_FOREGROUND);
        waitFor(() -> online.size() == 1);
        assertEquals(1, delivered.size()); // the missed ones come with the login, not as deliveries
        List<Type> types = new ArrayList<>();
        for (PrivateNotification n : PrivateNotification.getAll()) {
            types.add(n.getType());
        }
        // The order of getAll is not relied on; sorting uses the enum's declaration order.
        Collections.sort(types);
        assertEquals(Arrays.asList(Type.MY_PHOTO_COMMENTED, Type.MY_PHOTO_COMMENTED, Type.MY_PHOTO_LIKED), types);
        // The live notification counts as unread too, so all three are unread.
        assertEquals(3, PrivateNotification.getUnreadCount());
    }
}
