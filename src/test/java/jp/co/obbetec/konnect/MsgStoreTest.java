package jp.co.obbetec.konnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Messages from a server latestMsgs reply stored by DBMsg, and unsent ones kept by DBPendingMsg, read back as the app sees them. */
@RunWith(RobolectricTestRunner.class)
public class MsgStoreTest {
    private static final String ROOM = "photo1";
    /**
     * Message ids begin with these 8 hex digits of the send time in seconds; getDate gives it in
     * ms, so the date checked below is 1600000000000.
     */
    private static final String T1 = "5f5e1000"; // 1600000000 s
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // A null path gives an in-memory database, so each test starts with empty tables.
        db = SQLiteDatabase.create(null);
        DB.createTables(db);
    }

    /**
     * Feeds a reply through the callback as the server's answer would be; any NG fails the test.
     */
    private List<Msg> parseReply(String reply) throws Exception {
        final List<Msg> out = new ArrayList<>();
        KcGetLatestMsgsCallback cb = new KcGetLatestMsgsCallback() {
            @Override public void onOK(List<Msg> msgs) { out.addAll(msgs); }
            @Override public void onNG(int errorCode) { throw new AssertionError("NG " + errorCode); }
        };
        // The reply carries no room id, so this is what puts the messages in ROOM.
        cb.roomId = ROOM;
        cb.invoke(0, new JSONObject(reply));
        return out;
    }

    @Test
    public void latestMsgsReplyIsStoredAndReadBack() throws Exception {
        // newest first: a url message to two users, then a text message
        DBMsg.insert(db, parseReply("{\"seq\":3,\"error\":0,"
                + "\"msgIds\":[\"" + T1 + "0000000000000002\",\"" + T1 + "0000000000000001\"],"
                + "\"msgUserIds\":[\"u2\",\"u1\"],\"msgBodies\":[\"see\",\"nice photo\"],\"msgSystems\":[0,0],"
                + "\"msgTypes\":[\"url\",\"text\"],\"msgData\":[\"https://x.example/\",\"\"],"
                + "\"msgToUsers\":[\"u1,u3\",\"\"],\"msgExtras\":[\"e2\",\"e1\"]}"));

        // Rows come back newest first, in the reply's own order.
        List<Msg> msgs = DBMsg.getLatestMsgsOfRoom(db, ROOM, null, 10).getMsgs();
        assertEquals(2, msgs.size());
        UrlMsg url = (UrlMsg) msgs.get(0);
        assertEquals("u2", url.getSenderId());
        assertEquals("see", url.getText());
        assertEquals("https://x.example/", url.getUrl());
        assertEquals("e2", url.getExtra());
        // The comma-joined msgToUsers string is split back into an array; an empty string gives an
        // empty array.
        assertArrayEquals(new String[] {"u1", "u3"}, url.getToUsers());
        TextMsg text = (TextMsg) msgs.get(1);
        assertEquals("nice photo", text.getText());
        assertEquals(1600000000000L, text.getDate());
        assertEquals(0, text.getToUsers().length);
    }

    @Test
    public void modifiedAndDeletedSystemMsgsApplyToTheOriginal() throws Exception {
        String orig = T1 + "0000000000000001";
        DBMsg.insert(db, parseReply("{\"seq\":1,\"error\":0,\"msgIds\":[\"" + orig + "\"],\"msgUserIds\":[\"u1\"],"
                + "\"msgBodies\":[\"first\"],\"msgSystems\":[0]}"));
        // onChat events: system 5 (modified) then system 4 (deleted), ids 16 s later
        DBMsg.insert(db, Msg.createMsg("5f5e10100000000000000001", ROOM, "u1", "second", "", "", new String[0],
                Msg.SYSTEM_MSG_MODIFIED, 0, orig, 0, "x"));
        UserMsg m = (UserMsg) DBMsg.find(db, ROOM, orig);
        assertEquals("second", m.getText());
        assertFalse(m.isDeleted());

        DBMsg.insert(db, Msg.createMsg("5f5e10200000000000000001", ROOM, "u1", "", "", "", new String[0],
                Msg.SYSTEM_MSG_DELETED, 0, orig, 0, ""));
        assertTrue(((UserMsg) DBMsg.find(db, ROOM, orig)).isDeleted());
        // The modify and delete system messages are not readable themselves, and the one user
        // message is deleted, so nothing is left.
        assertNull(DBMsg.getLatestReadableMsgOfRoom(db, ROOM));
    }

    @Test
    public void pendingMsgKeepsRecipients() {
        long toAll = DBPendingMsg.insert(db, ROOM, "hi", "text", null, null, "me", null);
        long toMeOnly = DBPendingMsg.insert(db, ROOM, "memo", "text", null, new String[0], "me", null);
        long toTwo = DBPendingMsg.insert(db, ROOM, "yo", "stamp", "s1", new String[] {"a", "b"}, "me", "x");

        // The three recipient forms must stay apart after storage: null stays null, and an empty
        // array stays empty.
        assertNull(DBPendingMsg.get(db, toAll).getToUsers());
        assertEquals(0, DBPendingMsg.get(db, toMeOnly).getToUsers().length);
        UserMsg stamp = DBPendingMsg.get(db, toTwo);
        assertEquals("s1", ((StampMsg) stamp).getCode());
        assertArrayEquals(new String[] {"a", "b"}, stamp.getToUsers());
        assertEquals(Long.valueOf(toTwo), stamp.getPendingId());
    }
}
