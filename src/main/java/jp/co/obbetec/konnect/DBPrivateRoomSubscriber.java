/*
 * Tracks the other users in each private room and whether each one is online. A unique index on
 * room and user keeps one row per pair, so insert also acts as an upsert. updateUserOnlineStatus
 * changes the flag of an existing pair. delete removes one pair, deleteRoom removes a whole room,
 * and getOthersInRoom lists a room's users.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class DBPrivateRoomSubscriber
{
    public static void createTable(SQLiteDatabase db)
    {
        StringBuilder sql = new StringBuilder();

        sql.append("CREATE TABLE privateRoomSubscribers(");
        sql.append("roomId      TEXT,");
        sql.append("otherUserId TEXT,");
        sql.append("online      INTEGER)");

        db.execSQL(sql.toString());

        //Create index
        sql = new StringBuilder();

        // Uniqueness on (roomId, otherUserId) lets CONFLICT_REPLACE in insert overwrite a pair's
        // row, refreshing its online flag instead of adding a duplicate.
        sql.append("CREATE UNIQUE INDEX ");
        sql.append("privateRoomSubscribers_roomId_otherUserId_idx ");
        sql.append("ON privateRoomSubscribers");
        sql.append("(roomId, otherUserId)");
        db.execSQL(sql.toString());
    }

    public static void dropTable(SQLiteDatabase db)
    {
        //Drop index
        db.execSQL("DROP INDEX IF EXISTS " +
                "privateRoomSubscribers_roomId_otherUserId_idx");

        //Drop table
        db.execSQL("DROP TABLE IF EXISTS privateRoomSubscribers");
    }

    public static boolean isTableExists(SQLiteDatabase db)
    {
        return DB.isTableExists(db, "privateRoomSubscribers");
    }

    public static void insert(SQLiteDatabase db, String roomId,
                               String otherUserId, boolean online)
    {

        ContentValues values = new ContentValues();
        values.put("roomId", roomId);
        values.put("otherUserId", otherUserId);
        // The boolean is stored as 1 or 0 in the INTEGER column.
        values.put("online", online);
        db.insertWithOnConflict("privateRoomSubscribers", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void updateUserOnlineStatus(SQLiteDatabase db, String roomId,
                                              String userId, boolean online)
    {
        ContentValues values = new ContentValues();
        values.put("online", online);
        // Changes only an existing row for the pair; when there is none, nothing is added.
        db.update("privateRoomSubscribers", values,
                "roomId = ? AND otherUserId = ?", new String[] {
                roomId, userId
        });
    }

    public static void delete(SQLiteDatabase db, String roomId,
                               String otherUserId)
    {
        // Removes only this user's row in this room; other users in the room stay.
        db.delete("privateRoomSubscribers",
                "roomId = ? AND otherUserId = ?", new String[] {
                roomId, otherUserId
        });
    }

    public static void deleteRoom(SQLiteDatabase db, String roomId)
    {
        db.delete("privateRoomSubscribers", "roomId = ?", new String[] { roomId });
    }

    public static List<PrivateRoomSubscriber> getOthersInRoom(SQLiteDatabase db,
                                                              String roomId)
    {
        // Each result is built from the room id argument and the row's user id.
        Cursor cur = db.query(
            "privateRoomSubscribers",
            new String[] {
                    "otherUserId",
                    "online",
            },
            "roomId = ?",
            new String[] { roomId },
            null,
            null,
            null);

        List<PrivateRoomSubscriber> ret = new ArrayList<PrivateRoomSubscriber>();
        while (cur.moveToNext()) {
            String otherUserId = cur.getString(0);
            ret.add(new PrivateRoomSubscriber(roomId, otherUserId));
        }

        cur.close();

        return ret;
    }
}
