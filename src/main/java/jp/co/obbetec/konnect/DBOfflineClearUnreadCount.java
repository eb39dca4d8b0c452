/*
 * Records, per room, the last message id up to which the unread count was cleared while offline.
 * save keeps only the latest value for each room. getAll returns every row as two parallel lists,
 * and reset empties the table.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

class DBOfflineClearUnreadCount
{
    public static void createTable(SQLiteDatabase db)
    {
        StringBuilder sql = new StringBuilder();

        sql.append("CREATE TABLE offlineClearUnreadCount(");
        sql.append("roomId    TEXT PRIMARY KEY,");
        sql.append("lastMsgId TEXT)");

        db.execSQL(sql.toString());
    }

    public static void dropTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS offlineClearUnreadCount");
    }

    public static boolean isTableExists(SQLiteDatabase db)
    {
        return DB.isTableExists(db, "offlineClearUnreadCount");
    }

    /**
     * roomId is the primary key, so CONFLICT_REPLACE overwrites an earlier entry for the same room
     * instead of failing.
     */
    public static void save(SQLiteDatabase db, String roomId, String lastMsgId)
    {
        ContentValues values = new ContentValues();
        values.put("roomId", roomId);
        values.put("lastMsgId", lastMsgId);
        db.insertWithOnConflict("offlineClearUnreadCount", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Both lists are cleared first and then filled in step, so index i in each list refers to the
     * same row. No orderBy is given, so row order is not fixed.
     */
    public static void getAll(SQLiteDatabase db, List<String> roomIds, List<String> lastMsgIds)
    {
        roomIds.clear();
        lastMsgIds.clear();

        Cursor cur = db.query(
            "offlineClearUnreadCount",
            new String[]{ "roomId", "lastMsgId" },
            null,
            null,
            null,
            null,
            null
        );

        while (cur.moveToNext()) {
            String roomId = cur.getString(0);
            String lastMsgId = cur.getString(1);
            roomIds.add(roomId);
            lastMsgIds.add(lastMsgId);
        }

        cur.close();
    }

    /**
     * Deletes every row but keeps the table.
     */
    public static void reset(SQLiteDatabase db)
    {
        db.delete("offlineClearUnreadCount", null, null);
    }
}
