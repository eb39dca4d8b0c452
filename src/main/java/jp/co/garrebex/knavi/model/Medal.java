/*
 * Keeps medal definitions in the SQLite table medal and maps each medal to a drawable by its id.
 * upsert writes a batch in one transaction and replaces any row with the same id. Lookups by id
 * build their WHERE clause through DBHelper, and getAll returns every medal sorted by _order. All
 * reads go through fromCursor, which reads the four columns by position.
 */
package jp.co.garrebex.knavi.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Medal {

	private static final String TABLE = "medal";
	private static final String COL_ID = "id";
	private static final String COL_NAME = "name";
	private static final String COL_TEXT = "_text";
	/**
	 * The name _order avoids ORDER, which is a reserved word in SQL and would otherwise need
	 * quoting.
	 */
	private static final String COL_ORDER = "_order";

	private int mId;
	private String mName;
	private String mText;
	private int mOrder;

	public Medal() {
	}

	/**
	 * Builds a drawable name from id and state. For example, id 3 with isOn true gives medal_3_on,
	 * which is resolved in the current context's package; getIdentifier returns 0 when no drawable
	 * has that name.
	 */
	public int getIconResId(boolean isOn) {
		Context context = MblUtils.getCurrentContext();
		String key = "medal_" + mId + "_" + (isOn ? "on" : "off");
		return context.getResources().getIdentifier(key, "drawable", context.getPackageName());
	}

	static void createTable(SQLiteDatabase db) {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE IF NOT EXISTS " + TABLE + "(");
		// A plain INTEGER PRIMARY KEY without autoincrement, so ids come from the caller's Medal
		// objects.
		builder.append(COL_ID + " INTEGER PRIMARY KEY,");
		builder.append(COL_NAME + " TEXT,");
		builder.append(COL_TEXT + " TEXT,");
		builder.append(COL_ORDER + " INTEGER)");
		db.execSQL(builder.toString());
	}

	static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	}
	
	/**
	 * CONFLICT_REPLACE swaps out an existing row with the same id completely. The whole list
	 * commits in one transaction.
	 */
	public static void upsert(List<Medal> medals) {
		DBHelper.getDB().beginTransaction();
		for (Medal m : medals) {
			DBHelper.getDB().insertWithOnConflict(TABLE, null, toContentValues(m), SQLiteDatabase.CONFLICT_REPLACE);
		}
		DBHelper.getDB().setTransactionSuccessful();
		DBHelper.getDB().endTransaction();
	}

	/**
	 * Returns null when no row has that id.
	 */
	public static Medal get(int id) {
		List<Medal> medals = get(Arrays.asList(id));
		return MblUtils.isEmpty(medals) ? null : medals.get(0);
	}

	/**
	 * An empty id list returns an empty list without querying. No ORDER BY is given, so results
	 * need not follow the order of ids.
	 */
	public static List<Medal> get(List<Integer> ids) {
		if (MblUtils.isEmpty(ids)) {
			return new ArrayList<Medal>();
		}
		List<String> ids_string = new ArrayList<String>();
		for (Integer i : ids) {
			ids_string.add(String.valueOf(i));
		}
		Pair<String, String[]> selection_pair = DBHelper.getSelectionsAndArgs(COL_ID, ids_string);
		String where = selection_pair.first;
		String args[] = selection_pair.second;
		Cursor c = DBHelper.getDB().query(TABLE, null, where, args, null, null, null);
		List<Medal> medals = new ArrayList<Medal>();
		while (c.moveToNext()) {
			medals.add(fromCursor(c));
		}
		c.close();
		return medals;
	}
	
	public static List<Medal>getAll() {
		String order = COL_ORDER + " ASC";
		Cursor c = DBHelper.getDB().query(TABLE, null, null, null, null, null, order);
		List<Medal> medals = new ArrayList<Medal>();
		while (c.moveToNext()) {
			medals.add(fromCursor(c));
		}
		c.close();
		return medals;
	}

	/**
	 * Positional reads match createTable's column order, since every query here selects all
	 * columns.
	 */
	private static Medal fromCursor(Cursor c) {
		int i = 0;
		Medal medal = new Medal();
		medal.mId = c.getInt(i++);
		medal.mName = c.getString(i++);
		medal.mText = c.getString(i++);
		medal.mOrder = c.getInt(i++);
		return medal;
	}

	private static ContentValues toContentValues(Medal medal) {
		ContentValues val = new ContentValues();
		val.put(COL_ID, medal.mId);
		val.put(COL_NAME, medal.mName);
		val.put(COL_TEXT, medal.mText);
		val.put(COL_ORDER, medal.mOrder);
		return val;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}

	public int getOrder() {
		return mOrder;
	}

	public void setOrder(int order) {
		this.mOrder = order;
	}

}
