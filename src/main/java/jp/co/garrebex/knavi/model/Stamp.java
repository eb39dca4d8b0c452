/*
 * Stores one stamp level per spot in the stamp table, keyed by spot id, and counts earned stamps.
 * Type orders levels by val from EMPTY at 0 to GOLD at 3, and both counting queries treat SILVER
 * and above as earned. Writes replace any existing row for the spot, and list writes share one
 * transaction.
 */
package jp.co.garrebex.knavi.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.co.garrebex.knavi.R;

public class Stamp {
	public static final String TAG = Stamp.class.getSimpleName();
	
	public enum Type {
		
		EMPTY(R.drawable.stamp_question, R.drawable.stamp_question, 0),
		BRONZE(R.drawable.stamp_grey_small, R.drawable.stamp_grey, 1),
		SILVER(R.drawable.stamp_green_small, R.drawable.stamp_green, 2),
		GOLD(R.drawable.stamp_red_small, R.drawable.stamp_red, 3);

		public final int val;
		public final int iconResId;
		public final int iconNoPaddingResId;

		/**
		 * Arguments arrive as no-padding icon, regular icon, then level, so the first drawable in
		 * each constant above goes to iconNoPaddingResId.
		 */
		private Type(int iconNoPaddingResId, int iconResId, int val) {
			this.iconNoPaddingResId = iconNoPaddingResId;
			this.iconResId = iconResId;
			this.val = val;
		}

		/**
		 * Returns null for any level outside 0 to 3, such as 5.
		 */
		public static Type fromVal(int val) {
			for (Type type : values()) {
				if (val == type.val) {
					return type;
				}
			}
			return null;
		}
	}
	
	private static final String TABLE = "stamp";
	private static final String COL_SPOT_ID = "spot_id";
	private static final String COL_TYPE = "type";
	
	private String mSpotId;
	private Type mType;
	
	public Stamp() {
	}
	
	public Stamp(String spotId, Type type) {
		mSpotId = spotId;
		mType = type;
	}
	
	static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ TABLE + "("
				+ COL_SPOT_ID + " TEXT PRIMARY KEY,"
				+ COL_TYPE + " INTEGER"
				+ ")");
	}

	static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	}

	/**
	 * Replacing on the spot_id key means the later write wins even if its level is lower: GOLD
	 * followed by BRONZE leaves BRONZE. The type must be non-null, since toContentValues reads its
	 * val.
	 */
	public static void upsert(Stamp stamp) {
		Log.d(TAG, "Stamp#upsert() called");
		DBHelper.getDB().insertWithOnConflict(TABLE, null, toContentValues(stamp),
		SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Each single upsert joins this outer transaction, so the whole list commits together.
	 */
	public static void upsert(List<Stamp> stamps) {
		DBHelper.getDB().beginTransaction();

		for (Stamp stamp : stamps) {
			upsert(stamp);
		}

		DBHelper.getDB().setTransactionSuccessful();
		DBHelper.getDB().endTransaction();
	}

	/**
	 * The given ids are matched against the spot_id column, not any separate stamp key.
	 */
	public static List<Stamp> get(List<String> stampIds) {
		Pair<String, String[]> selectionsAndArgs = DBHelper.getSelectionsAndArgs(COL_SPOT_ID, stampIds);
		Cursor c = DBHelper.getDB().query(TABLE, null, selectionsAndArgs.first,
				selectionsAndArgs.second, null, null, null);
		List<Stamp> ret = new ArrayList<Stamp>();
		while (c.moveToNext()) {
			Stamp stamp = fromCursor(c);
			ret.add(stamp);
		}
		c.close();
		return ret;
	}

	/**
	 * Counts rows at SILVER or higher across all spots: rows at BRONZE, SILVER and GOLD give 2.
	 */
	public static int getStampNumber() {
		Cursor c = DBHelper.getDB().rawQuery(
				"SELECT COUNT(*) FROM " + TABLE + " WHERE " + COL_TYPE + " >= ?",
				new String[] { String.valueOf(Type.SILVER.val) });
		int number = 0;
		if (c.moveToFirst()) {
			number = c.getInt(0);
		}
		c.close();
		return number;
	}

	/**
	 * The level bound is written into the SQL text so that the argument array holds only the
	 * values for the id clause's placeholders.
	 */
	public static int getStampNumberOfSpots(List<String> spotIds) {
		Pair<String, String[]> selectionsAndArgs = DBHelper.getSelectionsAndArgs(COL_SPOT_ID, spotIds);
		Cursor c = DBHelper.getDB().rawQuery(
				"SELECT COUNT(*) FROM " + TABLE +
				" WHERE " + COL_TYPE + " >= " + Type.SILVER.val +
				" AND " + selectionsAndArgs.first,
				selectionsAndArgs.second);
		int number = 0;
		if (c.moveToFirst()) {
			number = c.getInt(0);
		}
		c.close();
		return number;
	}

	/**
	 * Reads spot id and then level by position, following createTable; an unknown level yields a
	 * null type.
	 */
	public static Stamp fromCursor(Cursor c) {
		int i = 0;
		Stamp stamp = new Stamp();
		stamp.mSpotId = c.getString(i++);
		stamp.mType = Type.fromVal(c.getInt(i++));
		return stamp;
	}

	public static ContentValues toContentValues(Stamp stamp) {
		ContentValues val = new ContentValues();
		val.put(COL_SPOT_ID, stamp.mSpotId);
		val.put(COL_TYPE, stamp.mType.val);
		return val;
	}

	public String getSpotId() {
		return mSpotId;
	}

	public void setSpotId(String spotId) {
		this.mSpotId = spotId;
	}

	public Type getType() {
		return mType;
	}

	public void setType(Type type) {
		this.mType = type;
	}
}
