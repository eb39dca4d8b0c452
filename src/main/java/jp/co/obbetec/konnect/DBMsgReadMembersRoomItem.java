/*
 * Stores, for each room and message, who read the message and when, tagged with the update id of
 * the write that produced it. A unique index on room and message keeps one row per pair, so upsert
 * replaces earlier data. Reader lists are packed into one text column as comma-separated
 * userId:millis entries and unpacked again in find. syncAllUpdateId retags rows in bulk by
 * matching their current update id.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DBMsgReadMembersRoomItem
{
    /**
     * This order fixes the cursor indexes used below: 2 is messageId, 3 is updateId and 4 is
     * userIdTimestamp.
     */
    private static final String[] ALL_COLUMNS = {
            "_id",
            "roomId",
            "messageId",
            "updateId",
            "userIdTimestamp",
    };

    private DBMsgReadMembersRoomItem()
    {
    }

    public static void createTable(SQLiteDatabase db)
    {
        StringBuilder sql = new StringBuilder();

        sql.append("CREATE TABLE msg_read_members_room_items(");
        sql.append("_id             INT PRIMARY KEY,");
        sql.append("roomId          TEXT,");
        sql.append("messageId       TEXT,");
        sql.append("updateId        TEXT,");
        sql.append("userIdTimestamp TEXT)");
        db.execSQL(sql.toString());

        sql = new StringBuilder();

        // Uniqueness on (roomId, messageId) is what makes CONFLICT_REPLACE in upsert overwrite a
        // message's previous row instead of adding a second one.
        sql.append("CREATE UNIQUE INDEX msg_read_members_room_items_idx ");
        sql.append(" ON msg_read_members_room_items(roomId, messageId)");
        db.execSQL(sql.toString());
    }

    public static void dropTable(SQLiteDatabase db)
    {
        db.execSQL("DROP INDEX IF EXISTS msg_read_members_room_items_idx");

        db.execSQL("DROP TABLE IF EXISTS msg_read_members_room_items");
    }

    public static boolean isTableExists(SQLiteDatabase db)
    {
        return DB.isTableExists(db, "msg_read_members_room_items");
    }

    /**
     * Produces entries such as "u1:1000,u2:2000" using epoch milliseconds, and an empty list gives
     * an empty string. User ids must not contain ',' or ':', or they will not decode back intact.
     */
    private static String encodeUserIdTimestamp(List<Pair<String, Date>> datas)
    {
        StringBuilder s = new StringBuilder();
        for (Pair<String, Date> d : datas) {
            if (s.length() != 0) {
                s.append(',');
            }
            s.append(d.first).append(':').append(d.second.getTime());
        }
        return s.toString();
    }

    private static List<Pair<String, Date>> decodeUserIdTimestamp(String s)
    {
        List<Pair<String, Date>> ret = new ArrayList<Pair<String, Date>>();

        // Pieces that do not split into exactly two parts are skipped, so an empty string yields
        // an empty list. A time that is not numeric makes parseLong throw NumberFormatException.
        String[] ss = s.split(",");
        for (String s1 : ss) {
            String[] uidTimeSpl = s1.split(":");
            if (uidTimeSpl.length == 2) {
                long time = Long.parseLong(uidTimeSpl[1]);
                ret.add(new Pair(uidTimeSpl[0], new Date(time)));
            }
        }
        return ret;
    }

    public static Map<String, MsgReadMembers> find(SQLiteDatabase db, String roomId, List<String> messageIds)
    {
        Map<String, MsgReadMembers> ret = new HashMap<String, MsgReadMembers>();

        // With no message ids the query is skipped and an empty map is returned.
        if (messageIds.size() != 0) {
            // Bind arguments follow placeholder order, with roomId first and then each message id.
            // For example, ids [m1, m2] give "roomId = ? and messageId in (?,?)" bound to [room,
            // m1, m2].
            List<String> where = new ArrayList<String>();
            where.add(roomId);
            where.addAll(messageIds);

            Cursor c = db.query("msg_read_members_room_items", ALL_COLUMNS,
                    "roomId = ? and messageId in (" + createPlaceHolder(messageIds.size()) + ")"
                    , where.toArray(new String[where.size()]), null, null, null);

            while (c.moveToNext()) {

                String msgId = c.getString(2);
                String updateId = c.getString(3);

                List<Pair<String, Date>> uidTimes = decodeUserIdTimestamp(c.getString(4));

                MsgReadMembers d = new MsgReadMembers();
                d.setMessageId(msgId);
                d.setReadUpdateId(updateId);
                d.setUserIdDates(uidTimes);

                // Results are keyed by message id, and messages with no stored row are absent from
                // the map.
                ret.put(msgId, d);
            }

            c.close();
        }

        return ret;
    }

    /**
     * Builds count question marks joined by commas: 3 gives "?,?,?" and 0 gives an empty string.
     */
    private static String createPlaceHolder(int count)
    {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (s.length() != 0) {
                s.append(',');
            }
            s.append('?');
        }
        return s.toString();
    }

    public static void upsert(SQLiteDatabase db, String roomId, String readUpdateId, MsgReadMembers readData)
    {
        ContentValues values = new ContentValues();
        values.put("roomId", roomId);
        values.put("messageId", readData.getMessageId());
        values.put("updateId", readUpdateId);
        values.put("userIdTimestamp", encodeUserIdTimestamp(readData.getUserIdDates()));
        db.insertWithOnConflict("msg_read_members_room_items", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Only rows of this room whose updateId equals oldUpdateId change; rows tagged with other ids
     * keep their tags.
     */
    public static void syncAllUpdateId(SQLiteDatabase db, String roomId, String oldUpdateId, String newUpdateId)
    {
        ContentValues values = new ContentValues();
        values.put("updateId", newUpdateId);

        db.update("msg_read_members_room_items",
                values,
                "roomId = ? and updateId = ?",
                new String[] {
                        roomId,
                        oldUpdateId,
                }
        );
    }

    public static void dump(String tag, String indent, SQLiteDatabase db, String roomId)
    {
        // Lists the room's rows sorted by messageId, which is passed as the orderBy argument, and
        // logs the packed reader column as stored.
        Cursor c = db.query("msg_read_members_room_items",
                ALL_COLUMNS,
                "roomId = ?",
                new String[] {
                        roomId,
                },
                null, null, "messageId");

        while (c.moveToNext()) {
            Log.d(tag, indent + "msgId=" + c.getString(2) + ", updateId=" + c.getString(3) + ", userId_timestamps=" + c.getString(4));
        }

        c.close();
    }
}
