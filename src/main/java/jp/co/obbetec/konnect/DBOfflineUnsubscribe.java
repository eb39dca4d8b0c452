/*
 * Keeps the set of room ids unsubscribed while offline. save adds a room once, getAll copies every
 * id into the caller's list, and reset clears the table.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

class DBOfflineUnsubscribe
{
    public static void createTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE offlineUnsubscribes(roomId TEXT PRIMARY KEY)");
    }

    public static void dropTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS offlineUnsubscribes");
    }

    public static boolean isTableExists(SQLiteDatabase db)
    {
        return DB.isTableExists(db, "offlineUnsubscribes");
    }

    /**
     * roomId is the primary key and CONFLICT_IGNORE drops a repeat, so saving the same room twice
     * leaves one row.
     */
    public static void save(SQLiteDatabase db, String roomId)
    {
        ContentValues values = new ContentValues();
        values.put("roomId", roomId);
        db.insertWithOnConflict("offlineUnsubscribes", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Clears the list before filling it, so it ends up holding only the stored ids, or nothing
     * when the table is empty.
     */
    public static void getAll(SQLiteDatabase db, List<String> roomIds)
    {
        roomIds.clear();

        Cursor cur = db.query(
            "offlineUnsubscribes",
            new String[]{ "roomId" },
            null,
            null,
            null,
            null,
            null
        );

        while (cur.moveToNext()) {
            String roomId = cur.getString(0);
            roomIds.add(roomId);
        }

        cur.close();
    }

    public static void reset(SQLiteDatabase db)
    {
        db.delete("offlineUnsubscribes", null, null);
    }
}
