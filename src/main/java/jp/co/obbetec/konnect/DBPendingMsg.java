/*
 * Persists outgoing messages that have not been delivered yet, one row per message, with an
 * integer id that serves as the pending id. insert stores a message and returns that id. get and
 * getAllOfRoom rebuild UserMsg objects from rows and mark each one as sending when SendingMsgs
 * reports its pending id. delete, deleteAllOfRoom and setContainsNGWord act on rows by id or by
 * room. The recipient list is stored as one comma-joined string and split back on read.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class DBPendingMsg
{
    public static void createTable(SQLiteDatabase db)
    {
        StringBuilder sql = new StringBuilder();

        sql.append("CREATE TABLE pendingMsgs(");
        // INTEGER PRIMARY KEY makes id the SQLite rowid, so the value insert returns is the new
        // row's id.
        sql.append("id          INTEGER PRIMARY KEY,");
        sql.append("roomId      TEXT,");
        sql.append("body        TEXT,");
        sql.append("type        TEXT,");
        sql.append("data        TEXT,");
        sql.append("toUsers     TEXT,");
        sql.append("senderId    TEXT,");
        sql.append("extra       TEXT,");
        // Defaults to 0, so inserted rows start without the flag until setContainsNGWord sets it.
        sql.append("containsNGWord INTEGER DEFAULT 0)");
        db.execSQL(sql.toString());

        sql = new StringBuilder();

        // The index on roomId serves the per-room query and the per-room delete.
        sql.append("CREATE INDEX pendingMsgs_roomId_idx ON pendingMsgs(roomId)");

        db.execSQL(sql.toString());
    }

    public static void dropTable(SQLiteDatabase db)
    {
        db.execSQL("DROP INDEX IF EXISTS pendingMsgs_roomId_idx");

        db.execSQL("DROP TABLE IF EXISTS pendingMsgs");
    }

    public static boolean isTableExists(SQLiteDatabase db)
    {
        return DB.isTableExists(db, "pendingMsgs");
    }

    public static long insert(SQLiteDatabase db, String roomId, String body, String type,
                              String data, String[] toUsers, String senderId, String extra)
    {

        ContentValues values = new ContentValues();
        values.put("roomId", roomId);
        values.put("body", body);
        values.put("type", type);
        values.put("data", data);
        // Recipients are joined with ',', so [a, b] is stored as "a,b" and split back with the
        // same separator on read.
        values.put("toUsers", Util.join(toUsers, ","));
        values.put("senderId", senderId);
        values.put("extra", extra);
        // Returns the new row id, which is used as the pending id, or -1 if the insert fails.
        return db.insert("pendingMsgs", null, values);
    }

    public static void delete(SQLiteDatabase db, long id)
    {
        // The long id is bound as text, and SQLite applies the column's INTEGER affinity when
        // comparing, so the row still matches.
        db.delete("pendingMsgs", "id = ?", new String[] { "" + id });
    }

    public static void deleteAllOfRoom(SQLiteDatabase db, String roomId)
    {
        db.delete("pendingMsgs", "roomId = ?", new String[] { roomId });
    }

    /**
     * Rows come back in ascending id order, so the list follows insertion order. The room id is
     * taken from the argument rather than from the row.
     */
    public static List<UserMsg> getAllOfRoom(SQLiteDatabase db, String roomId)
    {
        Cursor cur = db.query(
            "pendingMsgs",
            new String[] {
                    "id",
                    "body",
                    "type",
                    "data",
                    "toUsers",
                    "senderId",
                    "extra",
                    "containsNGWord",
            },
            "roomId = ?",
            new String[] { roomId },
            null,
            null,
            "id ASC"
        );

        List<UserMsg> ret = new ArrayList<UserMsg>();
        while (cur.moveToNext()) {
            long id = cur.getLong(0);
            String body = cur.getString(1);
            String type = cur.isNull(2) ? null : cur.getString(2);
            String data = cur.isNull(3) ? null : cur.getString(3);
            String toUsers = cur.isNull(4) ? null : cur.getString(4);
            String senderId = cur.isNull(5) ? null : cur.getString(5);
            String extra = cur.isNull(6) ? null : cur.getString(6);
            // The flag is stored as 0 or 1, and any positive value counts as set.
            boolean containsNGWord = cur.getInt(7) > 0;
            UserMsg m = (UserMsg) Msg.createMsg(null, roomId, senderId, body, type, data,
                    Util.split(toUsers, ","), 0, 0, null, 0, extra);
            m.setContainsNGWord(containsNGWord);
            m.setPendingId(id);
            // Marks the message as in flight when SendingMsgs reports its pending id as currently
            // sending.
            m.setSending(SendingMsgs.isSending(m.getPendingId()));
            ret.add(m);
        }

        cur.close();

        return ret;
    }

    public static UserMsg get(SQLiteDatabase db, Long id)
    {
        Cursor cur = db.query(
            "pendingMsgs",
            new String[] {
                    "roomId",
                    "body",
                    "type",
                    "data",
                    "toUsers",
                    "senderId",
                    "extra",
                    "containsNGWord",
            },
            "id = ?",
            new String[] { "" + id },
            null,
            null,
            null
        );

        UserMsg ret = null;
        // When no row matches, the result stays null.
        if (cur.moveToNext()) {
            String roomId = cur.getString(0);
            String body = cur.getString(1);
            String type = cur.isNull(2) ? null : cur.getString(2);
            String data = cur.isNull(3) ? null : cur.getString(3);
            String toUsers = cur.isNull(4) ? null : cur.getString(4);
            String senderId = cur.isNull(5) ? null : cur.getString(5);
            String extra = cur.isNull(6) ? null : cur.getString(6);
            boolean containsNGWord = cur.getInt(7) > 0;
            ret = (UserMsg) Msg.createMsg(null, roomId, senderId, body, type, data,
                    Util.split(toUsers, ","), 0, 0, null, 0, extra);
            ret.setContainsNGWord(containsNGWord);
            ret.setPendingId(id);
            ret.setSending(SendingMsgs.isSending(ret.getPendingId()));
        }

        cur.close();

        return ret;
    }

    /**
     * Returns true when a row with this id existed and was updated, and false otherwise.
     */
    public static boolean setContainsNGWord(SQLiteDatabase db, long pendingId)
    {
        ContentValues values = new ContentValues();
        // The boolean is stored as 1 in the INTEGER column.
        values.put("containsNGWord", true);

        return db.update("pendingMsgs", values, "id = ?",
                new String[] { String.valueOf(pendingId) }) > 0;
    }
}
