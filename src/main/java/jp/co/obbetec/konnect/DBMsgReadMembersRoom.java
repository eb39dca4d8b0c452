/*
 * Keeps one row per room that maps the room id to its latest read update id. The file also
 * creates, drops and checks the table, looks up a room's id and replaces it on write.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

class DBMsgReadMembersRoom
{
    private static final String[] ALL_COLUMNS = {
            "id",
            "updateId",
    };

    private DBMsgReadMembersRoom()
    {
    }

    public static void createTable(SQLiteDatabase db)
    {
        StringBuilder sql = new StringBuilder();

        sql.append("CREATE TABLE msg_read_members_rooms(");
        sql.append("id TEXT PRIMARY KEY,");
        sql.append("updateId TEXT)");
        db.execSQL(sql.toString());
    }

    public static void dropTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS msg_read_members_rooms");
    }

    public static boolean isTableExists(SQLiteDatabase db)
    {
        return DB.isTableExists(db, "msg_read_members_rooms");
    }

    /**
     * Returns the stored update id, or an empty string when the room has no row. Because id is the
     * primary key, the loop sees at most one row.
     */
    public static String get(SQLiteDatabase db, String roomId)
    {
        Cursor c = db.query("msg_read_members_rooms", ALL_COLUMNS, "id = ?", new String[] {
                roomId
          }, null, null, null, null);

        String ret = "";
        while (c.moveToNext()) {
            // Index 1 refers to updateId in the order of ALL_COLUMNS.
            ret = c.getString(1);
        }
        c.close();
        return ret;
    }

    /**
     * CONFLICT_REPLACE on the primary key overwrites an existing row for the room, so repeated
     * calls keep only the last id written.
     */
    public static void upsert(SQLiteDatabase db, String roomId, String roomReadUpdateId)
    {
        ContentValues values = new ContentValues();
        values.put("id", roomId);
        values.put("updateId", roomReadUpdateId);
        db.insertWithOnConflict("msg_read_members_rooms", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
