/*
 * Maps beacons to spots in the ibeacon table, keyed by proximity UUID, major id, minor id and spot
 * id, so one beacon can be linked to several spots. Rows are written with replace-on-conflict
 * upserts, removed per spot, and read either per spot or by the beacon's three ids.
 * toContentValues and fromCursor translate between fields and columns.
 */
package jp.co.garrebex.knavi.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for iBeacon
 */
public class IBeacon {

    public static final String TABLE = "ibeacon";

    public static final String COL_PROXIMITY_UUID = "proximity_uuid";

    public static final String COL_MAJOR_ID = "major_id";

    public static final String COL_MINOR_ID = "minor_id";

    public static final String COL_MAJOR_ID_HEX = "major_id_hex";

    public static final String COL_MINOR_ID_HEX = "minor_id_hex";

    public static final String COL_SPOT_ID = "spot_id";

    /**
     * The composite primary key includes spot_id. The same UUID, major and minor under a different
     * spot is therefore a separate row, while a repeat under the same spot replaces the old row in
     * upsert.
     */
    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + "("
                + COL_PROXIMITY_UUID + " TEXT,"
                + COL_MAJOR_ID + " INTEGER,"
                + COL_MINOR_ID + " INTEGER,"
                + COL_MAJOR_ID_HEX + " TEXT,"
                + COL_MINOR_ID_HEX + " TEXT,"
                + COL_SPOT_ID + " TEXT,"
                + "PRIMARY KEY(" + TextUtils
                        .join(",", new String[] {
                                COL_PROXIMITY_UUID, COL_MAJOR_ID, COL_MINOR_ID, COL_SPOT_ID
        }) + ")" + ")");
    }

    static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    }

    /**
     * Each beacon is written in its own statement. A row with the same four key values is
     * replaced, including its hex columns.
     */
    public static void upsert(List<IBeacon> iBeacons) {
        for (IBeacon iBc : iBeacons) {
            DBHelper.getDB().insertWithOnConflict(TABLE, null, toContentValues(iBc),
                    SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static void delete(String spotId) {
        DBHelper.getDB().delete(TABLE, COL_SPOT_ID + " = ?", new String[] {
            spotId
        });
    }

    public static List<IBeacon> getBySpot(String spotId) {
        Cursor c = DBHelper.getDB().query(TABLE, null, COL_SPOT_ID + " = ?", new String[] {
            spotId
        }, null, null, null);
        List<IBeacon> ret = new ArrayList<IBeacon>();
        while (c.moveToNext()) {
            IBeacon iBc = fromCursor(c);
            ret.add(iBc);
        }
        c.close();
        return ret;
    }

    /**
     * Lower-cases the UUID before comparing, while toContentValues stores it as given, so only
     * rows whose stored UUID is lower case can match. LIMIT 1 returns just one row when the same
     * beacon ids are linked to several spots, and the method returns null when none match.
     */
    public static IBeacon getByIds(String proximityUuid, int majorId, int minorId) {
        Cursor c = DBHelper.getDB().query(TABLE, null,
                COL_PROXIMITY_UUID + " = ? AND " + COL_MAJOR_ID + " = ? AND " + COL_MINOR_ID
                        + " = ?",
                new String[] {
                        proximityUuid.toLowerCase(), String.valueOf(majorId),
                        String.valueOf(minorId)
                }, null, null, null, "1");
        IBeacon ret = null;
        if (c.moveToFirst()) {
            ret = fromCursor(c);
        }
        c.close();
        return ret;
    }

    private static ContentValues toContentValues(IBeacon iBc) {
        ContentValues val = new ContentValues();
        val.put(COL_PROXIMITY_UUID, iBc.getProximityUUID());
        val.put(COL_MAJOR_ID, iBc.getMajorID());
        val.put(COL_MINOR_ID, iBc.getMinorID());
        val.put(COL_MAJOR_ID_HEX, iBc.mMajorIDHex);
        val.put(COL_MINOR_ID_HEX, iBc.mMinorIDHex);
        val.put(COL_SPOT_ID, iBc.getSpotId());
        return val;
    }

    /**
     * Positions follow createTable: uuid, major, minor, major hex, minor hex, spot id.
     */
    private static IBeacon fromCursor(Cursor c) {
        IBeacon iBc = new IBeacon();
        int col = 0;
        iBc.mProximityUUID = c.getString(col++);
        iBc.mMajorID = c.getInt(col++);
        iBc.mMinorID = c.getInt(col++);
        iBc.mMajorIDHex = c.getString(col++);
        iBc.mMinorIDHex = c.getString(col++);
        iBc.mSpotId = c.getString(col++);
        return iBc;
    }

    private String mProximityUUID;

    /**
     * Starts at -1 rather than 0, and toContentValues stores whatever value is held.
     */
    private int mMajorID = -1;

    private int mMinorID = -1;

    private String mMajorIDHex;

    private String mMinorIDHex;

    private String mSpotId;

    /**
     * Kept only in memory: toContentValues skips it and fromCursor leaves it at 0.
     */
    private long mDetectedTime;

    public String getProximityUUID() {
        return mProximityUUID;
    }

    public void setProximityUUID(String proximityUUID) {
        mProximityUUID = proximityUUID;
    }

    public int getMajorID() {
        return mMajorID;
    }

    public void setMajorID(int majorID) {
        mMajorID = majorID;
    }

    public int getMinorID() {
        return mMinorID;
    }

    public void setMinorID(int minorID) {
        mMinorID = minorID;
    }

    public String getMajorIDHex() {
        return mMajorIDHex;
    }

    public void setMajorIDHex(String majorIDHex) {
        mMajorIDHex = majorIDHex;
    }

    public String getMinorIDHex() {
        return mMinorIDHex;
    }

    public void setMinorIDHex(String minorIDHex) {
        mMinorIDHex = minorIDHex;
    }

    public String getSpotId() {
        return mSpotId;
    }

    public void setSpotId(String spotId) {
        mSpotId = spotId;
    }

    public long getDetectedTime() {
        return mDetectedTime;
    }

    public void setDetectedTime(long detectedTime) {
        mDetectedTime = detectedTime;
    }
}
