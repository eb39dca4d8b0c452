/*
 * Holds the point ranges for user ranks in a SQLite table and answers which rank a point total
 * falls in and which rank comes next. upsert replaces rows by id, and getCurrentRank and
 * getNextRank query the min and max columns. Each rank also maps its id onto one of five drawable
 * icons.
 */
package jp.co.garrebex.knavi.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.co.garrebex.knavi.R;

public class Rank {

    private static final String TABLE = "rank";
    private static final String COL_ID = "id";
    private static final String COL_NAME = "name";
    private static final String COL_MIN = "min";
    private static final String COL_MAX = "max";

    private int mId;
    private String mName;
    private int mMin;
    private int mMax;

    /**
     * Picks the icon by remainder: id 7 gives 7 % 5 = 2, which is rank_2. Ids 0 to 4 map straight
     * across and higher ids wrap around.
     */
    public int getIconResId() {
        int[] resIds = new int[]{
                R.drawable.rank_0, R.drawable.rank_1, R.drawable.rank_2, R.drawable.rank_3, R.drawable.rank_4
        };
        return resIds[mId % resIds.length];
    }

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + "("
                + COL_ID + " INTEGER PRIMARY KEY,"
                + COL_NAME + " TEXT,"
                + COL_MIN + " INTEGER,"
                + COL_MAX + " INTEGER"
                + ")");
    }

    static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    }

    /**
     * CONFLICT_REPLACE overwrites any row with the same id in full, and all rows are written in
     * one transaction.
     */
    public static void upsert(List<Rank> ranks) {
        DBHelper.getDB().beginTransaction();
        for (Rank r : ranks) {
            DBHelper.getDB().insertWithOnConflict(TABLE, null, toContentValues(r), SQLiteDatabase.CONFLICT_REPLACE);
        }
        DBHelper.getDB().setTransactionSuccessful();
        DBHelper.getDB().endTransaction();
    }

    /**
     * Both bounds are inclusive, so with min 100 and max 199, points 100 and 199 both match. It
     * returns null when no range contains the point. If ranges overlap, the query has no ORDER BY,
     * so which match comes first is up to SQLite.
     */
    public static Rank getCurrentRank(int point) {
        Cursor c = DBHelper.getDB().query(TABLE, null, COL_MIN + " <= ? AND " + COL_MAX + " >= ?", new String[]{String.valueOf(point), String.valueOf(point)}, null, null, null);
        Rank r = null;
        if (c.moveToFirst()) {
            r = fromCursor(c);
        }
        c.close();
        return r;
    }

    /**
     * Takes the rank with the smallest min strictly above the point, limited to one row. With
     * ranks starting at 0, 100 and 200, point 150 gives the rank starting at 200. It returns null
     * when no higher rank exists.
     */
    public static Rank getNextRank(int point) {
        Cursor c = DBHelper.getDB().query(TABLE, null, COL_MIN + " > ?", new String[]{String.valueOf(point)}, null, null, COL_MIN + " ASC", "1");
        Rank r = null;
        if (c.moveToFirst()) {
            r = fromCursor(c);
        }
        c.close();
        return r;
    }

    /**
     * Reads columns by position in createTable order: id, name, min, max.
     */
    private static Rank fromCursor(Cursor c) {
        Rank r = new Rank();
        int index = 0;
        r.mId = c.getInt(index++);
        r.mName = c.getString(index++);
        r.mMin = c.getInt(index++);
        r.mMax = c.getInt(index++);
        return r;
    }

    private static ContentValues toContentValues(Rank r) {
        ContentValues val = new ContentValues();
        val.put(COL_ID, r.mId);
        val.put(COL_NAME, r.mName);
        val.put(COL_MIN, r.mMin);
        val.put(COL_MAX, r.mMax);
        return val;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getMin() {
        return mMin;
    }

    public void setMin(int min) {
        mMin = min;
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        mMax = max;
    }

}
