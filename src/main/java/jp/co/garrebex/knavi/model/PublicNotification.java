/*
 * Stores notifications that carry only a time and a data string in their own SQLite table, using
 * the same access pattern as the private kind. upsert checks each id and then inserts or updates
 * inside one transaction, getAll returns rows newest first, and markReadAll and getUnreadCount
 * drive the read flag. Objects are either rebuilt from rows by fromCursor or created locally with
 * a random UUID id.
 */
package jp.co.garrebex.knavi.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class PublicNotification extends Notification {

    static final String TABLE = "public_notification";
    static final String COL_ID = "id";
    static final String COL_TIME = "time";
    static final String COL_DATA = "data";
    static final String COL_READ = "read";

    private String mId;
    private long mTime;
    private String mData;
    private boolean mRead;

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + "("
                + COL_ID + " TEXT PRIMARY KEY,"
                + COL_TIME + " INTEGER,"
                + COL_DATA + " TEXT,"
                + COL_READ + " INTEGER DEFAULT 0"
                + ")");
    }

    static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    }

    public static void upsert(PublicNotification pn) {
        upsert(Arrays.asList(pn));
    }

    /**
     * For each item, an id lookup decides between insert and update, and the whole loop runs in
     * one transaction that is committed after the last item. Because toContentValues leaves out
     * read, an update keeps the row's read flag.
     */
    public static void upsert(List<PublicNotification> notifications) {
        DBHelper.getDB().beginTransaction();
        for (PublicNotification pn : notifications) {
            Cursor c = DBHelper.getDB().query(TABLE, new String[]{COL_ID}, COL_ID + " = ?", new String[]{pn.getId()}, null, null, null);
            boolean existing = c.moveToFirst();
            c.close();
            if (!existing) {
                DBHelper.getDB().insert(TABLE, null, toContentValues(pn));
            } else {
                DBHelper.getDB().update(TABLE, toContentValues(pn), COL_ID + " = ?", new String[]{pn.getId()});
            }
        }
        DBHelper.getDB().setTransactionSuccessful();
        DBHelper.getDB().endTransaction();
    }

    /**
     * Marks every row as read, with no filter by id or time.
     */
    public static void markReadAll() {
        ContentValues val = new ContentValues();
        val.put(COL_READ, 1);
        DBHelper.getDB().update(TABLE, val, null, null);
    }

    /**
     * Rows that were never marked read keep the column default 0 and are counted here. With no
     * rows the count is 0.
     */
    public static int getUnreadCount() {
        Cursor c = DBHelper.getDB().rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE " + COL_READ + " = 0", null);
        int ret = 0;
        if (c.moveToFirst()) {
            ret = c.getInt(0);
        }
        c.close();
        return ret;
    }

    public static List<PublicNotification> getAll() {
        // Newest time first. The null projection yields all four columns in table order, which
        // fromCursor needs.
        Cursor c = DBHelper.getDB().query(TABLE, null, null, null, null, null, COL_TIME + " DESC");
        List<PublicNotification> ret = new ArrayList<>();
        while (c.moveToNext()) {
            ret.add(fromCursor(c));
        }
        c.close();
        return ret;
    }

    /**
     * Reads positions 0 to 3 in createTable order: id, time, data, read. Any non-zero read value
     * counts as read.
     */
    private static PublicNotification fromCursor(Cursor c) {
        PublicNotification pn = new PublicNotification();
        int index = 0;
        pn.mId = c.getString(index++);
        pn.mTime = c.getLong(index++);
        pn.mData = c.getString(index++);
        pn.mRead = c.getInt(index++) != 0;
        return pn;
    }

    /**
     * Writes no read value, so new rows start unread through the column default.
     */
    private static ContentValues toContentValues(PublicNotification pn) {
        ContentValues val = new ContentValues();
        val.put(COL_ID, pn.mId);
        val.put(COL_TIME, pn.mTime);
        val.put(COL_DATA, pn.mData);
        return val;
    }

    PublicNotification() {

    }

    /**
     * Each call gets a fresh UUID, so two objects made from the same data string become two
     * separate rows when upserted.
     */
    public PublicNotification(String data, long time) {
        this.mId = UUID.randomUUID().toString();
        this.mTime = time;
        this.mData = data;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        mData = data;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean read) {
        mRead = read;
    }

}
