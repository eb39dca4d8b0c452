/*
 * Keeps per-user notifications in a local SQLite table and converts them to and from objects.
 * Instances come either from a server UserMsg, whose extra string picks the Type, or from a local
 * check-in that gets a random UUID id. The static methods all go through DBHelper.getDB(): upsert
 * writes rows inside one transaction, getAll reads them back newest first through fromCursor, and
 * markReadAll and getUnreadCount work on the read column. upsert never writes the read column, so
 * on insert it takes the column default.
 */
package jp.co.garrebex.knavi.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import jp.co.obbetec.konnect.KONNECTStub;
import jp.co.obbetec.konnect.UserMsg;

public class PrivateNotification extends Notification {

    /**
     * Each constant carries the integer stored in the type column, and fromValue maps that integer
     * back when rows are read.
     */
    public static enum Type {

        MY_PHOTO_COMMENTED(1),          //自分の投稿にコメントがついた
        OTHER_PHOTO_COMMENTED(2),       //スタンプラリースポットの他の人の投稿にコメントがついた
        MY_PHOTO_LIKED(3),              //自分の投稿にいいね！がついた
        MY_PHOTO_PICKED_UP(4),          //自分の投稿がピックアップされた
        MY_COMMENT_PICKED_UP(5),        //自分のコメントがピックアップされた
        CHECK_IN(6),                    //ユーザー自身のチェックイン
        ;

        public final int value;

        private Type(int val) {
            value = val;
        }

        /**
         * Linear search over the constants that returns null for an integer matching none, such as
         * 7, so a row with an unknown type gives a notification whose getType() is null.
         */
        public static Type fromValue(int val) {
            for (Type e : values()) {
                if (e.value == val) {
                    return e;
                }
            }
            return null;
        }

        /**
         * Maps the message extra string to a type. CHECK_IN has no extra, so it only comes from
         * the check-in constructor, and any other extra, null included, gives null.
         */
        public static Type fromMsgExtra(String extra) {
            return TextUtils.equals(extra, "my-photo") ? MY_PHOTO_COMMENTED
                    : TextUtils.equals(extra, "other-photo") ? OTHER_PHOTO_COMMENTED
                    : TextUtils.equals(extra, "like") ? MY_PHOTO_LIKED
                    : TextUtils.equals(extra, "pickup-photo") ? MY_PHOTO_PICKED_UP
                    : TextUtils.equals(extra, "pickup-comment") ? MY_COMMENT_PICKED_UP : null;
        }

    }

    /**
     * The column order in createTable must match the positional reads in fromCursor.
     */
    static final String TABLE = "private_notification";
    static final String COL_ID = "id";
    static final String COL_TIME = "time";
    static final String COL_TYPE = "type";
    static final String COL_TARGET_ID = "target_id";
    static final String COL_DATA = "data";
    static final String COL_READ = "read";

    private String mId;
    private long mTime;
    private Type mType;
    private String mTargetId;
    private String mData;
    private boolean mRead;

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + "("
                + COL_ID + " TEXT PRIMARY KEY,"
                + COL_TIME + " INTEGER,"
                + COL_TYPE + " INTEGER,"
                + COL_TARGET_ID + " TEXT,"
                + COL_DATA + " TEXT,"
                + COL_READ + " INTEGER DEFAULT 0"
                + ")");
    }

    static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    }

    public static void upsert(PrivateNotification pn) {
        upsert(Arrays.asList(pn));
    }

    /**
     * For each notification it first looks up the id, then inserts the row or updates every column
     * except read, so an existing row keeps its read state. All writes share one transaction that
     * is marked successful only after the loop. If one id appears twice in the list, the first
     * entry inserts and the later one overwrites it.
     */
    public static void upsert(List<PrivateNotification> notifications) {
        DBHelper.getDB().beginTransaction();
        for (PrivateNotification pn : notifications) {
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
     * Sets read to 1 on every row, since the update has no WHERE clause.
     */
    public static void markReadAll() {
        ContentValues val = new ContentValues();
        val.put(COL_READ, 1);
        DBHelper.getDB().update(TABLE, val, null, null);
    }

    /**
     * Counts rows whose read value is 0, and returns 0 if the cursor yields no row.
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

    public static List<PrivateNotification> getAll() {
        // A null projection returns all columns in table order, which fromCursor depends on. Rows
        // come newest time first.
        Cursor c = DBHelper.getDB().query(TABLE, null, null, null, null, null, COL_TIME + " DESC");
        List<PrivateNotification> ret = new ArrayList<>();
        while (c.moveToNext()) {
            ret.add(fromCursor(c));
        }
        c.close();
        return ret;
    }

    /**
     * Reads positions 0 to 5 in createTable order, so reordering the table columns would shift
     * every field. Any non-zero read integer counts as read.
     */
    private static PrivateNotification fromCursor(Cursor c) {
        PrivateNotification pn = new PrivateNotification();
        int index = 0;
        pn.mId = c.getString(index++);
        pn.mTime = c.getLong(index++);
        pn.mType = Type.fromValue(c.getInt(index++));
        pn.mTargetId = c.getString(index++);
        pn.mData = c.getString(index++);
        pn.mRead = c.getInt(index++) != 0;
        return pn;
    }

    /**
     * Leaves out the read column, so an insert takes the default 0 and an update leaves it
     * unchanged. mType must be non-null here, or reading its value throws a NullPointerException.
     */
    private static ContentValues toContentValues(PrivateNotification pn) {
        ContentValues val = new ContentValues();
        val.put(COL_ID, pn.mId);
        val.put(COL_TIME, pn.mTime);
        val.put(COL_TYPE, pn.mType.value);
        val.put(COL_TARGET_ID, pn.mTargetId);
        val.put(COL_DATA, pn.mData);
        return val;
    }

    /**
     * Used by fromCursor, which fills the fields directly.
     */
    PrivateNotification() {

    }

    public PrivateNotification(UserMsg userMsg) {
        this.mId = userMsg.getId();
        this.mTime = userMsg.getDate();
        this.mType = Type.fromMsgExtra(userMsg.getExtra());
        this.mTargetId = KONNECTStub.getData(userMsg);
        this.mData = userMsg.getText();

        // Rejects messages whose extra matches no type, so every notification built from a message
        // has a type.
        if (this.mType == null) {
            throw new RuntimeException("Notification type is invalid");
        }
    }

    /**
     * チェックイン通知は新規作成してもサーバー未送信
     */
    public PrivateNotification(String spotId, long time) {
        // A random UUID becomes the primary key because a local check-in has no server message id.
        // The spot id goes into the target id and data stays null.
        this.mId = UUID.randomUUID().toString();
        this.mTime = time;
        this.mType = Type.CHECK_IN;
        this.mTargetId = spotId;
        this.mData = null;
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

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }

    public String getTargetId() {
        return mTargetId;
    }

    public void setTargetId(String targetId) {
        mTargetId = targetId;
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
