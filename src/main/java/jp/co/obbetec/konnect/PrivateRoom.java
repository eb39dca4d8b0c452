/*
 * Parses a private room summary, including its recent messages, from a JSON object. The latest
 * messages arrive as parallel arrays, one per field, which the constructor joins by index into Msg
 * objects through Msg.createMsg. Some keys are required and throw JSONException when missing, and
 * the optional ones get defaults.
 */
package jp.co.obbetec.konnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class PrivateRoom {
    private String id;
    private boolean isPrivate;
    private boolean oneToOne;
    private int unreadCount;
    private int unreadCount2;
    private List<String> otherUserIds;
    private List<Boolean> otherUserOnlines;
    private List<Msg> latestMsgs;
    private String world;
    private String domainId;
    private String readUpdateId;

    public PrivateRoom(JSONObject roomJson) throws JSONException {
        id = roomJson.getString("id");
        // A missing "private" key counts as private. world, domainId and readUpdateId become empty
        // strings when absent, as org.json optString returns them.
        isPrivate = roomJson.optBoolean("private", true);
        oneToOne = roomJson.getBoolean("oneToOne");
        // These keys are required, so a missing one throws and no room is built.
        unreadCount = roomJson.getInt("clientUnreadCount");
        unreadCount2 = roomJson.optInt("clientUnreadCount2", 0);
        world = roomJson.optString("world");
        domainId = roomJson.optString("domainId");
        readUpdateId = roomJson.optString("readUpdateId");
        otherUserIds = Util.convertJSONStringArray(roomJson.getJSONArray("otherUserIds"));
        otherUserOnlines = Util.convertJSONBooleanArray(roomJson.getJSONArray("otherUserOnlines"));


        // The id, user and body arrays are required. The arrays below are optional and stay null
        // when absent, which selects a per-message default.
        List<String> ids = Util.convertJSONStringArray(roomJson.getJSONArray("latestMsgIds"));
        List<String> userIds = Util.convertJSONStringArray(roomJson.getJSONArray("latestMsgUserIds"));
        List<String> bodys = Util.convertJSONStringArray(roomJson.getJSONArray("latestMsgBodies"));
        List<String> types = null;
        List<String> datas = null;
        List<String> toUsers = null;
        List<Integer> systems = null;
        List<Integer> reads = null;
        List<String> originMsgs = null;
        List<String> extras = null;
        if (roomJson.has("latestMsgTypes")) {
            types = Util.convertJSONStringArray(roomJson.getJSONArray("latestMsgTypes"));
        }
        if (roomJson.has("latestMsgData")) {
            datas = Util.convertJSONStringArray(roomJson.getJSONArray("latestMsgData"));
        }
        if (roomJson.has("latestMsgToUsers")) {
            toUsers = Util.convertJSONStringArray(roomJson.getJSONArray("latestMsgToUsers"));
        }
        if (roomJson.has("latestMsgSystems")) {
            systems = Util.convertJSONIntegerArray(roomJson.getJSONArray("latestMsgSystems"));
        }
        if (roomJson.has("latestMsgReads")) {
            reads = Util.convertJSONIntegerArray(roomJson.getJSONArray("latestMsgReads"));
        }
        if (roomJson.has("latestMsgOriginMsgs")) {
            originMsgs = Util.convertJSONStringArray(roomJson.getJSONArray("latestMsgOriginMsgs"));
        }
        if (roomJson.has("latestMsgExtras")) {
            extras = Util.convertJSONStringArray(roomJson.getJSONArray("latestMsgExtras"));
        }
        latestMsgs = new ArrayList<>();
        // The loop count comes from latestMsgIds alone, so each other array must have at least as
        // many entries. For example, ids ["a","b"] with systems [0,1] and no types give a TextMsg
        // and then a JoinedMsg.
        for (int i = 0; i < ids.size(); i++) {
            // Recipients arrive per message as one comma-separated string, which is split into an
            // array. The read count is always 0 here.
            latestMsgs.add(Msg.createMsg(ids.get(i), id, userIds.get(i), bodys.get(i),
                types == null ? "" : types.get(i),
                datas == null ? "" : datas.get(i),
                Util.split(toUsers == null ? "" : toUsers.get(i), ","),
                systems == null ? Msg.SYSTEM_MSG_NONE : systems.get(i),
                reads == null ? 0 : reads.get(i),
                originMsgs == null ? "" : originMsgs.get(i), 0,
                extras == null ? "" : extras.get(i)));
        }
    }

    public String getId() {
        return id;
    }
    public boolean isPrivate() {
        return isPrivate;
    }
    public boolean isOneToOne() {
        return oneToOne;
    }
    public int getUnreadCount() {
        return unreadCount;
    }
    public int getUnreadCount2() {
        return unreadCount2;
    }
    public List<String> getOtherUserIds() {
        return otherUserIds;
    }
    public List<Boolean> getOtherUserOnlines() {
        return otherUserOnlines;
    }
    public List<Msg> getLatestMsgs() {
        return latestMsgs;
    }
    public String getWorld() {
        return world;
    }
    public String getDomainId() {
        return domainId;
    }

    /**
     * Leaves out isPrivate and readUpdateId.
     */
    @Override
    public String toString() {
        return "{id: " + this.id + ", "
            + "oneToOne: " + this.oneToOne + ", "
            + "unreadCount: " + this.unreadCount + ", "
            + "unreadCount2: " + this.unreadCount2 + ", "
            + "world: " + this.world + ", "
            + "domainId: " + this.domainId + ", "
            + "otherUserIds: " + this.otherUserIds + ", "
            + "otherUserOnlines: " + this.otherUserOnlines + ", "
            + "latestMsgs: " + this.latestMsgs
            + "}";
    }

    public String getReadUpdateId() {
        return readUpdateId;
    }
}
