/*
 * Opens the SDK's local SQLite database and manages its schema as a whole, leaving each table's
 * DDL to the per-table helper classes. Creation builds every table, and any version change drops
 * and rebuilds them all, so stored data does not survive an upgrade. The static helpers work on
 * any SQLiteDatabase handle. Callers can check the schema with isDatabaseValid and rebuild it with
 * dropAndCreateTable.
 */
package jp.co.obbetec.konnect;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

/**
 * SDKのローカルデータベース
 */
class DB extends SQLiteOpenHelper {
	/**
	 * Changing this number triggers onUpgrade on the next open, which wipes and recreates all
	 * tables.
	 */
	private final static int DB_VERSION = 28;

	private static final String TAG = "KONNECT_DB";
	private static final String DB_NAME = "mobichat_smart_client.db";
	
	public DB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		Log.i(TAG, "version = " + DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "onCreate: version = " + DB_VERSION);
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "onUpgrade: oldVersion = " + oldVersion + ", newVersion = " + newVersion);
		// 全テーブルを作り直す
		dropAndCreateTable(db);
	}

    @Override
    @TargetApi(11)
    public void onOpen (SQLiteDatabase db){
        super.onOpen(db);

        // Write-ahead logging only exists from API 11, so older devices keep the default journal
        // mode.
        if (Build.VERSION.SDK_INT >= 11) {
            db.enableWriteAheadLogging();
        }
    }

    public static void dropTables(SQLiteDatabase db) {
    	Log.i(TAG, "dropTables");
    	DBUser.dropTable(db);
    	DBPushToken.dropTable(db);
    	DBSubscribedRoom.dropTable(db);
    	DBBlockee.dropTable(db);
    	DBPrivateRoomSubscriber.dropTable(db);
    	DBMsg.dropTable(db);
    	DBPendingMsg.dropTable(db);
    	DBOfflineClearHistory.dropTable(db);
    	DBOfflineUnsubscribe.dropTable(db);
    	DBOfflineClearUnreadCount.dropTable(db);
    	DBOfflineReadMsg.dropTable(db);
		DBMsgReadMembersRoom.dropTable(db);
		DBMsgReadMembersRoomItem.dropTable(db);
    }

    public static void createTables(SQLiteDatabase db) {
    	Log.i(TAG, "createTables");
    	DBUser.createTable(db);
    	DBPushToken.createTable(db);
    	DBSubscribedRoom.createTable(db);
    	DBBlockee.createTable(db);
    	DBPrivateRoomSubscriber.createTable(db);
    	DBMsg.createTable(db);
    	DBPendingMsg.createTable(db);
    	DBOfflineClearHistory.createTable(db);
    	DBOfflineUnsubscribe.createTable(db);
    	DBOfflineClearUnreadCount.createTable(db);
    	DBOfflineReadMsg.createTable(db);
		DBMsgReadMembersRoom.createTable(db);
		DBMsgReadMembersRoomItem.createTable(db);
    }

	/**
	 * Checks the listed tables in order and stops at the first missing one; any absent table makes
	 * the result false.
	 */
	public static boolean isDatabaseValid(SQLiteDatabase db) {
		return DBUser.isTableExists(db) &&
				DBPushToken.isTableExists(db) &&
				DBSubscribedRoom.isTableExists(db) &&
				DBBlockee.isTableExists(db) &&
				DBPrivateRoomSubscriber.isTableExists(db) &&
				DBMsg.isTableExists(db) &&
				DBPendingMsg.isTableExists(db) &&
				DBOfflineClearHistory.isTableExists(db) &&
				DBOfflineUnsubscribe.isTableExists(db) &&
				DBOfflineClearUnreadCount.isTableExists(db) &&
				DBOfflineReadMsg.isTableExists(db);
	}

	/**
	 * Runs drop and create in one transaction, committed only once both steps complete. The method
	 * is synchronized on the class, so two callers cannot rebuild at the same time.
	 */
	public static synchronized void dropAndCreateTable(SQLiteDatabase db) {
		db.beginTransaction();
		dropTables(db);
		createTables(db);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	protected static boolean isTableExists(SQLiteDatabase db, String table) {
    	// sqlite_master has a row for each schema object along with the table it belongs to, so
    	// one matching row shows the table exists.
    	String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
    	Cursor cursor = db.rawQuery(sql, new String[] {table});
    	boolean ret = false;
    	if (cursor != null) {
    		if (cursor.getCount() > 0) {
    			ret = true;
    		} else {
    			ret = false;
    		}
    		cursor.close();
    	}
    	return ret;
	}

	/**
	 * Drops only the users table, so isDatabaseValid reports false afterwards.
	 */
	public static void simulateSchemaError(Context context) {
		DB db = new DB(context);
		SQLiteDatabase writableDatabase = db.getWritableDatabase();
		DBUser.dropTable(writableDatabase);
	}
}
