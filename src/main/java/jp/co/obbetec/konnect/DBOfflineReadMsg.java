/*
 * Queues the ids of messages read while offline, each tied to its room. save adds a batch inside
 * one transaction, getAllRoomsAndMsgs groups the queue by room, and clearRoom drops one room's
 * entries.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class DBOfflineReadMsg
{
    public static void createTable(SQLiteDatabase db)
    {
        StringBuilder sql = new StringBuilder();

        sql.append("CREATE TABLE offlineReadMsgs(");
        sql.append("msgId    TEXT PRIMARY KEY,");
        sql.append("roomId   TEXT)");

        db.execSQL(sql.toString());
    }

    public static void dropTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS offlineReadMsgs");
    }

    public static boolean isTableExists(SQLiteDatabase db)
    {
        return DB.isTableExists(db, "offlineReadMsgs");
    }

    /**
     * A single transaction for the whole batch commits all the inserts together. msgId is the
     * primary key and CONFLICT_IGNORE skips ids already stored, so a repeated id keeps the room it
     * was first saved with.
     */
    public static void save(SQLiteDatabase db, String roomId, String[] msgIds)
    {
        db.beginTransaction();
        for (String msgId : msgIds) {
            ContentValues values = new ContentValues();
            values.put("msgId", msgId);
            values.put("roomId", roomId);
            db.insertWithOnConflict("offlineReadMsgs", null, values,
                    SQLiteDatabase.CONFLICT_IGNORE);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public static Map<String, List<String>> getAllRoomsAndMsgs(SQLiteDatabase db)
    {
        // The TreeMap keeps room ids in sorted order, and each list holds that room's message ids
        // in cursor order.
        Map<String, List<String>> ret = new TreeMap<String, List<String>>();

        Cursor cur = db.query(
            "offlineReadMsgs",
            new String[]{ "msgId", "roomId" },
            null,
            null,
            null,
            null,
            null
        );

        while (cur.moveToNext()) {
            String msgId = cur.getString(0);
            String roomId = cur.getString(1);
            // A room's list is created on its first row, so later rows for that room append to the
            // same list.
            List<String> msgIds = ret.get(roomId);
            if (msgIds == null) {
                msgIds = new ArrayList<String>();
                ret.put(roomId, msgIds);
            }
            msgIds.add(msgId);
        }

        cur.close();

        return ret;
    }

    public static void clearRoom(SQLiteDatabase db, String roomId)
    {
        db.delete("offlineReadMsgs", "roomId = ?", new String[]{ roomId });
    }
}
