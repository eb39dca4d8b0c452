/*
 * Stores the signed-in account in a one-row user table and can pass id, password, tenantId and
 * cookie through a PasswordCipher before writing and after reading. createTable seeds that single
 * row with default flags. Every later write is an UPDATE with no WHERE clause, so it changes that
 * row rather than adding one. get always returns a User, falling back to defaults when no row
 * exists or decryption fails.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

class DBUser {
	public static final String TAG = DBUser.class.getSimpleName();
	private static PasswordCipher cipher = null;

	/**
	 * Only the first call installs a cipher; later calls keep the existing one even if they pass a
	 * different key. Until it is called, values are stored and read as plain text.
	 */
	public static void enablePasswordEncrypt(Context context, String secretKey) {
		if (cipher == null) {
			cipher = new PasswordCipher(context, secretKey);
		}
	}

	private static String enc(String str) {
		return cipher != null ? cipher.encrypt(str) : str;
	}

	private static String dec(String str) throws IllegalBlockSizeException, BadPaddingException {
		return cipher != null ? cipher.decrypt(str) : str;
	}

	public static void createTable(SQLiteDatabase db) {
		db.execSQL(
			"CREATE TABLE user" +
			"(id             TEXT," +
			"password       TEXT," +
			"tenantId       TEXT," +
			"cookie         TEXT," +
			"contractClosed INTEGER," +
			"chatEnabled    INTEGER," +
			"pushEnabled    INTEGER," +
			"domainId       TEXT," +
			"permitLevel    INTEGER)"
		);

		ContentValues values = new ContentValues();
		values.put("contractClosed", false);
		values.put("chatEnabled", true);
		values.put("pushEnabled", true);
		db.insert("user", null, values);
	}

	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS user");
	}
	
	public static boolean isTableExists(SQLiteDatabase db) {
		return DB.isTableExists(db, "user");
	}
	
	/**
	 * Compares the new credentials with the stored ones and returns true when anything differs. A
	 * different user id or tenant id resets the database through DB.dropAndCreateTable before the
	 * credentials are written. A password change alone keeps the data but clears the cookie, so
	 * the token saved by updateAtLogin is dropped.
	 */
	public static boolean updateAccount(SQLiteDatabase db, String userId, String password, String tenantId) {
		boolean changed = false;
		
		User me = get(db);
		String oldUserId = me.getId();
		String oldPassword = me.getPassword();
		String oldTenantId = me.getTenantId();
		boolean sameUserId = TextUtils.equals(userId, oldUserId) && TextUtils.equals(tenantId, oldTenantId);
		boolean samePassword = TextUtils.equals(password, oldPassword);
		if(!sameUserId || !samePassword) {
			if(!sameUserId) {
				Log.w(TAG, "Reset DB on userId change: [" + oldTenantId + "," + oldUserId + "]=>[" + tenantId + "," + userId + "]");
				DB.dropAndCreateTable(db);
				ContentValues values = new ContentValues();
				values.put("id", enc(userId));
				values.put("password", enc(password));
				values.put("tenantId", enc(tenantId));
				db.update("user", values, null, null);
			}else{
				ContentValues values = new ContentValues();
				values.put("id", enc(userId));
				values.put("password", enc(password));
				values.put("tenantId", enc(tenantId));
				values.putNull("cookie");
				db.update("user", values, null, null);
			}
			changed = true;
		}
		
		return changed;
	}
	
	public static void updateAtLogin(SQLiteDatabase db, String token, boolean chatEnabled, boolean pushEnabled, String domainId, int permitLevel) {
		ContentValues values = new ContentValues();
		values.put("cookie", enc(token));
		values.put("chatEnabled", chatEnabled);
		values.put("pushEnabled", pushEnabled);
		// domainId and permitLevel are stored without enc, unlike the token.
		values.put("domainId", domainId);
		values.put("permitLevel", permitLevel);
		db.update("user", values, null, null);
	}
	
	public static void enablePush(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("pushEnabled", true);
		db.update("user", values, null, null);
	}
	
	public static void disablePush(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("pushEnabled", false);
		db.update("user", values, null, null);
	}
	
	public static User get(SQLiteDatabase db) {
		Cursor cur = db.query("user",
			new String[] { "id", "password", "tenantId", "cookie", "contractClosed", "chatEnabled", "pushEnabled", "domainId", "permitLevel" },
			null, null, null, null, null);
		// These defaults match the flags createTable seeds: contract open, chat and push enabled.
		User ret = new User(null, null, null, null, false, true, true, null, 0); // Always returns object
		if(cur.moveToNext()) {
			try {
				String id = dec(cur.getString(0));
				String password = dec(cur.getString(1));
				String tenantId = dec(cur.getString(2));
				String cookie = dec(cur.getString(3));
				boolean contractClosed = cur.getInt(4) == 1;
				boolean chatEnabled = cur.getInt(5) == 1;
				boolean pushEnabled = cur.getInt(6) == 1;
				String domainId = cur.getString(7);
				int permitLevel = cur.getInt(8);
				ret = new User(id, password, tenantId, cookie, contractClosed, chatEnabled, pushEnabled, domainId, permitLevel);
			} catch (IllegalBlockSizeException | BadPaddingException | RuntimeException e) {
				Log.w(TAG, "" + e, e);
			}
		}
		cur.close();
		return ret;
	}
}
