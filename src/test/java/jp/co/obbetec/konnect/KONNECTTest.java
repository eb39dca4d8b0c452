package jp.co.obbetec.konnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import knavi.standin.StandIn;
import knavi.standin.World;

/**
 * The KONNECT SDK's public calls, made as a caller (the app's KONNECTEngine) makes them, against the stand-in
 * chat server (chat-host.example); other users are other devices: the SDK's own client or the stand-in's world.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)  // the SDK on its own, without knavi's start-up
public class KONNECTTest {
    private static final String HOST = "chat-host.example";
    private static final String WS = "wss://" + HOST + "/ku-proxy-ws/cms/chat";

    private World world;
    private String[] me;
    private KONNECT k;
    /**
     * Read by init() into ignoreSystemMsgUserRead, so a test must set it before login().
     */
    private boolean ignoreReads = true;
    /** callback calls: {method, args...}, in order */
    private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
    /** listener calls: "method" and its leading String arguments */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        world = StandIn.start();
        me = world.newAccount();
    }

    @After
    public void tearDown() {
        // Null when the test failed before init().
        if (k != null) {
            k.disconnect();
        }
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void sentMessagesOfEachKindAreReadBack() throws Exception {
        login();
        String photo = world.postPhoto(world.newAccount()[0], "Hanako", world.spotIds().get(0), "", "1");
        // A public room must be subscribed before sending to it; once it is unsubscribed, sends
        // fail.
        k.subscribePublicRoom(photo, cb(KONNECT.Callback.class));
        next("onSuccess");

        k.sendTextMsg("nice", photo, null, "Taro", null, cb(KONNECT.SendCallback.class));
        // A record is {method, args...}, so [1] is the first argument, here the message id.
        String textId = (String) next("onSuccess")[1];
        k.sendStampMsg("s01", "(smile)", photo, null, "Taro", null, cb(KONNECT.SendCallback.class));
        next("onSuccess");
        k.sendUrlMsg("https://x.example/", "see", photo, new String[] { "u9" }, "Taro", "e", cb(KONNECT.SendCallback.class));
        next("onSuccess");
        k.sendImageMsg("img1", "th1", "pic", photo, null, "Taro", null, cb(KONNECT.SendImageCallback.class));
        next("onSuccess");

        // The world keeps bodies in send order, while getLatestMsgs returns them newest first.
        assertEquals(Arrays.asList("nice", "(smile)", "see", "pic"), world.messageBodies(photo));
        k.getLatestMsgs(photo, 10, null, cb(KONNECT.GetLatestMsgsCallback.class));
        List<?> msgs = (List<?>) next("onSuccess")[1];
        assertEquals(4, msgs.size());                                   // newest first
        ImageMsg image = (ImageMsg) msgs.get(0);
        assertEquals("img1/th1", image.getImageId() + "/" + image.getThumbnailId());
        UrlMsg url = (UrlMsg) msgs.get(1);
        assertEquals("https://x.example/ see e", url.getUrl() + " " + url.getText() + " " + url.getExtra());
        assertEquals("s01", ((StampMsg) msgs.get(2)).getCode());
        TextMsg text = (TextMsg) msgs.get(3);
        assertEquals(textId, text.getId());
        assertEquals(me[0], text.getSenderId());
        assertEquals("pic", ((UserMsg) k.getLatestMsg(photo)).getText()); // the local store holds them too
    }

    @Test
    public void roomsAreCreatedJoinedDescribedAndLeft() throws Exception {
        login();
        String other = world.newAccount()[0];
        String third = world.newAccount()[0];
        k.create11PrivateRoom("w", other, null, cb(KONNECT.Create11PrivateRoomCallback.class));
        String oneToOne = (String) next("onSuccess")[1];
        assertTrue(k.getRoom(oneToOne).isOneToOne());
        // The member list leaves me out.
        assertEquals(Arrays.asList(other), k.getRoomMembers(oneToOne));

        k.createGroupPrivateRoom("w", Arrays.asList(other, "nobody"), new RoomInfo("trip", null, null, "kyoto", null, null, null, 0),
                cb(KONNECT.CreateGroupPrivateRoomCallback.class));
        // [1] is the room id and [2] the members the server accepted.
        Object[] created = next("onSuccess");
        String group = (String) created[1];
        assertEquals(Arrays.asList(other), created[2]);                // unknown users are left out
        k.invite(group, new String[] { third }, cb(KONNECT.InviteCallback.class));
        assertArrayEquals(new String[] { third }, (String[]) next("onSuccess")[1]);
        assertEquals(new HashSet<>(Arrays.asList(other, third)), new HashSet<>(k.getRoomMembers(group)));

        k.setRoomInfo(group, new RoomInfo("trip 2", null, null, null, null, null, null, 0), cb(KONNECT.SetRoomInfoCallback.class));
        next("onSuccess");
        k.getRoomsInfo(new String[] { group }, cb(KONNECT.GetRoomsInfoCallback.class));
        RoomInfo info = ((RoomInfo[]) next("onSuccess")[1])[0];
        // "kyoto" survives from creation because the null fields of setRoomInfo leave the stored
        // values as they were.
        assertEquals("trip 2 kyoto", info.getName() + " " + info.getDesc());
        // The local room copy is updated too.
        assertEquals("trip 2", k.getRoom(group).getRoomInfo().getName());

        String photo = world.postPhoto(other, "Hanako", world.spotIds().get(0), "", "1");
        // A limit of 1 returns just one id.
        k.findPublicRooms("photo", null, null, null, 1, null, null, cb(KONNECT.FindPublicRoomsCallback.class));
        assertEquals(Arrays.asList(photo), next("onSuccess")[1]);       // the newest public room of that world

        k.leave(group);
        // Listener events carry their leading String arguments: the room and who left.
        waitEvent("onLeave " + group + " " + me[0]);
        // Once onLeave has come, the local room is gone.
        assertNull(k.getRoom(group));
        k.sendTextMsg("still here?", group, null, null, null, cb(KONNECT.SendCallback.class));
        assertEquals("onError", next()[0]);                            // the server no longer has me in it
    }

    @Test
    public void pushOptionsBlockListAndAccountConfigAreKept() throws Exception {
        login();
        String other = world.newAccount()[0];
        k.create11PrivateRoom("w", other, null, cb(KONNECT.Create11PrivateRoomCallback.class));
        String room = (String) next("onSuccess")[1];
        k.setPushOption(room, Room.PushOption.ONLY_TO_ME, cb(KONNECT.Callback.class));
        next("onSuccess");
        k.getPushOption(new String[] { room }, cb(KONNECT.GetPushOptionCallback.class));
        assertArrayEquals(new Room.PushOption[] { Room.PushOption.ONLY_TO_ME }, (Room.PushOption[]) next("onSuccess")[1]);

        k.blockUser(other, cb(KONNECT.Callback.class));
        next("onSuccess");
        assertTrue(k.isBlocked(other));
        assertEquals(Arrays.asList(other), k.getBlockees());

        AccountConfig config = new AccountConfig();
        config.setPushBadge(false);
        config.setPushPauseSec(60);
        k.setAccountConfig(config, cb(KONNECT.Callback.class));
        next("onSuccess");
        k.getAccountConfig(cb(KONNECT.GetAccountConfigCallback.class));
        AccountConfig got = (AccountConfig) next("onSuccess")[1];
        // pushMessageBody was never set and comes back true.
        assertEquals("false 60 true", got.isPushBadge() + " " + got.getPushPauseSec() + " " + got.isPushMessageBody());

        // Takes no callback, so the next call is the way to know it has been handled.
        k.registerPushToken("gcm-token-1");
        k.getOtherUserInfo(new String[] { other }, cb(KONNECT.OtherUserInfoCallback.class)); // answered after the token
        OtherUserInfo info = ((OtherUserInfo[]) next("onSuccess")[1])[0];
        assertTrue(info.exists());
        // The other account exists but has never logged in.
        assertFalse(info.isEverLoggedIn());
        assertEquals(Arrays.asList("gcm-token-1"), world.chatPushTokens(me[0]));

        k.disablePush(cb(KONNECT.Callback.class));
        next("onSuccess");
        k.unblockUser(other, cb(KONNECT.Callback.class));
        next("onSuccess");
        reconnect();                                                    // the login's block list replaces the local one
        assertFalse(k.isBlocked(other));
    }

    @Test
    public void modifiedReadAndDeletedMessagesReachTheSender() throws Exception {
        ignoreReads = false;                                            // the caller wants the read system messages
        login();
        String[] other = world.newAccount();
        // The other member logs in on a second client of their own.
        KONNECTClient device = device(other);
        k.createGroupPrivateRoom("w", Arrays.asList(other[0]), null, cb(KONNECT.CreateGroupPrivateRoomCallback.class));
        String room = (String) next("onSuccess")[1];
        k.sendTextMsg("helo", room, null, null, null, cb(KONNECT.SendCallback.class));
        String msgId = (String) next("onSuccess")[1];

        k.modifyTextMsg(msgId, "hello", null, null, cb(KONNECT.ModifyMsgCallback.class));
        next("onSuccess");
        // The local store is read only after the listener reports the change.
        waitEvent("onMsgModified");
        assertEquals("hello", ((UserMsg) k.getMsg(room, msgId)).getText());

        device.read(room, new String[] { msgId }, kc());
        // "deviceOK" is kc()'s answer to the read.
        next("deviceOK");
        waitEvent("onRoomReadUpdateIdChanged " + room);
        // waitEvent matches by name with any arguments.
        waitEvent("onMsgRead");
        assertEquals(1, k.getMessageReadCount(msgId));
        k.getMsgsReadMembersData(room, Arrays.asList(msgId), cb(KONNECT.RetrieveMsgsReadMembersDataCallback.class));
        // Keyed by message id; each reader is a Pair of user id and read time.
        List<?> readers = (List<?>) ((Map<?, ?>) next("onSuccess")[1]).get(msgId);
        assertEquals(1, readers.size());
        assertEquals(other[0], ((Pair<?, ?>) readers.get(0)).first);
        assertTrue(((Pair<?, ?>) readers.get(0)).second instanceof Date);

        k.deleteMsg(room, msgId, cb(KONNECT.Callback.class));
        next("onSuccess");
        waitEvent("onMsgDeleted");
        k.getLatestMsgs(room, 10, null, cb(KONNECT.GetLatestMsgsCallback.class));
        assertEquals(0, ((List<?>) next("onSuccess")[1]).size());
        // Deleted on the server as well, not just locally.
        assertEquals(Collections.emptyList(), world.messageBodies(room));
        device.disconnect();
    }

    @Test
    public void messagesSentWhileOfflineStayPendingAndAreSentAfterReconnect() throws Exception {
        login();
        String other = world.newAccount()[0];
        k.createGroupPrivateRoom("w", Arrays.asList(other), null, cb(KONNECT.CreateGroupPrivateRoomCallback.class));
        String room = (String) next("onSuccess")[1];
        // The returned id is the message the queued read must cover later.
        String theirs = world.comment(other, room, "are you there?");
        // Waited for so the message is in the local store before going offline.
        waitEvent("onMsg");
        String photo = world.postPhoto(world.newAccount()[0], "Hanako", world.spotIds().get(0), "", "1");
        k.subscribePublicRoom(photo, cb(KONNECT.Callback.class));
        next("onSuccess");

        // An explicit disconnect goes offline without retrying, so nothing reconnects until
        // connect().
        k.disconnect();
        waitEvent("onClose");
        k.sendTextMsg("while away", room, null, null, null, cb(KONNECT.SendCallback.class));
        // The error reports the pending message's local id.
        long pendingId = (Long) next("onError")[1];
        assertEquals("while away", k.getPendingMsgs(room).get(0).getText());
        k.leave(photo);                                                 // unsubscribe queued for the next login
        k.read(room, cb(KONNECT.Callback.class));
        next("onError");                                                // the read is queued too

        // Cleared so waitEvent sees this login's onLoginSuccess, not the first one.
        events.clear();
        k.connect();
        waitEvent("onLoginSuccess");
        k.sendPendingMsg(pendingId, null, cb(KONNECT.SendPendingMsgCallback.class));
        next("onSuccess");
        assertTrue(k.getPendingMsgs(room).isEmpty());
        // Stored on the server in time order: theirs, then mine after the reconnect.
        assertEquals(Arrays.asList("are you there?", "while away"), world.messageBodies(room));
        // A pending message is gone once sent, so a second send finds nothing.
        k.sendPendingMsg(pendingId, null, cb(KONNECT.SendPendingMsgCallback.class));
        next("onErrorDueToPendingMsgNotFound");
        k.getMsgsReadMembersData(room, Arrays.asList(theirs), cb(KONNECT.RetrieveMsgsReadMembersDataCallback.class));
        List<?> readers = (List<?>) ((Map<?, ?>) next("onSuccess")[1]).get(theirs);
        assertEquals(me[0], ((Pair<?, ?>) readers.get(0)).first);      // the login sent the queued read
        k.sendTextMsg("hi", photo, null, null, null, cb(KONNECT.SendCallback.class));
        next("onError");                                                // the login unsubscribed the photo room
    }

    @Test
    public void uploadedFilesDownloadAndImageMessagesCarryTheirIds() throws Exception {
        login();
        // Not a real JPEG; only the byte round trip is checked.
        byte[] jpeg = "JPEG bytes".getBytes("UTF-8");
        k.upload(new ByteArrayInputStream(jpeg), "", "a.jpg", cb(KONNECT.UploadCallback.class));
        String id = (String) next("onSuccess")[1];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        k.download(id, out, cb(KONNECT.DownloadCallback.class));
        next("onSuccess");
        assertArrayEquals(jpeg, out.toByteArray());

        String photo = world.postPhoto(world.newAccount()[0], "Hanako", world.spotIds().get(0), "", "1");
        k.subscribePublicRoom(photo, cb(KONNECT.Callback.class));
        next("onSuccess");
        // Both streams are uploaded first. onUploadSuccess brings the image and thumbnail ids,
        // then onSuccess reports the message.
        k.sendImageMsg(new ByteArrayInputStream(jpeg), new ByteArrayInputStream(new byte[] { 1 }), "photo", photo, null, null, null,
                cb(KONNECT.SendImageCallback.class));
        Object[] uploaded = next("onUploadSuccess");
        next("onSuccess");
        ImageMsg msg = (ImageMsg) k.getLatestMsg(photo);
        assertEquals(uploaded[1] + " " + uploaded[2], msg.getImageId() + " " + msg.getThumbnailId());
        out.reset();
        k.download(msg.getThumbnailId(), out, cb(KONNECT.DownloadCallback.class));
        next("onSuccess");
        assertArrayEquals(new byte[] { 1 }, out.toByteArray());
        k.modifyImageMsg(msg.getId(), new ByteArrayInputStream(jpeg), new ByteArrayInputStream(jpeg), "photo 2", null, null,
                cb(KONNECT.ModifyImageCallback.class));
        // Modifying uploads again, and the new image id replaces the old one.
        uploaded = next("onUploadSuccess");
        next("onSuccess");
        waitEvent("onMsgModified");
        ImageMsg modified = (ImageMsg) k.getMsg(photo, msg.getId());
        assertEquals(uploaded[1] + " photo 2", modified.getImageId() + " " + modified.getText());

        k.createGroupPrivateRoom("w", Arrays.asList(world.newAccount()[0]), null, cb(KONNECT.CreateGroupPrivateRoomCallback.class));
        String room = (String) next("onSuccess")[1];
        k.setRoomIcon(room, new ByteArrayInputStream(jpeg), cb(KONNECT.UploadCallback.class));
        next("onSuccess");
        out.reset();
        k.getRoomIcon(room, "icon-1", out, cb(KONNECT.DownloadCallback.class));
        next("onSuccess");
        assertArrayEquals(jpeg, out.toByteArray());
        k.deleteRoomIcon(room, cb(KONNECT.HttpCallback.class));
        next("onSuccess");
        // After deletion the icon can no longer be fetched.
        k.getRoomIcon(room, "icon-2", new ByteArrayOutputStream(), cb(KONNECT.DownloadCallback.class));
        next("onError");
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void reconnectsWithExponentialBackOffUntilForcedOffline() throws Exception {
        k = init("wss://" + HOST + ":1/ku-proxy-ws/cms/chat");         // nothing listens there
        k.setAccount(me[0], me[1]);
        k.connect();
        // The connect fails at once and closes.
        waitCount("onClose", 1);
        // idle() moves the main looper's clock, so the back-off costs no real time.
        idle(999);
        assertCount("onClose", 1);
        idle(1);                                                        // first retry after 1 s
        waitCount("onClose", 2);
        // Nothing happens up to 29,999 ms after the first retry; by 60,000 ms the next retry has
        // come.
        idle(29_999);
        assertCount("onClose", 2);                                      // then after 30..60 s
        idle(30_001);
        waitCount("onClose", 3);
        k.disconnect();
        // Thirty minutes of looper time.
        idle(1_800_000);
        assertCount("onClose", 3);                                      // forced offline: no more retries
    }

    @Test
    public void wrongPasswordStopsRetryingUntilTheAccountIsFixed() throws Exception {
        k = init(WS);
        k.setAccount(me[0], "wrong");
        k.connect();
        // A wrong password closes once and is not retried for the next two minutes.
        waitEvent("onWrongPassword");
        waitCount("onClose", 1);
        idle(120_000);
        assertCount("onClose", 1);
        // A corrected account and a new connect() log in again.
        k.setAccount(me[0], me[1]);
        k.connect();
        waitEvent("onLoginSuccess");
        assertEquals(me[0], k.getMe().getId());
    }

    @Test
    public void aSuspendedUserIsNotLoggedInAgain() throws Exception {
        // Suspended before the first login.
        world.suspend(me[0]);
        k = init(WS);
        k.setAccount(me[0], me[1]);
        k.connect();
        waitEvent("onSuspendedByAdmin");
        waitCount("onClose", 1);
        idle(120_000);
        // Over two minutes no new login is tried, so the suspension is reported only once.
        assertCount("onSuspendedByAdmin", 1);
    }

    @Test
    public void unreadCountsCountOthersMessagesUntilReadAndCleared() throws Exception {
        login();
        String other = world.newAccount()[0];
        k.createGroupPrivateRoom("w", Arrays.asList(other), null, cb(KONNECT.CreateGroupPrivateRoomCallback.class));
        String room = (String) next("onSuccess")[1];
        k.sendTextMsg("mine", room, null, null, null, cb(KONNECT.SendCallback.class));
        next("onSuccess");
        String theirs = world.comment(other, room, "theirs");
        world.comment(other, room, "again");
        // Exactly three: my own message and their two.
        waitCount("onMsg", 3);
        assertEquals(2, k.getRoomUnreadCount(room));                    // my own message does not count

        // read() tells the server, and clearUnreadCount() zeroes the local count.
        k.read(room, cb(KONNECT.Callback.class));
        next("onSuccess");
        k.clearUnreadCount(room, cb(KONNECT.Callback.class));
        next("onSuccess");
        assertEquals(0, k.getRoomUnreadCount(room));
        k.getMsgsReadMembersData(room, Arrays.asList(theirs), cb(KONNECT.RetrieveMsgsReadMembersDataCallback.class));
        List<?> readers = (List<?>) ((Map<?, ?>) next("onSuccess")[1]).get(theirs);
        assertEquals(me[0], ((Pair<?, ?>) readers.get(0)).first);      // the server got my read
        world.comment(other, room, "third");
        waitCount("onMsg", 4);
        reconnect();                                                    // the login's count of the server wins
        // Only "third" came after the read, so the count is 1.
        assertEquals(1, k.getRoom(room).getUnreadCount());
    }

    @Test
    public void ngWordsMarkThePendingMessageAndRefuseEditsAndRoomInfo() throws Exception {
        world.addNgWord("badword");
        login();
        k.createGroupPrivateRoom("w", Arrays.asList(world.newAccount()[0]), null, cb(KONNECT.CreateGroupPrivateRoomCallback.class));
        String room = (String) next("onSuccess")[1];
        k.sendTextMsg("a badword here", room, null, null, null, cb(KONNECT.SendCallback.class));
        // The refused message stays pending under this local id.
        long pendingId = (Long) next("onErrorDueToContainingNGWord")[1];
        assertNotNull(k.getPendingMsg(pendingId));                      // kept to be edited and sent again

        k.sendTextMsg("fine", room, null, null, null, cb(KONNECT.SendCallback.class));
        String msgId = (String) next("onSuccess")[1];
        k.modifyTextMsg(msgId, "now badword", null, null, cb(KONNECT.ModifyMsgCallback.class));
        next("onErrorDueToContainingNGWord");
        k.setRoomInfo(room, new RoomInfo("badword room", null, null, null, null, null, null, 0), cb(KONNECT.SetRoomInfoCallback.class));
        next("onErrorDueToContainingNGWord");
        // Neither the refused send nor the refused edit reached the server.
        assertEquals(Arrays.asList("fine"), world.messageBodies(room));
    }

    // ---------------------------------------------------------------- helpers

    private KONNECT init(String wsUrl) {
        KONNECT.AdvancedOptions op = new KONNECT.AdvancedOptions();   // as KONNECTEngine sets them
        op.disableFillingAllMsgGapsInRoom = false;
        op.ignoreSystemMsgUserRead = ignoreReads;
        op.forceCreateNewInstance = true;
        op.wsURL = wsUrl;
        op.uploadDataURL = "https://" + HOST + "/ku-proxy/cms/userapi/upload";
        op.downloadDataURL = "https://" + HOST + "/ku-proxy/cms/userapi/download";
        // HOST also names the upload and download URLs above.
        return KONNECT.initialize(RuntimeEnvironment.getApplication(), HOST, listener(), op);
    }

    private void login() throws Exception {
        k = init(WS);
        k.setAccount(me[0], me[1]);
        k.connect();
        waitEvent("onLoginSuccess");
    }

    private void reconnect() throws Exception {
        k.disconnect();
        waitEvent("onClose");
        // Cleared so waitEvent sees this login's onLoginSuccess, not an earlier one.
        events.clear();
        k.connect();
        waitEvent("onLoginSuccess");
    }

    /** another user's device: the SDK's own client, logged in */
    private KONNECTClient device(String[] account) throws Exception {
        AsyncListener listener = (AsyncListener) Proxy.newProxyInstance(AsyncListener.class.getClassLoader(),
                new Class<?>[] { AsyncListener.class }, (p, m, a) -> {
                    // Only onOpen is recorded; every other listener call is ignored.
                    if (m.getName().equals("onOpen")) {
                        calls.add(new Object[] { "deviceOpen" });
                    }
                    return null;
                });
        KONNECTClient c = new KONNECTClient(null, WS, listener, false, true);
        c.connect();
        // Login only after the socket is open.
        next("deviceOpen");
        c.login(null, account[0], account[1], "", new KcLoginCallback() {
            @Override
            public void onOK(String v, String t, boolean ce, boolean pe, String d, int l, List<String> b, List<PrivateRoom> r) {
                calls.add(new Object[] { "deviceOK" });
            }

            @Override
            public void onNG(int errorCode) {
                calls.add(new Object[] { "deviceNG", errorCode });
            }
        }, null, null, null, null, null);
        // Returns only once the device is logged in.
        next("deviceOK");
        return c;
    }

    private KcCallback kc() {
        return new KcCallback() {
            @Override
            public void onOK() {
                calls.add(new Object[] { "deviceOK" });
            }

            @Override
            public void onNG(int reason) {
                calls.add(new Object[] { "deviceNG", reason });
            }
        };
    }

    private KONNECT.Listener listener() {
        return (KONNECT.Listener) Proxy.newProxyInstance(KONNECT.Listener.class.getClassLoader(),
                new Class<?>[] { KONNECT.Listener.class }, (p, m, a) -> {
                    StringBuilder s = new StringBuilder(m.getName());
                    // Stops at the first non-String argument, e.g. "onLeave <room> <user>".
                    for (int i = 0; a != null && i < a.length && a[i] instanceof String; i++) {
                        s.append(' ').append(a[i]);
                    }
                    events.add(s.toString());
                    return null;
                });
    }

    /** a caller's callback of this type, recording its calls (progress ones left out) */
    @SuppressWarnings("unchecked")
    private <T> T cb(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            // equals, hashCode and toString are answered here, so the proxy can be compared,
            // hashed or printed without being recorded as a call.
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : type.getName();
            }
            // Progress calls are left out so next() returns the final result.
            if (!m.getName().contains("Progress")) {
                List<Object> call = new ArrayList<>(Collections.singletonList(m.getName()));
                // a is null for calls without arguments.
                call.addAll(a == null ? Collections.emptyList() : Arrays.asList(a));
                calls.add(call.toArray());
            }
            return null;
        });
    }

    /** the next callback call; the main looper runs meanwhile */
    private Object[] next() throws InterruptedException {
        // Up to 400 polls of 25 ms, about 10 s. The main looper runs between polls so callbacks
        // posted to it arrive.
        for (int i = 0; i < 400; i++) {
            Object[] c = calls.poll(25, TimeUnit.MILLISECONDS);
            if (c != null) {
                return c;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no callback; listener: " + events);
    }

    private Object[] next(String method) throws InterruptedException {
        Object[] c = next();
        // On a mismatch the whole call is shown.
        assertEquals(Arrays.toString(c), method, c[0]);
        return c;
    }

    private int count(String event) {
        // Iterating a synchronized list needs its lock held.
        synchronized (events) {
            // Matches the exact name or the name plus arguments, so "onMsg" counts neither
            // "onMsgRead" nor "onMsgModified".
            return (int) events.stream().filter(e -> e.equals(event) || e.startsWith(event + " ")).count();
        }
    }

    private void waitEvent(String event) throws InterruptedException {
        waitCount(event, 1, false);
    }

    private void waitCount(String event, int n) throws InterruptedException {
        waitCount(event, n, true);
    }

    private void waitCount(String event, int n, boolean exactly) throws InterruptedException {
        // Waits at most about 10 s, running the main looper between waits.
        for (int i = 0; i < 400 && count(event) < n; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // When exactly is set, the count must equal n after assertCount's pause; otherwise it must
        // be at least n.
        if (exactly) {
            assertCount(event, n);
        } else {
            assertTrue(event + " not in " + events, count(event) >= n);
        }
    }

    /** the count, after a moment in which a wrong extra call would have come */
    private void assertCount(String event, int n) throws InterruptedException {
        // Real time, so work on other threads can land.
        Thread.sleep(300);
        assertEquals(events.toString(), n, count(event));
    }

    /**
     * Advances the main looper's clock and runs what falls due; nothing waits in real time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
