/*
 * Records timestamped latitude/longitude samples in the SQLite table location_history and reads
 * them back as LocationHistory objects. New rows come from saveCurrentLocationData, which checks
 * that the table and its event column exist, then has prepareLocationHistory build a record
 * stamped with the current clock, or from a direct upsert. toContentValues and fromCursor convert
 * between objects and rows, and fromCursor depends on the column order set up by createTable and
 * alterTable. Reads return either the newest rows up to a limit, or rows after a given time,
 * oldest first, optionally leaving out periodic rows.
 */
package jp.co.garrebex.knavi.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.garrebex.knavi.engine.LocationEngine;
import jp.co.garrebex.knavi.util.Util;

// MEMO tablename : location_history
public class LocationHistory {

	public static final String TABLE = "location_history";
	public static final String COL_ID = "id";
	public static final String COL_TIME = "time";
	public static final String COL_LAT = "lat";
	public static final String COL_LON = "LON";
	public static final String COL_PERIODIC_PROCESSING = "periodic_processing_flag";
	public static final String COL_EVENT = "event";
	public static final String COL_CREATED_DATE = "created_date";

	public static final String PREF_FIRST_LAUNCH_DB_VER_21 = "first_launch_db_ver_21";
	/**
	 * Values stored in periodic_processing_flag; the filtered get treats rows holding
	 * FLAG_PERIODIC_FALSE as the non-periodic ones.
	 */
	public static final int FLAG_PERIODIC_TRUE = 1;
	public static final int FLAG_PERIODIC_FALSE = 0;

	private int mId;
	private long mTime;
	private double mLat;
	private double mLon;
	private int mPeriodicProcessing;
	private String mEvent;

	private String mCreatedDate;

	public LocationHistory() {
	}

	/**
	 * Derives mCreatedDate from the given epoch milliseconds, formatted as yyyy/MM/dd HH:mm:ss in
	 * the device's default time zone; mId stays 0 until a row is read back by fromCursor.
	 */
	public LocationHistory(long time, double lat, double lon,
			int periodicProcessing, String event) {
		this.mTime = time;
		this.mLat = lat;
		this.mLon = lon;
		this.mPeriodicProcessing = periodicProcessing;
		this.mEvent = event;

		Date date = new Date(time);
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		this.mCreatedDate = df.format(date);

	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append("{");
		builder.append("time:");
		builder.append(mTime);
		builder.append(", lat=");
		builder.append(mLat);
		builder.append(", lon=");
		builder.append(mLon);
		builder.append(", periodic_processing=");
		builder.append(mPeriodicProcessing);
		builder.append(", event=");
		builder.append(mEvent);
		builder.append(", " + COL_CREATED_DATE + "=");
		builder.append(mCreatedDate);
		builder.append("}");

		return builder.toString();
	}

	/**
	 * The id autoincrements, so ids are never reused after deletes; the flag column defaults to 1,
	 * so a row written without that column counts as periodic.
	 */
	static void createTable(SQLiteDatabase db) {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE IF NOT EXISTS " + TABLE + "(");
		builder.append(COL_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,");
		builder.append(COL_TIME + " INTEGER,");
		builder.append(COL_LAT + " REAL,");
		builder.append(COL_LON + " REAL,");
		builder.append(COL_PERIODIC_PROCESSING
				+ " INTEGER DEFAULT 1,");
		builder.append(COL_EVENT + " TEXT,");
		builder.append(COL_CREATED_DATE + " TEXT)");
		db.execSQL(builder.toString());
	}

	static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	}

	/**
	 * Acts only when the target version is exactly 21; the three ALTERs run in one transaction so
	 * they commit together, and they append columns in the same order createTable declares them.
	 */
	static void alterTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion == 21) {
			db.beginTransaction();
			String sql = "ALTER TABLE " + TABLE + " ADD "
					+ COL_PERIODIC_PROCESSING + " INTEGER DEFAULT 1";
			db.execSQL(sql);

			sql = "ALTER TABLE " + TABLE + " ADD " + COL_EVENT + " TEXT";
			db.execSQL(sql);

			sql = "ALTER TABLE " + TABLE + " ADD " + COL_CREATED_DATE
					+ " TEXT";
			db.execSQL(sql);
			db.setTransactionSuccessful();
			db.endTransaction();

		}

	}

	/**
	 * Returns without saving when location permission is missing, when the schema lacks the event
	 * column, or when the one-shot fix comes back null.
	 */
	public static void saveCurrentLocationData(Context context, String event,
			int periodicProcessing) {
		if (Util.isLocationPermissionGranted() == false) {
			return;
		}

		// A table still in the pre-21 schema has no event column, so writing to it would fail;
		// both checks must pass before inserting.
		boolean isTableExits = DBHelper.checkIfTableExitsts(LocationHistory.TABLE);
		boolean isColEventExits = DBHelper.checkIfFieldExists(
				LocationHistory.TABLE, COL_EVENT);

		if (isTableExits == false || isColEventExits == false) {

			return;
		}

		Location l = LocationEngine.getInstance().getCurrentLocationJustOnce(
				context);
		LocationHistory lh = prepareLocationHistory(event, periodicProcessing,
				l);
		if (lh != null) {
			upsert(lh);
		}
	}

	/**
	 * Same as the Context overload, but uses the caller's Location and does no permission check.
	 */
	public static void saveCurrentLocationData(String event,
			int periodicProcessing, Location location) {

		boolean isTableExits = DBHelper.checkIfTableExitsts(LocationHistory.TABLE);
		boolean isColEventExits = DBHelper.checkIfFieldExists(
				LocationHistory.TABLE, COL_EVENT);

		if (isTableExits == false || isColEventExits == false) {

			return;
		}
		LocationHistory lh = prepareLocationHistory(event, periodicProcessing,
				location);
		if (lh != null) {
			upsert(lh);
		}
	}

	/**
	 * The stored time is the current clock, not the Location's own fix time. The flag is assigned
	 * to the field directly, bypassing the 0/1 check in setPeriodicProcessing, so any int passes
	 * through. A null location yields null.
	 */
	private static LocationHistory prepareLocationHistory(String event,
			int periodicProcessing, Location location) {
		LocationHistory lh = null;
		if (location != null) {

			lh = new LocationHistory();
			long cal = System.currentTimeMillis();
			lh.setTime(cal);
			lh.setLat(location.getLatitude());
			lh.setLon(location.getLongitude());
			lh.mPeriodicProcessing = periodicProcessing;
			lh.setEvent(event);

			Date date = new Date(cal);
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			lh.setCreatedDate(df.format(date));

		}
		return lh;
	}

	/**
	 * Despite the name this is a plain insert: every call adds a new row, because toContentValues
	 * leaves out the id and SQLite assigns one.
	 */
	public static void upsert(LocationHistory lh) {
		DBHelper.getDB().insert(TABLE, null, toContentValues(lh));
	}

	/**
	 * All inserts share one transaction, so the batch commits as a whole.
	 */
	public static void upsert(List<LocationHistory> locationHistories) {
		DBHelper.getDB().beginTransaction();
		for (LocationHistory lh : locationHistories) {
			upsert(lh);
		}
		DBHelper.getDB().setTransactionSuccessful();
		DBHelper.getDB().endTransaction();
	}

	/**
	 * Selects every column, newest first, limited to limit rows. The positional reads in
	 * fromCursor line up because upgraded tables have their added columns appended in the
	 * createTable order.
	 */
	public static List<LocationHistory> get(int limit) {
		String orderBy = COL_TIME + " DESC";
		Cursor c = DBHelper.getDB().query(TABLE, null, null, null, null, null,
				orderBy, String.valueOf(limit));
		List<LocationHistory> ret = new ArrayList<LocationHistory>();
		while (c.moveToNext()) {
			ret.add(fromCursor(c));
		}
		c.close();
		return ret;
	}

	/**
	 * Returns rows with time strictly greater than lastSentTime, oldest first; rows with a null
	 * created_date (such as rows written before the version 21 columns existed) are skipped.
	 * Example: with lastSentTime 1000 and rows timed 900, 1000 and 1500, only 1500 comes back.
	 * When containsPeriodicProcessing is false, only rows flagged 0 are included.
	 */
	public static List<LocationHistory> get(String limit, long lastSentTime,
			boolean containsPeriodicProcessing) {
		List<LocationHistory> result = new ArrayList<LocationHistory>();
		Cursor c;
		// Listed in the exact order fromCursor reads them by position.
		String columns[] = { COL_ID, COL_TIME, COL_LAT, COL_LON,
				COL_PERIODIC_PROCESSING, COL_EVENT, COL_CREATED_DATE };
		String selection;
		String[] selectionArgs;
		if (containsPeriodicProcessing) {
			selection = COL_CREATED_DATE + " IS NOT NULL AND " + COL_TIME
					+ " > ? ";
			selectionArgs = new String[] { String.valueOf(lastSentTime) };
		} else {
			selection = COL_CREATED_DATE + " IS NOT NULL AND " + COL_TIME
					+ " > ? AND " + COL_PERIODIC_PROCESSING + " = ? ";
			selectionArgs = new String[] { String.valueOf(lastSentTime),
					String.valueOf(LocationHistory.FLAG_PERIODIC_FALSE) };
		}
		String orderBy = COL_TIME + " ASC ";
		c = DBHelper.getDB().query(TABLE, columns, selection,
				selectionArgs, null, null, orderBy, limit);

		while (c.moveToNext()) {
			result.add(fromCursor(c));
		}
		c.close();
		return result;
	}

	public static void deleteAll() {
		DBHelper.getDB().delete(TABLE, null, null);
	}

	/**
	 * Reads columns by index, so the cursor must return id, time, lat, lon, flag, event and
	 * created_date in that order.
	 */
	private static LocationHistory fromCursor(Cursor c) {
		int i = 0;
		LocationHistory lh = new LocationHistory();
		lh.mId = c.getInt(i++);
		lh.mTime = c.getLong(i++);
		lh.mLat = c.getDouble(i++);
		lh.mLon = c.getDouble(i++);
		lh.mPeriodicProcessing = c.getInt(i++);
		lh.mEvent = c.getString(i++);
		lh.mCreatedDate = c.getString(i++);
		return lh;
	}

	/**
	 * The id is left out so inserts always get a fresh autoincrement key.
	 */
	private static ContentValues toContentValues(LocationHistory lh) {
		ContentValues val = new ContentValues();
		val.put(COL_TIME, lh.mTime);
		val.put(COL_LAT, lh.mLat);
		val.put(COL_LON, lh.mLon);
		val.put(COL_PERIODIC_PROCESSING, lh.mPeriodicProcessing);
		val.put(COL_EVENT, lh.mEvent);
		val.put(COL_CREATED_DATE, lh.mCreatedDate);
		return val;
	}

	public int getId() {
		return mId;
	}

	public void setId(int mId) {
		this.mId = mId;
	}

	public long getTime() {
		return mTime;
	}

	public void setTime(long mCal) {
		this.mTime = mCal;
	}

	public double getLat() {
		return mLat;
	}

	public void setLat(double lat) {
		this.mLat = lat;
	}

	public double getLon() {
		return mLon;
	}

	public void setLon(double lon) {
		this.mLon = lon;
	}

	/**
	 * Rejects anything other than 0 or 1 with IllegalArgumentException.
	 */
	public void setPeriodicProcessing(int periodicProcessing) {
		if (periodicProcessing != FLAG_PERIODIC_FALSE
				&& periodicProcessing != FLAG_PERIODIC_TRUE) {
			throw new IllegalArgumentException("periodicProcessing must be either FLAG_PERIODIC_FALSE or FLAG_PERIODIC_TRUE");
		}
		this.mPeriodicProcessing = periodicProcessing;
	}

	public int getPeriodicProcessing() {
		return mPeriodicProcessing;
	}

	public void setEvent(String mEvent) {
		this.mEvent = mEvent;
	}

	public String getEvent() {
		return mEvent;
	}

	public void setCreatedDate(String mCreatedDate) {
		this.mCreatedDate = mCreatedDate;
	}

	public String getCreatedDate() {
		return mCreatedDate;
	}

}
