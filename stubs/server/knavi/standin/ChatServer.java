/*
 * Stand-in for the KONNECT chat server (chat-host.example): the WebSocket protocol of the KONNECT SDK's
 * KONNECTClient (wss://chat-host.example/ku-proxy-ws/cms/chat; one JSON command per text frame with "tag"
 * and "seq", each answered with the same "seq" and an "error" code; "h" heartbeat; onChat events to the
 * other connected members) and its HTTP file API (userapi upload / download, room icon / background).
 * A photo's comments are the messages of the public room whose id is the photo id.
 */
package knavi.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatServer implements StandIn.Site {

    static final String WS_PATH = "/ku-proxy-ws/cms/chat";

    // KONNECTErrors
    static final int OK = 0;
    static final int CONTRACT_CLOSED = 1;
    static final int WRONG_PASSWORD = 2;
    static final int SUSPENDED = 3;
    static final int MAINTENANCE = 50;
    static final int NOT_LOGGED_IN = 100;
    static final int INVALID_USER = 101;
    static final int ROOM_NOT_FOUND = 102;
    static final int NOT_SUBSCRIBED = 103;
    static final int BAD_REQUEST = 150;
    static final int UNKNOWN_REQUEST = 151;
    static final int WRONG_CONDITION = 160;
    static final int CONTAINS_NGWORD = 501;

    static final String VERSION = "1.1.0";

    private final World mWorld;
    private final Set<Conn> mConns = new CopyOnWriteArraySet<>();
    private final Set<String> mClosedContracts = new java.util.HashSet<>();
    /** the connection whose command is being handled: it gets the reply, not the event */
    private Conn mSender;

    ChatServer(World world) {
        mWorld = world;
        world.chatListener = this::deliver;
    }

    /** one WebSocket connection of a client */
    public final class Conn implements Session.Listener.AutoDemanding {
        Session session;
        String userId;

        @Override
        public void onWebSocketOpen(Session s) {
            session = s;
            mConns.add(this);
        }

        @Override
        public void onWebSocketText(String text) {
            if (text.trim().equals("h")) {
                send("h"); // heartbeat answer
                return;
            }
            int seq;
            try {
                seq = new JSONObject(text).getInt("seq");
            } catch (Exception e) {
                return; // not a command: nothing to answer
            }
            String reply;
            synchronized (mWorld) {
                mSender = this;
                try {
                    reply = command(this, new JSONObject(text)).put("seq", seq).toString();
                } catch (Exception e) {
                    reply = "{\"error\":" + BAD_REQUEST + ",\"seq\":" + seq + "}";
                } finally {
                    mSender = null;
                }
            }
            send(reply);
        }

        @Override
        public void onWebSocketClose(int code, String reason) {
            mConns.remove(this);
            synchronized (mWorld) {
                World.ChatUser u = userId == null ? null : mWorld.chatUsers.get(userId);
                if (u != null) {
                    u.lastLoggedOut = System.currentTimeMillis() / 1000;
                }
            }
        }

        void send(String text) {
            if (session != null && session.isOpen()) {
                session.sendText(text, Callback.NOOP);
            }
        }
    }

    Object newSocket() {
        return new Conn();
    }

    private boolean online(String userId) {
        for (Conn c : mConns) {
            if (userId.equals(c.userId)) {
                return true;
            }
        }
        return false;
    }

    /** sends onChat to the connected members (private) or subscribers (public) of the message's room */
    private void deliver(World.Msg m) {
        World.Room room = mWorld.rooms.get(m.roomId);
        if (room == null) {
            return;
        }
        String event;
        try {
            event = msgEvent(m).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (Conn c : mConns) { // the sender too: the SDK takes its own messages from onChat (no unread count)
            if (c.userId != null && (room.members.contains(c.userId)
                    || room.subscribers.contains(c.userId))) {
                c.send(event);
            }
        }
    }

    private static JSONObject msgEvent(World.Msg m) throws Exception {
        return new JSONObject().put("tag", "onChat").put("msgId", m.id).put("roomId", m.roomId)
                .put("userId", m.userId).put("body", m.body).put("type", m.type).put("data", m.data)
                .put("toUsers", m.toUsers).put("system", m.system).put("read", m.readers.size())
                .put("originMsg", m.originMsg).put("extra", m.extra);
    }

    private void event(World.Room room, JSONObject event) {
        for (Conn c : mConns) {
            if (c != mSender && c.userId != null && room.members.contains(c.userId)) {
                c.send(event.toString());
            }
        }
    }

    private static JSONObject reply(int error) throws Exception {
        return new JSONObject().put("error", error);
    }

    private static List<String> csv(String s) {
        List<String> out = new ArrayList<>();
        if (s != null) {
            for (String x : s.split(",")) {
                if (!x.trim().isEmpty()) {
                    out.add(x.trim());
                }
            }
        }
        return out;
    }

    private JSONObject command(Conn conn, JSONObject c) throws Exception {
        String tag = c.getString("tag");
        if (tag.equals("version")) {
            return reply(OK).put("version", VERSION);
        }
        if (tag.equals("login")) {
            return login(conn, c);
        }
        if (conn.userId == null) {
            return reply(NOT_LOGGED_IN);
        }
        String me = conn.userId;
        World.ChatUser user = mWorld.chatUser(me);
        World.Room room = c.has("roomId") ? mWorld.rooms.get(c.getString("roomId")) : null;
        switch (tag) {
            case "enableChat":
            case "disableChat":
                user.chatEnabled = tag.equals("enableChat");
                return reply(OK);
            case "blockUser":
                user.blockees.add(c.getString("userId"));
                return reply(OK);
            case "unblockUser":
                user.blockees.remove(c.getString("userId"));
                return reply(OK);
            case "registerPushToken":
                String token = new String(java.util.Base64.getMimeDecoder().decode(c.getString("token")),
                        StandardCharsets.UTF_8);
                if (!user.pushTokens.contains(token)) {
                    user.pushTokens.add(token);
                }
                return reply(OK);
            case "enablePush":
            case "disablePush":
                user.pushEnabled = tag.equals("enablePush");
                return reply(OK);
            case "getAccountConfig":
                return reply(OK).put("pushEnabled", user.config.optBoolean("pushEnabled", user.pushEnabled))
                        .put("pushMessageBody", user.config.optBoolean("pushMessageBody", true))
                        .put("pushBadge", user.config.optBoolean("pushBadge", true))
                        .put("pushPauseTime", user.config.optLong("pushPauseTime", 0))
                        .put("pushPauseSec", user.config.optInt("pushPauseSec", 0));
            case "setAccountConfig":
                for (String k : new String[] { "pushEnabled", "pushMessageBody", "pushBadge", "pushPauseTime",
                        "pushPauseSec" }) {
                    if (c.has(k)) {
                        user.config.put(k, c.getString(k));
                    }
                }
                return reply(OK);
            case "create11PrivateRoom":
                return create11(me, c);
            case "createGroupPrivateRoom":
                return createGroup(me, c);
            case "findPublicRooms":
                return findPublicRooms(c);
            case "getRoomsInfo":
                JSONArray infos = new JSONArray();
                for (String id : csv(c.getString("roomIds"))) {
                    World.Room r = mWorld.rooms.get(id);
                    if (r != null) {
                        infos.put(roomInfo(r));
                    }
                }
                return reply(OK).put("roomsInfo", infos);
            case "otherUserInfo":
                JSONArray users = new JSONArray();
                for (String id : csv(c.getString("userIds"))) {
                    World.ChatUser u = mWorld.chatUsers.get(id);
                    users.put(new JSONObject().put("userId", id).put("exist", mWorld.accounts.containsKey(id))
                            .put("everLoggedIn", u != null && u.lastLoggedIn > 0)
                            .put("chatEnabled", u == null || u.chatEnabled)
                            .put("lastLoggedIn", u == null ? 0 : u.lastLoggedIn)
                            .put("lastLoggedOut", u == null ? 0 : u.lastLoggedOut));
                }
                return reply(OK).put("users", users);
            case "getSubscriptionStatus":
                JSONArray statuses = new JSONArray();
                for (String id : csv(c.getString("roomIds"))) {
                    World.Room r = mWorld.rooms.get(id);
                    statuses.put(new JSONObject().put("pushStatus", r == null ? 0 : r.pushStatus.getOrDefault(me, 1)));
                }
                return reply(OK).put("rooms", statuses);
            case "closeContract":
                mClosedContracts.add(me);
                return reply(OK);
            default:
                break;
        }
        // commands on one room
        if (room == null) {
            return reply(c.has("roomId") ? ROOM_NOT_FOUND : tagKnown(tag) ? BAD_REQUEST : UNKNOWN_REQUEST);
        }
        boolean member = room.members.contains(me);
        boolean subscribed = member || room.subscribers.contains(me);
        switch (tag) {
            case "subscribePublicRoom":
                if (room.isPrivate) {
                    return reply(WRONG_CONDITION);
                }
                room.subscribers.add(me);
                return reply(OK);
            case "unsubscribe":
                if (!subscribed) {
                    return reply(NOT_SUBSCRIBED);
                }
                room.subscribers.remove(me);
                if (member && room.isPrivate && !room.oneToOne) {
                    room.members.remove(me);
                    event(room, new JSONObject().put("tag", "onPrivateRoomUserRemoved").put("roomId", room.id)
                            .put("userId", me));
                } else if (member) {
                    room.hiddenFor.add(me); // a 1:1 room stays, it is only left out of the login list
                }
                return reply(OK);
            case "setSubscriptionStatus":
                room.pushStatus.put(me, c.getInt("pushStatus"));
                return reply(OK);
            case "hideGroupPrivateRoom":
            case "unhideGroupPrivateRoom":
                if (!member || room.oneToOne) {
                    return reply(WRONG_CONDITION);
                }
                if (tag.startsWith("hide")) {
                    room.hiddenFor.add(me);
                } else {
                    room.hiddenFor.remove(me);
                }
                return reply(OK);
            case "setRoomInfo":
                if (!member) {
                    return reply(NOT_SUBSCRIBED);
                }
                if (ngWord(c)) {
                    return reply(CONTAINS_NGWORD);
                }
                putInfo(room, c);
                event(room, roomInfo(room).put("tag", "onRoomInfoUpdated").put("roomId", room.id));
                return reply(OK);
            case "addUsersToGroupPrivateRoom":
                return addUsers(me, room, csv(c.getString("userIds")));
            case "chat":
                if (!subscribed) {
                    return reply(NOT_SUBSCRIBED);
                }
                if (ngWord(c)) {
                    return reply(CONTAINS_NGWORD);
                }
                World.Msg m = mWorld.post(room, me, c.optString("body"), c.optString("type"), c.optString("data"),
                        c.optString("extra"));
                m.toUsers = c.optString("toUsers");
                if (!room.isPrivate) { // a photo comment: tell the owner and the other commenters
                    mWorld.commentNotifications(me, room.id, m.body);
                }
                return reply(OK).put("msgId", m.id);
            case "modifyMsg":
            case "deleteMsg":
                World.Msg target = find(room, c.getString("msgId"));
                if (target == null) {
                    return reply(WRONG_CONDITION);
                }
                if (!target.userId.equals(me)) {
                    return reply(WRONG_CONDITION);
                }
                if (ngWord(c)) {
                    return reply(CONTAINS_NGWORD);
                }
                World.Msg sys = new World.Msg();
                sys.id = World.objectId();
                sys.roomId = room.id;
                sys.userId = me;
                sys.originMsg = target.id;
                if (tag.equals("modifyMsg")) {
                    target.body = c.optString("body");
                    target.type = c.optString("type", target.type);
                    target.data = c.optString("data", target.data);
                    target.extra = c.optString("extra", target.extra);
                    target.toUsers = c.optString("toUsers", target.toUsers);
                    sys.system = 5;
                    sys.body = target.body; // the event carries the message as modified
                    sys.data = target.data;
                    sys.toUsers = target.toUsers;
                    sys.extra = target.extra;
                } else {
                    target.deleted = true;
                    sys.system = 4;
                }
                deliver(sys);
                return reply(OK);
            case "read":
                long now = System.currentTimeMillis();
                for (String id : csv(c.getString("msgId"))) {
                    World.Msg r = find(room, id);
                    if (r != null && !r.readers.containsKey(me)) {
                        r.readers.put(me, now);
                        room.readUpdate++;
                        event(room, new JSONObject().put("tag", "onMsgReadMembersChanged").put("roomId", room.id)
                                .put("readUpdateId", String.valueOf(room.readUpdate)).put("msgId", r.id)
                                .put("userIdsAndTimestamps", readers(r)));
                        World.Msg readSys = new World.Msg(); // system 3: "read" holds the message's read count
                        readSys.id = World.objectId();
                        readSys.roomId = room.id;
                        readSys.userId = me;
                        readSys.originMsg = r.id;
                        readSys.system = 3;
                        readSys.readers.putAll(r.readers);
                        deliver(readSys);
                    }
                }
                return reply(OK);
            case "clearUnreadCount":
                if (!room.msgs.isEmpty()) {
                    room.unreadClearedAt.put(me, room.msgs.get(room.msgs.size() - 1).id);
                }
                return reply(OK);
            case "msgReadMembers":
                JSONArray msgs = new JSONArray();
                for (String id : csv(c.getString("msgIds"))) {
                    World.Msg r = find(room, id);
                    if (r != null) {
                        msgs.put(new JSONObject().put("id", r.id).put("userIdsAndTimestamps", readers(r)));
                    }
                }
                return reply(OK).put("readUpdateId", String.valueOf(room.readUpdate)).put("msgs", msgs);
            case "latestMsgs":
                if (room.isPrivate && !member) {
                    return reply(NOT_SUBSCRIBED);
                }
                return latestMsgs(me, room, c.optInt("limit", 20), c.optString("olderThanId", null));
            case "clearHistory":
                if (!room.msgs.isEmpty()) {
                    room.clearedUpTo.put(me, room.msgs.get(room.msgs.size() - 1).id);
                }
                return reply(OK);
            default:
                return reply(UNKNOWN_REQUEST);
        }
    }

    /** true when the command's text (message body, room name or description) holds a refused word */
    private boolean ngWord(JSONObject c) {
        for (String w : mWorld.ngWords) {
            for (String k : new String[] { "body", "name", "desc" }) {
                if (c.optString(k).contains(w)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean tagKnown(String tag) {
        return Arrays.asList("subscribePublicRoom", "unsubscribe", "setSubscriptionStatus", "hideGroupPrivateRoom",
                "unhideGroupPrivateRoom", "setRoomInfo", "addUsersToGroupPrivateRoom", "chat", "modifyMsg",
                "deleteMsg", "read", "clearUnreadCount", "msgReadMembers", "latestMsgs", "clearHistory").contains(tag);
    }

    private static World.Msg find(World.Room room, String id) {
        for (World.Msg m : room.msgs) {
            if (m.id.equals(id) && !m.deleted) {
                return m;
            }
        }
        return null;
    }

    private static List<String> keys(JSONObject jo) {
        List<String> out = new ArrayList<>();
        for (java.util.Iterator<String> it = jo.keys(); it.hasNext();) {
            out.add(it.next());
        }
        return out;
    }

    private static JSONArray readers(World.Msg m) throws Exception {
        JSONArray ja = new JSONArray();
        for (java.util.Map.Entry<String, Long> e : m.readers.entrySet()) {
            ja.put(new JSONObject().put("userId", e.getKey()).put("timestamp", e.getValue()));
        }
        return ja;
    }

    private JSONObject login(Conn conn, JSONObject c) throws Exception {
        String userId = c.optString("userId");
        World.Account account = mWorld.accounts.get(userId);
        if (account == null) {
            return reply(INVALID_USER);
        }
        if (mClosedContracts.contains(userId)) {
            return reply(CONTRACT_CLOSED);
        }
        if (mWorld.chatMaintenance) {
            return reply(MAINTENANCE);
        }
        synchronized (mWorld) {
            if (mWorld.suspendedUsers.contains(userId)) {
                return reply(SUSPENDED);
            }
        }
        if (account.accessToken == null || !account.accessToken.equals(c.optString("password"))) {
            return reply(WRONG_PASSWORD);
        }
        World.ChatUser user = mWorld.chatUser(userId);
        if (user.cookie == null) {
            user.cookie = World.token();
        }
        if (c.has("platform")) {
            user.platform = c.getString("platform");
        }
        user.lastLoggedIn = System.currentTimeMillis() / 1000;
        conn.userId = userId;

        // what the client did while offline
        List<String> clearRooms = csv(c.optString("clearHistoryRoomIds"));
        List<String> clearIds = csv(c.optString("clearHistoryLastMsgIds"));
        for (int i = 0; i < clearRooms.size() && i < clearIds.size(); i++) {
            World.Room r = mWorld.rooms.get(clearRooms.get(i));
            if (r != null) {
                r.clearedUpTo.put(userId, clearIds.get(i));
            }
        }
        for (String id : csv(c.optString("unsubscribeRoomIds"))) {
            World.Room r = mWorld.rooms.get(id);
            if (r != null) {
                r.subscribers.remove(userId);
            }
        }
        List<String> unreadRooms = csv(c.optString("clearClientUnreadCountRoomIds"));
        List<String> unreadIds = csv(c.optString("clearClientUnreadCountLastMsgIds"));
        for (int i = 0; i < unreadRooms.size() && i < unreadIds.size(); i++) {
            World.Room r = mWorld.rooms.get(unreadRooms.get(i));
            if (r != null) {
                r.unreadClearedAt.put(userId, unreadIds.get(i));
            }
        }

        JSONArray privateRooms = new JSONArray();
        for (World.Room r : mWorld.rooms.values()) {
            if (r.isPrivate && r.members.contains(userId) && !r.hiddenFor.contains(userId)) {
                privateRooms.put(privateRoom(userId, r));
            }
        }
        return reply(OK).put("version", VERSION).put("cookie", user.cookie).put("chatEnabled", user.chatEnabled)
                .put("pushEnabled", user.pushEnabled).put("domainId", "").put("permitLevel", 0)
                .put("blockeeIds", new JSONArray(user.blockees)).put("privateRooms", privateRooms);
    }

    private JSONObject privateRoom(String me, World.Room r) throws Exception {
        JSONArray others = new JSONArray();
        JSONArray onlines = new JSONArray();
        for (String u : r.members) {
            if (!u.equals(me)) {
                others.put(u);
                onlines.put(online(u));
            }
        }
        int unread = 0;
        String cleared = r.unreadClearedAt.get(me);
        for (World.Msg m : history(me, r)) {
            if (!m.userId.equals(me) && !m.readers.containsKey(me) && (cleared == null || m.id.compareTo(cleared) > 0)) {
                unread++;
            }
        }
        JSONObject jo = roomInfo(r).put("id", r.id).put("private", true).put("oneToOne", r.oneToOne)
                .put("clientUnreadCount", unread).put("world", r.world).put("domainId", "")
                .put("readUpdateId", String.valueOf(r.readUpdate)).put("otherUserIds", others)
                .put("otherUserOnlines", onlines);
        List<World.Msg> history = history(me, r);
        JSONObject latest = msgArrays(history.subList(Math.max(0, history.size() - 1), history.size()));
        for (String k : keys(latest)) {
            jo.put("latest" + k.substring(0, 1).toUpperCase() + k.substring(1), latest.get(k));
        }
        return jo;
    }

    /** live user messages a user may see in a room (after a clearHistory), oldest first */
    private List<World.Msg> history(String me, World.Room r) {
        String cleared = r.clearedUpTo.get(me);
        List<World.Msg> out = new ArrayList<>();
        for (World.Msg m : mWorld.visibleMsgs(r)) {
            if (cleared == null || m.id.compareTo(cleared) > 0) {
                out.add(m);
            }
        }
        return out;
    }

    /** keys "msgIds", "msgUserIds", ... for the messages, newest first */
    private static JSONObject msgArrays(List<World.Msg> oldestFirst) throws Exception {
        String[] keys = { "msgIds", "msgUserIds", "msgBodies", "msgSystems", "msgTypes", "msgData", "msgToUsers",
                "msgReads", "msgOriginMsgs", "msgExtras" };
        JSONObject jo = new JSONObject();
        for (String k : keys) {
            jo.put(k, new JSONArray());
        }
        for (int i = oldestFirst.size() - 1; i >= 0; i--) {
            World.Msg m = oldestFirst.get(i);
            Object[] values = { m.id, m.userId, m.body, m.system, m.type, m.data, m.toUsers, m.readers.size(),
                    m.originMsg, m.extra };
            for (int k = 0; k < keys.length; k++) {
                jo.getJSONArray(keys[k]).put(values[k]);
            }
        }
        return jo;
    }

    private JSONObject latestMsgs(String me, World.Room room, int limit, String olderThanId) throws Exception {
        List<World.Msg> all = history(me, room);
        int end = all.size();
        if (olderThanId != null) {
            end = 0;
            while (end < all.size() && all.get(end).id.compareTo(olderThanId) < 0) {
                end++;
            }
        }
        int start = limit > 0 ? Math.max(0, end - limit) : 0;
        JSONObject reply = reply(OK);
        JSONObject arrays = msgArrays(all.subList(start, end));
        for (String k : keys(arrays)) {
            reply.put(k, arrays.get(k));
        }
        return reply;
    }

    private static final String[] INFO_KEYS = { "name", "icon", "bgImg", "desc", "extra", "tag1", "tag2",
            "msgValidityPeriod" };

    private static void putInfo(World.Room r, JSONObject c) throws Exception {
        for (String k : INFO_KEYS) {
            if (c.has(k)) {
                r.info.put(k, c.get(k));
            }
        }
    }

    private static JSONObject roomInfo(World.Room r) throws Exception {
        JSONObject jo = new JSONObject().put("id", r.id).put("roomId", r.id).put("world", r.world);
        for (String k : keys(r.info)) {
            jo.put(k, r.info.get(k));
        }
        return jo;
    }

    private JSONObject create11(String me, JSONObject c) throws Exception {
        String other = c.getString("userId");
        if (!mWorld.accounts.containsKey(other) || other.equals(me)) {
            return reply(INVALID_USER);
        }
        String world = c.optString("world");
        for (World.Room r : mWorld.rooms.values()) { // one 1:1 room per pair and world
            if (r.oneToOne && r.world.equals(world) && r.members.contains(me) && r.members.contains(other)) {
                r.hiddenFor.remove(me);
                return reply(OK).put("roomId", r.id).put("online", online(other));
            }
        }
        World.Room r = mWorld.newRoom(World.objectId(), true, true, world);
        r.members.add(me);
        r.members.add(other);
        putInfo(r, c);
        meAdded(r, me, Arrays.asList(other));
        return reply(OK).put("roomId", r.id).put("online", online(other));
    }

    private JSONObject createGroup(String me, JSONObject c) throws Exception {
        World.Room r = mWorld.newRoom(World.objectId(), true, false, c.optString("world"));
        r.members.add(me);
        putInfo(r, c);
        if ("true".equals(c.optString("hidden"))) {
            r.hiddenFor.add(me);
        }
        List<String> valid = new ArrayList<>();
        for (String u : csv(c.getString("userIds"))) {
            if (mWorld.accounts.containsKey(u) && !r.members.contains(u)) {
                r.members.add(u);
                valid.add(u);
            }
        }
        meAdded(r, me, valid);
        JSONArray onlines = new JSONArray();
        valid.forEach(u -> onlines.put(online(u)));
        return reply(OK).put("roomId", r.id).put("userIds", String.join(",", valid)).put("onlines", onlines);
    }

    private JSONObject addUsers(String me, World.Room room, List<String> userIds) throws Exception {
        if (!room.isPrivate || room.oneToOne || !room.members.contains(me)) {
            return reply(WRONG_CONDITION);
        }
        List<String> valid = new ArrayList<>();
        for (String u : userIds) {
            if (mWorld.accounts.containsKey(u) && !room.members.contains(u)) {
                room.members.add(u);
                valid.add(u);
                event(room, new JSONObject().put("tag", "onPrivateRoomUserAdded").put("roomId", room.id)
                        .put("userId", u).put("online", online(u)).put("adderUserId", me));
            }
        }
        meAdded(room, me, valid);
        JSONArray onlines = new JSONArray();
        valid.forEach(u -> onlines.put(online(u)));
        return reply(OK).put("userIds", String.join(",", valid)).put("onlines", onlines);
    }

    /** tells each added user's connections about the room */
    private void meAdded(World.Room r, String adder, List<String> added) throws Exception {
        for (Conn c : mConns) {
            if (c.userId != null && added.contains(c.userId)) {
                JSONArray others = new JSONArray();
                JSONArray onlines = new JSONArray();
                for (String u : r.members) {
                    if (!u.equals(c.userId)) {
                        others.put(u);
                        onlines.put(online(u));
                    }
                }
                c.send(new JSONObject().put("tag", "onPrivateRoomMeAdded").put("roomId", r.id).put("private", true)
                        .put("oneToOne", r.oneToOne).put("world", r.world).put("domainId", "")
                        .put("otherUserIds", others).put("otherUserOnlines", onlines).put("adderUserId", adder)
                        .toString());
            }
        }
    }

    private JSONObject findPublicRooms(JSONObject c) throws Exception {
        List<World.Room> found = new ArrayList<>();
        long from = c.optLong("fromTime", 0);
        long to = c.optLong("toTime", Long.MAX_VALUE);
        for (World.Room r : mWorld.rooms.values()) {
            long created = Long.parseLong(r.id.length() == 24 ? r.id.substring(0, 8) : "0", 16);
            boolean match = !r.isPrivate && (!c.has("world") || r.world.equals(c.getString("world")))
                    && created >= from && created <= to;
            for (String k : INFO_KEYS) {
                match &= !c.has(k) || String.valueOf(c.get(k)).equals(String.valueOf(r.info.opt(k)));
            }
            if (match) {
                found.add(r);
            }
        }
        if (!c.optBoolean("sortAsc", false)) {
            java.util.Collections.reverse(found);
        }
        int skip = c.optInt("skipNum", 0);
        int limit = c.optInt("limit", Integer.MAX_VALUE);
        JSONArray ids = new JSONArray();
        for (int i = skip; i < found.size() && ids.length() < limit; i++) {
            ids.put(found.get(i).id);
        }
        return reply(OK).put("roomIds", ids);
    }

    // ------------------------------------------------------------------ HTTP file API

    @Override
    public boolean handle(Http h) throws Exception {
        synchronized (mWorld) {
            String userId = h.param("auth_userId", "");
            World.ChatUser u = mWorld.chatUsers.get(userId);
            if (u == null || u.cookie == null || !u.cookie.equals(h.param("auth_cookie"))) {
                if (h.path.startsWith("/ku-proxy/cms/userapi/") || h.path.startsWith("/userapi/")) {
                    h.json(403, new JSONObject().put("error", NOT_LOGGED_IN));
                    return true;
                }
                return false;
            }
            if (h.path.equals("/ku-proxy/cms/userapi/upload") && h.is("POST")) {
                byte[] data = h.files.get("file");
                if (data == null) {
                    h.json(400, new JSONObject().put("error", BAD_REQUEST));
                    return true;
                }
                String id = World.objectId();
                mWorld.files.put(id, data);
                h.text(200, "text/plain", id); // the file id, as the body
                return true;
            }
            if (h.path.equals("/ku-proxy/cms/userapi/download") && h.is("GET")) {
                byte[] data = mWorld.files.get(h.param("id", ""));
                if (data == null) {
                    h.json(404, new JSONObject().put("error", BAD_REQUEST));
                } else {
                    h.send(200, "application/octet-stream", data);
                }
                return true;
            }
            String[] p = h.under("/userapi");
            if (p != null && p.length == 2 && (p[0].equals("roomIcon") || p[0].equals("roomBgImg"))) {
                World.Room room = mWorld.rooms.get(p[1]);
                if (room == null) {
                    h.json(404, new JSONObject().put("error", ROOM_NOT_FOUND));
                    return true;
                }
                String key = "userapi/" + p[0] + "/" + room.id;
                if (h.is("GET")) {
                    byte[] data = mWorld.files.get(key);
                    if (data == null) {
                        h.json(404, new JSONObject().put("error", BAD_REQUEST));
                    } else {
                        h.send(200, "application/octet-stream", data);
                    }
                } else if (!room.members.contains(userId)) {
                    h.json(new JSONObject().put("error", NOT_SUBSCRIBED));
                } else if (h.is("POST") && h.files.containsKey("data")) {
                    mWorld.files.put(key, h.files.get("data"));
                    h.json(new JSONObject().put("error", OK));
                } else if (h.is("DELETE")) {
                    mWorld.files.remove(key);
                    h.json(new JSONObject().put("error", OK));
                } else {
                    h.json(new JSONObject().put("error", BAD_REQUEST));
                }
                return true;
            }
            return false;
        }
    }
}
