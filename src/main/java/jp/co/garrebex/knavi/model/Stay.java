/*
 * Persists one stay record per spot in the stay table, holding a time and a duration. Because
 * spot_id is the primary key and upsert replaces on conflict, each write overwrites the earlier
 * record for that spot. fromCursor reads columns by position, so it must follow the column order
 * in createTable.
 */
package jp.co.garrebex.knavi.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Stay {
	
	static final String TABLE = "stay";
	static final String COL_SPOT_ID = "spot_id";
	static final String COL_TIME = "time";
	static final String COL_DURATION = "duration";
	
	private String mSpotId;
	private long mTime;
	private long mDuration;
	
	static void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ TABLE + "("
				+ COL_SPOT_ID + " TEXT PRIMARY KEY,"
				+ COL_TIME + " INTEGER,"
				+ COL_DURATION + " INTEGER"
				+ ")");
	}

	static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	}

	/**
	 * Returns that spot's single row, or null when the spot has no stay yet; the cursor is closed
	 * in both cases.
	 */
	public static Stay get(String spotId) {
		Cursor c = DBHelper.getDB().query(TABLE, null, COL_SPOT_ID + " = ?",
				new String[] { spotId }, null, null, null);
		Stay ret = null;
		if (c.moveToFirst()) {
			ret = fromCursor(c);
		}
		c.close();
		return ret;
	}
	
	public static void upsert(Stay stay) {
		DBHelper.getDB().insertWithOnConflict(TABLE, null,
				toContentValues(stay), SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	private static Stay fromCursor(Cursor c) {
		int i = 0;
		Stay stay = new Stay();
		stay.mSpotId = c.getString(i++);
		stay.mTime = c.getLong(i++);
		stay.mDuration = c.getLong(i++);
		return stay;
	}
	
	private static ContentValues toContentValues(Stay stay) {
		ContentValues val = new ContentValues();
		val.put(COL_SPOT_ID, stay.mSpotId);
		val.put(COL_TIME, stay.mTime);
		val.put(COL_DURATION, stay.mDuration);
		return val;
	}

	public String getSpotId() {
		return mSpotId;
	}

	public void setSpotId(String spotId) {
		this.mSpotId = spotId;
	}

	public long getTime() {
		return mTime;
	}

	public void setTime(long time) {
		this.mTime = time;
	}
	
	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		this.mDuration = duration;
	}
}
