/*
 * Holds one last message id per room for history cleared while offline. getAll hands the rows back
 * as two parallel lists, and reset deletes every row.
 */
package jp.co.obbetec.konnect;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

class DBOfflineClearHistory
{
    public static void createTable(SQLiteDatabase db)
    {
        StringBuilder sql = new StringBuilder();

        sql.append("CREATE TABLE offlineClearHistories(");
        sql.append("roomId    TEXT PRIMARY KEY,");
        sql.append("lastMsgId TEXT)");

        db.execSQL(sql.toString());
    }

    public static void dropTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS offlineClearHistories");
    }

    public static boolean isTableExists(SQLiteDatabase db)
    {
        return DB.isTableExists(db, "offlineClearHistories");
    }

    /**
     * Clears both output lists, then appends to them in step, so roomIds.get(i) pairs with
     * lastMsgIds.get(i). With no rows both lists stay empty, and row order is not fixed because no
     * orderBy is given.
     */
    public static void getAll(SQLiteDatabase db, List<String> roomIds, List<String> lastMsgIds)
    {
        roomIds.clear();
        lastMsgIds.clear();

        Cursor cur = db.query(
            "offlineClearHistories",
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
     * A null where clause deletes every row, while the table itself remains.
     */
    public static void reset(SQLiteDatabase db)
    {
        db.delete("offlineClearHistories", null, null);
    }
}
