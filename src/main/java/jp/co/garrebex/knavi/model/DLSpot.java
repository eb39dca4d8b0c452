/*
 * Stores DLSpot records in the dlspot table, keyed by a text id. upsert writes a batch in one
 * transaction and replaces any row with the same id. The two get overloads read one record by id
 * or several by an id list. toContentValues and fromCursor convert between fields and columns, and
 * the plain getters and setters let callers fill a DLSpot before upsert.
 */
package jp.co.garrebex.knavi.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DLSpot {
    private static final String TABLE = "dlspot";

    private static final String COL_ID = "id";

    private static final String COL_LABEL = "label";

    private static final String COL_CATEGORY = "category";

    private static final String COL_LAT = "lat";

    private static final String COL_LON = "lon";

    private static final String COL_NAME = "name";

    private static final String COL_DESCRIPTION = "description";

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + "("
                + COL_ID + " TEXT PRIMARY KEY,"
                + COL_LABEL + " TEXT,"
                + COL_CATEGORY + " TEXT,"
                + COL_LAT + " REAL,"
                + COL_LON + " REAL,"
                + COL_NAME + " TEXT,"
                + COL_DESCRIPTION + " TEXT"
                + ")");
    }

    static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    }

    /**
     * CONFLICT_REPLACE makes a row with an existing id overwrite the old one, so this call both
     * inserts and updates. The transaction commits the whole batch together, and an empty
     * collection commits nothing.
     */
    public static void upsert(Collection<DLSpot> dlSpots) {
        DBHelper.getDB().beginTransaction();
        for (DLSpot dls : dlSpots) {
            DBHelper.getDB().insertWithOnConflict(TABLE, null, toContentValues(dls),
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
        DBHelper.getDB().setTransactionSuccessful();
        DBHelper.getDB().endTransaction();
    }

    /**
     * Returns null when no row has this id. Because id is the primary key, at most one row
     * matches.
     */
    public static DLSpot get(String id) {
        Cursor c = DBHelper.getDB().query(TABLE, null, COL_ID + " = ?", new String[] {
            id
        }, null, null, null);
        DLSpot dls = null;
        if (c.moveToFirst()) {
            dls = fromCursor(c);
        }
        c.close();
        return dls;
    }

    /**
     * Results come in the order the database yields them, not the order of ids. Ids with no row
     * are left out, and a repeated id yields its row only once.
     */
    public static List<DLSpot> get(List<String> ids) {
        Pair<String, String[]> selection = DBHelper.getSelectionsAndArgs("id", ids);
        Cursor c = DBHelper.getDB().query(TABLE, null, selection.first, selection.second, null,
                null, null);
        List<DLSpot> ret = new ArrayList<DLSpot>();
        while (c.moveToNext()) {
            ret.add(DLSpot.fromCursor(c));
        }
        c.close();
        return ret;
    }

    /**
     * Reads by position, which works because the query selects all columns in CREATE TABLE order:
     * id, label, category, lat, lon, name, description. Reordering or adding columns in
     * createTable needs the same change here.
     */
    private static DLSpot fromCursor(Cursor c) {
        DLSpot dls = new DLSpot();
        int col = 0;
        dls.mId = c.getString(col++);
        dls.mLabel = c.getString(col++);
        dls.mCategory = c.getString(col++);
        dls.mLat = c.getDouble(col++);
        dls.mLon = c.getDouble(col++);
        dls.mName = c.getString(col++);
        dls.mDescription = c.getString(col++);
        return dls;
    }

    /**
     * Key order does not matter here, because ContentValues is matched by column name, unlike
     * fromCursor.
     */
    private static ContentValues toContentValues(DLSpot dls) {
        ContentValues val = new ContentValues();
        val.put(COL_ID, dls.mId);
        val.put(COL_CATEGORY, dls.mCategory);
        val.put(COL_LABEL, dls.mLabel);
        val.put(COL_LAT, dls.mLat);
        val.put(COL_LON, dls.mLon);
        val.put(COL_NAME, dls.mName);
        val.put(COL_DESCRIPTION, dls.mDescription);
        return val;
    }

    private String mId;

    private String mLabel;

    private String mCategory;

    private double mLat;

    private double mLon;

    private String mName;

    private String mDescription;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public double getLat() {
        return mLat;
    }

    public void setLat(double lat) {
        mLat = lat;
    }

    public double getLon() {
        return mLon;
    }

    public void setLon(double lon) {
        mLon = lon;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

}
