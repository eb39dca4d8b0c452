/*
 * Keeps a record of which screen was viewed, by which user and when, as rows of a SQLite table.
 * The String constructor stamps the current user's id and the current time, both as epoch
 * milliseconds and as formatted text. upsert inserts rows one at a time, as a batch in one
 * transaction, or on a background thread, and get reads them back oldest first by the millisecond
 * time, optionally only those after a given time. fromCursor reads columns by position, so it
 * depends on the column order set in createTable.
 */
package jp.co.garrebex.knavi.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.datdo.mobilib.util.MblUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 画面の閲覧履歴を表すクラス
 */
public class BrowsingHistory {

    public static final String TABLE_NAME = "browsing_history";

    public static final String COL_ID = "id";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_SCREEN_NAME = "screen_name";
    public static final String COL_BROWSED_TIME = "browsed_time";
    public static final String COL_BROWSED_SYSTEM_TIME = "browsed_system_time";


    private int mId;
    private String mUserId;
    private String mScreenName;
    private String mBrowsedTime;
    private long mBrowsedSystemTime;

    public BrowsingHistory() {
        // do nothing
    }

    /**
     * The user id comes from User.getMe() at construction. Both time fields come from one
     * System.currentTimeMillis() reading, the text one formatted as yyyy/MM/dd HH:mm:ss in the
     * default time zone.
     */
    public BrowsingHistory(String screenName) {
        this.mUserId = User.getMe().getId();
        this.mScreenName = screenName;
        this.mBrowsedSystemTime = System.currentTimeMillis();
        Date now = new Date(mBrowsedSystemTime);
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        this.mBrowsedTime = df.format(now);
    }

    /**
     * create table
     *
     * @param db the database
     */
    static void createTable(SQLiteDatabase db) {
        // This column order must stay in step with the positional reads in fromCursor and with the
        // projection in get(String, long).
        db.execSQL( //
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" //
                        + "id INTEGER PRIMARY KEY AUTOINCREMENT," //
                        + "user_id TEXT, " //
                        + "screen_name TEXT, " //
                        + "browsed_time TEXT, " //
                        + "browsed_system_time INTEGER" //
                        + " )" //
        );
    }

    /**
     * drop table
     *
     * @param db the database
     */
    static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    public static void upsert(BrowsingHistory log) {
        SQLiteDatabase db = DBHelper.getDB();
        db.insert(TABLE_NAME, null, toContentValues(log));
    }

    /**
     * Each row is inserted through upsert(BrowsingHistory), and the transaction is marked
     * successful only after the loop completes; an empty list begins and commits a transaction
     * with no inserts.
     */
    public static void upsert(List<BrowsingHistory> logs) {

        SQLiteDatabase db = DBHelper.getDB();
        db.beginTransaction();
        for (BrowsingHistory log : logs) {
            upsert(log);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns at once and the insert runs later on a background thread, so a read made right after
     * may not see the row yet.
     */
    public static void upsertOnAsyncThread(final BrowsingHistory log) {
        MblUtils.executeOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                BrowsingHistory.upsert(log);
            }
        });
    }

    /**
     * logCount becomes the SQL LIMIT, so 50 returns the 50 oldest rows by browsed_system_time.
     */
    public static List<BrowsingHistory> get(int logCount) {
        SQLiteDatabase db = DBHelper.getDB();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null,  //
                COL_BROWSED_SYSTEM_TIME + " ASC ", String.valueOf(logCount));
        List<BrowsingHistory> ret = new ArrayList<BrowsingHistory>();
        while (c.moveToNext()) {
            ret.add(BrowsingHistory.fromCursor(c));
        }
        c.close();
        return ret;
    }

    /**
     * Keeps rows strictly later than lastBrowsingHistoryTime, and a null logCount means no limit.
     * The explicit column list matches the positions fromCursor reads.
     */
    public static List<BrowsingHistory> get(String logCount, long lastBrowsingHistoryTime) {
        SQLiteDatabase db = DBHelper.getDB();
        Cursor c = db.query(TABLE_NAME,new String[]{COL_ID, COL_USER_ID, COL_SCREEN_NAME, COL_BROWSED_TIME, COL_BROWSED_SYSTEM_TIME} , //
                COL_BROWSED_SYSTEM_TIME + " > ? ",  //
                new String[]{String.valueOf(lastBrowsingHistoryTime)}, null, null, COL_BROWSED_SYSTEM_TIME + " ASC ", logCount);
        List<BrowsingHistory> ret = new ArrayList<BrowsingHistory>();
        while (c.moveToNext()) {
            ret.add(BrowsingHistory.fromCursor(c));
        }
        c.close();
        return ret;
    }

    public static void deleteAll() {
        SQLiteDatabase db = DBHelper.getDB();
        db.delete(TABLE_NAME, null, null);
    }

    private static BrowsingHistory fromCursor(Cursor c) {
        BrowsingHistory d = new BrowsingHistory();
        int idx = 0; // idx start with 0
        d.mId = c.getInt(idx++);
        d.mUserId = c.getString(idx++);
        d.mScreenName = c.getString(idx++);
        d.mBrowsedTime = c.getString(idx++);
        d.mBrowsedSystemTime = c.getLong(idx);

        return d;
    }


    /**
     * id is left out so AUTOINCREMENT assigns it, and null strings are stored as SQL NULL.
     */
    private static ContentValues toContentValues(BrowsingHistory data) {
        ContentValues ret = new ContentValues();
        ret.put(COL_USER_ID, data.mUserId);
        ret.put(COL_SCREEN_NAME, data.mScreenName);
        ret.put(COL_BROWSED_TIME, data.mBrowsedTime);
        ret.put(COL_BROWSED_SYSTEM_TIME, data.mBrowsedSystemTime);
        return ret;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setUserid(String userid) {
        this.mUserId = userid;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setScreenName(String screenName) {
        this.mScreenName = screenName;
    }

    public String getScreenName() {
        return mScreenName;
    }

    public void setBrowsedTime(String browsedTime) {
        this.mBrowsedTime = browsedTime;
    }

    public String getBrowsedTime() {
        return mBrowsedTime;
    }

    public void setBrowsedSystemTime(long browsedSystemTime) {
        this.mBrowsedSystemTime = browsedSystemTime;
    }

    public long getBrowsedSystemTime() {
        return mBrowsedSystemTime;
    }
}
