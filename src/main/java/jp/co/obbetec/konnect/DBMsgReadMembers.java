/*
 * Serializes all read-member lookups and writes on the class lock and ties together two stores:
 * one update id per room and one reader list per message. The lookups read straight from the room
 * or the item store. update writes the item rows first, then optionally retags older items, and
 * then records the new room id.
 */
package jp.co.obbetec.konnect;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

class DBMsgReadMembers
{
    private static final String TAG = DBMsgReadMembers.class.getSimpleName();

    static String getRoomReadUpdateId(SQLiteDatabase db, String roomId)
    {
        synchronized (DBMsgReadMembers.class) {
            return DBMsgReadMembersRoom.get(db, roomId);
        }
    }

    static Map<String, MsgReadMembers> findReadMembers(SQLiteDatabase db, String roomId, List<String> messageIds)
    {
        synchronized (DBMsgReadMembers.class) {
            return DBMsgReadMembersRoomItem.find(db, roomId, messageIds);
        }
    }

    static void update(SQLiteDatabase db, String roomId, String readUpdateId, List<MsgReadMembers> msgReadMembersData, boolean syncItemsUpdateId)
    {
        synchronized (DBMsgReadMembers.class) {
            // Read before anything is written, because the room row is overwritten last and the
            // sync below needs the value from before this update. It is an empty string when the
            // room has no row yet.
            String oldRoomReadUpdateId = DBMsgReadMembersRoom.get(db, roomId);

            for (MsgReadMembers readData : msgReadMembersData) {
                DBMsgReadMembersRoomItem.upsert(db, roomId, readUpdateId, readData);
            }

            if (syncItemsUpdateId) {
                // Retags the room's items that still carry the old room id. For example, with old
                // A and new B, items at A move to B and items at any other id stay unchanged.
                DBMsgReadMembersRoomItem.syncAllUpdateId(db, roomId, oldRoomReadUpdateId, readUpdateId);
            }

            DBMsgReadMembersRoom.upsert(db, roomId, readUpdateId);
        }
    }

    static void dump(SQLiteDatabase db, String roomId)
    {
        Log.d(TAG, "DUMP: " + roomId);
        Log.d(TAG, "- updateId = " + DBMsgReadMembersRoom.get(db, roomId));
        DBMsgReadMembersRoomItem.dump(TAG, "- - ", db, roomId);
    }
}
