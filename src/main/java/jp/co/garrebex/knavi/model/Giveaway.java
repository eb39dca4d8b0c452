/*
 * Keeps giveaway tiers, each a stamp count and a name, in the giveaway table. It answers which
 * tier a given stamp count has reached and which tier comes next. Both lookups filter and sort on
 * stamp_number and take a single row.
 */
package jp.co.garrebex.knavi.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class Giveaway {
    private static final String TABLE = "giveaway";
    private static final String COL_ID = "id";
    private static final String COL_STAMP_NUMBER = "stamp_number";
    private static final String COL_NAME = "name";

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + "("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + COL_STAMP_NUMBER + " INTEGER,"
                + COL_NAME + " TEXT"
                + ")");
    }

    static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    }

    /**
     * Each object becomes a plain insert without its id, so SQLite assigns a new autoincrement id.
     * Every call therefore adds rows rather than replacing existing ones.
     */
    public static void upsert(List<Giveaway> giveaways) {
        DBHelper.getDB().beginTransaction();
        for (Giveaway g : giveaways) {
            DBHelper.getDB().insert(TABLE, null, toContentValues(g));
        }
        DBHelper.getDB().setTransactionSuccessful();
        DBHelper.getDB().endTransaction();
    }

    /**
     * Returns the highest tier whose stamp_number is at most nStamps. For example, with tiers at 5
     * and 10 stamps, nStamps 7 returns the 5-stamp tier and nStamps 3 returns null.
     */
    public static Giveaway getCurrentGiveaway(int nStamps) {
        Cursor c = DBHelper.getDB().query(TABLE, null, COL_STAMP_NUMBER + " <= ?",
                new String[] {
                    String.valueOf(nStamps)
                }, null, null, COL_STAMP_NUMBER + " DESC", "1");
        Giveaway g = null;
        if (c.moveToFirst()) {
            g = fromCursor(c);
        }
        c.close();
        return g;
    }

    /**
     * Returns the lowest tier strictly above nStamps. With tiers at 5 and 10, nStamps 5 returns
     * the 10-stamp tier and nStamps 10 returns null.
     */
    public static Giveaway getNextGiveaway(int nStamps) {
        Cursor c = DBHelper.getDB().query(TABLE, null, COL_STAMP_NUMBER + " > ?",
                new String[] {
                    String.valueOf(nStamps)
                }, null, null, COL_STAMP_NUMBER + " ASC", "1");
        Giveaway g = null;
        if (c.moveToFirst()) {
            g = fromCursor(c);
        }
        c.close();
        return g;
    }

    /**
     * Column positions follow createTable: id, stamp_number, name.
     */
    private static Giveaway fromCursor(Cursor c) {
        Giveaway g = new Giveaway();
        int col = 0;
        g.mId = c.getInt(col++);
        g.mStampNumber = c.getInt(col++);
        g.mName = c.getString(col++);
        return g;
    }

    private static ContentValues toContentValues(Giveaway g) {
        ContentValues val = new ContentValues();
        val.put(COL_STAMP_NUMBER, g.mStampNumber);
        val.put(COL_NAME, g.mName);
        return val;
    }

    private int mId;

    private int mStampNumber;

    private String mName;

    public int getStampNumber() {
        return mStampNumber;
    }

    public void setStampNumber(int stampNumber) {
        mStampNumber = stampNumber;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

}
