/*
 * Keeps the set of blocked user ids in a one-column blockees table, whose primary key on userId
 * stores each id at most once. Callers can replace the whole set, add or remove single ids, list
 * them all, or test one id.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class DBBlockee {
	private DBBlockee() {}

	public static void createTable(SQLiteDatabase db) {
		String query = "";
		query += "CREATE TABLE blockees";
		query += "(";
		query += "userId TEXT PRIMARY KEY";
		query += ")";
		db.execSQL(query);
	}

	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS blockees");
	}

	public static boolean isTableExists(SQLiteDatabase db) {
		return DB.isTableExists(db, "blockees");
	}

	/**
	 * ブロックしたユーザーの一覧を置き換えます
	 * @param db
	 * @param blockeeIds
	 */
	public static void reset(SQLiteDatabase db, List<String> blockeeIds) {
		// Clears the table first, so an empty list leaves no one blocked. A repeated id in the
		// list fails its insert on the primary key and is stored only once.
		db.delete("blockees", null, null);
		ContentValues values = new ContentValues();
		for (String blockeeId : blockeeIds) {
			values.put("userId", blockeeId);
			db.insert("blockees", null, values);
		}
	}

	/**
	 * 任意のユーザーをブロックします
	 * @param db
	 * @param userId
	 */
	public static void block(SQLiteDatabase db, String userId) {
		ContentValues values = new ContentValues();
		values.put("userId", userId);
		// CONFLICT_IGNORE makes blocking an already blocked user a no-op instead of an error.
		db.insertWithOnConflict("blockees", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * 任意のユーザーをアンブロックします
	 * @param db
	 * @param userId
	 */
	public static void unblock(SQLiteDatabase db, String userId) {
		db.delete("blockees", "userId = ?", new String[] {userId});
	}

	/**
	 * ブロックしたユーザーを全員取得します
	 * @param db
	 * @return
	 */
	public static List<String> getBlockees(SQLiteDatabase db) {
		List<String> ret = new ArrayList<String>();
		Cursor cur = db.query("blockees", new String[] {"userId"}, null, null, null, null, null);
		while(cur.moveToNext()) {
			String userId = cur.getString(0);
			ret.add(userId);
		}
		cur.close();
		return ret;
	}

	/**
	 * 指定のユーザーをブロックしたかどうかを返します
	 * @param db
	 * @param userId
	 * @return
	 */
	public static boolean isBlocked(SQLiteDatabase db, String userId) {
		// Limit 1 is enough because only existence matters; moveToFirst is true when a row
		// matched.
		Cursor cur = db.query("blockees", new String[] {"userId"}, "userId = ?", new String[] {userId}, null, null, null, "1");
		boolean ret = cur.moveToFirst();
		cur.close();
		return ret;
	}
}
