/*
 * Stores received messages in the msgs table, one row per message id. It also links user messages
 * with the system messages that refer to them through originMsg. Inserting a user message looks up
 * any stored delete or modify message for it and applies the newest one. Inserting a read, delete
 * or modify message updates its origin row if that row is already stored, so edits and deletions
 * take effect whichever side arrives first. Queries rebuild Msg objects through read, and rows are
 * ordered, paged and expired by comparing ids as strings.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 受信したメッセージをローカルに保存するテーブル
 */
class DBMsg {
	/**
	 * read fetches columns by position, so this order must match the indexes used there, not the
	 * column order in createTable.
	 */
	private static final String[] ALL_COLUMNS = new String[] {
		"id", "roomId", "userId", "body", "type", "data", "toUsers", "system", "read", "originMsg", "readCount", "mayBeGap",
		"extra", "deleted", "deletedAt", "modified", "modifiedAt", "readNotified"
	};

	private DBMsg() {}

	/**
	 * テーブルを新規生成します
	 *
	 * @param db
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(
				 "" 
				+"CREATE       TABLE msgs"
				+"("
				+"id           TEXT PRIMARY KEY,"
				+"roomId       TEXT,"
				+"userId       TEXT,"
				+"body         TEXT,"
				+"type         TEXT,"
				+"data         TEXT,"
				+"system       INTEGER,"
				+"mayBeGap     INTEGER,"
				+"toUsers      TEXT,"
				+"read         INTEGER,"
				+"originMsg    TEXT,"
				+"readCount    INTEGER,"
				+"readNotified INTEGER,"
				+"extra        TEXT,"
				+"deleted      INTEGER,"
				+"deletedAt    LONG,"
				+"modified     INTEGER,"
				+"modifiedAt   LONG"
				+")");
		
		// Each index serves a query below: paging by room and id, the read-notification lookup,
		// originMsg lookups for edits and deletions, and the mayBeGap scan.
		db.execSQL("CREATE INDEX msgs_roomId_idx  ON msgs(roomId, id)");
		db.execSQL("CREATE INDEX msgs_roomId_idx2 ON msgs(roomId, system, readNotified, userId)");
		db.execSQL("CREATE INDEX msgs_roomId_idx3 ON msgs(originMsg)");
		db.execSQL("CREATE INDEX msgs_roomId_idx4 ON msgs(roomId, mayBeGap)");
	}

	/**
	 * テーブルを削除します
	 * @param db
	 */
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP INDEX IF EXISTS msgs_roomId_idx");
		db.execSQL("DROP INDEX IF EXISTS msgs_roomId_idx2");
		db.execSQL("DROP INDEX IF EXISTS msgs_roomId_idx3");
		db.execSQL("DROP INDEX IF EXISTS msgs_roomId_idx4");
		db.execSQL("DROP TABLE IF EXISTS msgs");
	}

	/**
	 * テーブルが存在するかどうかを返します
	 * @param db
	 * @return
	 */
	public static boolean isTableExists(SQLiteDatabase db) {
		return DB.isTableExists(db, "msgs");
	}

	/**
	 * メッセージを記録します
	 * @param db
	 * @param msg
	 * @return 新規追加の場合、trueを返す
	 */
	public static boolean insert(SQLiteDatabase db, Msg msg) {
		ContentValues values = new ContentValues();
		values.put("id", msg.getId());
		values.put("roomId", msg.getRoomId());
		values.put("userId", msg.getUserId());
		values.put("body", msg.getBody());
		values.put("type", msg.getType());
		values.put("data", msg.getData());
		values.put("toUsers", Util.join(msg.getToUsers(), ","));
		values.put("system", msg.getSystem());
		values.put("read", msg.getRead());
		values.put("originMsg", msg.getOriginMsg());
		// Derived state starts cleared: no gap flag, no read count, not notified, not deleted or
		// modified. The steps below restore whatever still applies.
		values.put("mayBeGap", false);
		values.put("readCount", 0);
		values.put("readNotified", false);
		values.put("extra", msg.getExtra());
		values.put("deleted", 0);
		values.put("deletedAt", 0L);
		values.put("modified", 0);
		values.put("modifiedAt", 0L);
		
		// When the message is already stored, its readNotified flag (user messages only) and its
		// readCount are carried over and the row is replaced. mayBeGap, deleted and modified are
		// reset, and deleted and modified are rebuilt below.
		Msg oldMsg = find(db, msg.getRoomId(), msg.getId());
		if (oldMsg != null) {
			if (oldMsg instanceof UserMsg) values.put("readNotified", (Boolean) ((UserMsg) oldMsg).isReadNotified());
			values.put("readCount", oldMsg.readCount);
			db.insertWithOnConflict("msgs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} else {
			db.insert("msgs", null, values);
		}

		// 該当するメッセージに対してアップデートをかける
		if (msg instanceof UserMsg) {
			findAndApplySystemMsg(db, (UserMsg) msg);
		} else if (msg instanceof ReadMsg ||  msg instanceof DeletedMsg || msg instanceof ModifiedMsg) {
			applySystemMsg(db, (SystemMsg) msg);
		}
		
		return oldMsg == null;
	}

	/**
	 * Deletion wins over editing: if any delete message targets this id, the newest one sets
	 * deleted and deletedAt, and edits are not checked. Otherwise the newest modify message
	 * replaces the body, data, toUsers and extra. Both the stored row and the passed msg object
	 * are updated, so the caller's msg reflects the change. Timestamps come from the system
	 * message's id through Msg.getDateFromId.
	 */
	private static void findAndApplySystemMsg(SQLiteDatabase db, UserMsg msg) {
		Cursor queryForDeletedMsg = db.query(
				"msgs",
				new String[] { "id" },
				"originMsg=? AND system=?",
				new String[] { msg.getId(), String.valueOf(Msg.SYSTEM_MSG_DELETED) },
				null, null, "id desc", "1");
		if (queryForDeletedMsg.moveToFirst()) {
			long deletedAt = Msg.getDateFromId(queryForDeletedMsg.getString(0));
			msg.setDeleted(true);
			msg.setDeletedAt(deletedAt);
			ContentValues val = new ContentValues();
			val.put("deleted", true);
			val.put("deletedAt", deletedAt);
			db.update("msgs", val, "id=?", new String[] { msg.getId() });
			queryForDeletedMsg.close();
		} else {
			queryForDeletedMsg.close();

			// もし該当するメッセージに対し編集が入っている場合、メッセージを改変
			Cursor queryForModifiedMsg = db.query(
					"msgs",
					new String[] { "body", "data", "toUsers", "extra", "id" },
					"originMsg=? AND system=?",
					new String[] { msg.getId(), String.valueOf(Msg.SYSTEM_MSG_MODIFIED) },
					null, null, "id desc", "1");
			if (queryForModifiedMsg.moveToFirst()) {
				String body = queryForModifiedMsg.getString(0);
				String data = queryForModifiedMsg.getString(1);
				String toUsers = queryForModifiedMsg.getString(2);
				String extra = queryForModifiedMsg.getString(3);
				long modifiedAt = Msg.getDateFromId(queryForModifiedMsg.getString(4));
				msg.setBody(body);
				msg.setData(data);
				msg.setToUsers(Util.split(toUsers, ","));
				msg.setExtra(extra);
				msg.setModified(true);
				msg.setModifiedAt(modifiedAt);
				ContentValues val = new ContentValues();
				val.put("body", body);
				val.put("data", data);
				val.put("toUsers", toUsers);
				val.put("extra", extra);
				val.put("modified", true);
				val.put("modifiedAt", modifiedAt);
				db.update("msgs", val, "id=?", new String[] { msg.getId() });
			}
			queryForModifiedMsg.close();
		}
	}

	private static void applySystemMsg(SQLiteDatabase db, SystemMsg systemMsg) {
		// Only a stored user message (system = SYSTEM_MSG_NONE) with the origin id is updated. If
		// it has not arrived yet, a delete or modify message stays in its own row, where
		// findAndApplySystemMsg finds it once the user message is inserted.
		Cursor queryForOriginMsg = db.query(
				"msgs",
				new String[] { "userId" },
				"id=? AND system=?",
				new String[] { systemMsg.getOriginMsg(), String.valueOf(Msg.SYSTEM_MSG_NONE) },
				null, null, null, "1");
		if (!queryForOriginMsg.moveToFirst()) {
			queryForOriginMsg.close();
		} else {
			// 元メッセージが保存されている場合のみ反映する
			queryForOriginMsg.close();
			if (systemMsg instanceof DeletedMsg) {
				ContentValues val = new ContentValues();
				val.put("deleted", true);
				val.put("deletedAt", Msg.getDateFromId(systemMsg.getId()));
				db.update("msgs", val, "id=?", new String[] { systemMsg.getOriginMsg() });
			} else if (systemMsg instanceof ModifiedMsg) {
				ContentValues val = new ContentValues();
				val.put("body", systemMsg.getBody());
				val.put("data", systemMsg.getData());
				val.put("toUsers", Util.join(systemMsg.getToUsers(), ","));
				val.put("extra", systemMsg.getExtra());
				val.put("modified", true);
				val.put("modifiedAt", Msg.getDateFromId(systemMsg.getId()));
				db.update("msgs", val, "id=?", new String[] { systemMsg.getOriginMsg() });
			} else if (systemMsg instanceof ReadMsg) {
				ContentValues val = new ContentValues();
				// readCount is overwritten with the read message's value, not incremented.
				val.put("readCount", systemMsg.getRead());
				db.update("msgs", val, "id=?", new String[] { systemMsg.getOriginMsg() });
			}
		}
	}

	/**
	 * メッセージを記録します
	 * @param db
	 * @param msgs
	 * @return 新規追加の数を返す
	 */
	public static int insert(SQLiteDatabase db, List<Msg> msgs) {
		// Counts only newly added user messages; for example a new UserMsg, a repeat of a stored
		// one and a new ReadMsg give 1.
		int ret = 0;
		for (Msg msg : msgs) {
			if (insert(db, msg)) {
				if (msg instanceof UserMsg) {
					++ret;
				}
			}
		}
		return ret;
	}

	/**
	 * 購読中の各ルームの最新メッセージにmayBeGapを設定します
	 * @param db
	 */
	public static void setMayBeGap(SQLiteDatabase db) {
		// Flags only the highest-id message of each subscribed room. The shared values object
		// holds the same content on every pass.
		List<String> roomIds = DBSubscribedRoom.getAllIds(db);
		ContentValues values = new ContentValues();
		for (String roomId : roomIds) {
			values.put("mayBeGap", true);
			db.update("msgs", values, "id IN (SELECT id FROM msgs WHERE roomId = ? ORDER BY id DESC LIMIT 1)", new String[] {roomId});
		}
	}

	/**
	 * Removes every stored message of the room, of any type.
	 */
	public static void deleteAllMsgsOfRoom(SQLiteDatabase db, String roomId) {
		db.delete("msgs", "roomId = ?", new String[]{roomId});
	}

	/**
	 * 指定秒以上古いメッセージを消去します
	 * 例えば、60日より前のメッセージは不要 -> expire(db, 60 * 24 * 60 * 60)
	 * @param db
	 * @param limitSec この秒数以上古いメッセージを消去
	 */
	public static void expire(SQLiteDatabase db, int limitSec) {
		// For 60 days limitSec is 5,184,000, so the cutoff id is built from the Unix time
		// 5,184,000 seconds before now. Every row with a smaller id string is deleted, in all
		// rooms.
		String objectId = Util.createMongoDbIdFromUnixTime((int) (new Date().getTime() / 1000) - limitSec);
		db.delete("msgs", "id < ?", new String[] {
			objectId
		});
	}
	
	public static List<String> findReadUnnotified(SQLiteDatabase db, String roomId, String myUid) {
		List<String> list = new ArrayList<String>();
		// A null myUid returns an empty list without querying. Otherwise the result holds ids of
		// rows with system 0 that were sent by other users and are not yet marked read-notified.
		if (myUid != null) {
			Cursor cur = db.query(
					"msgs", new String[] { "id" }, "roomId = ? and system = ? and readNotified = ? and userId <> ?",
					new String[] { roomId, "0", "0", myUid }, null, null, null);
			try {
				while (cur.moveToNext()) {
					list.add(cur.getString(0));
				}
			} finally {
				cur.close();
			}
		}
		return list;
	}

	/**
	 * @param db
	 * @param msgId
	 * @param myUid
	 * @return 既読済みマークをつけたら真, 既にマークされていた場合偽, 該当メッセージがなかった場合偽
	 */
	public static boolean setReadNotified(SQLiteDatabase db, String msgId, String myUid) {
		ContentValues values = new ContentValues();
		values.put("readNotified", true);
		// The readNotified = 0 condition makes this a test-and-set: a second call for the same id
		// updates no row and returns false.
		return db.update("msgs", values, "id = ? AND system = ? AND readNotified = ? AND userId <> ?", 
				new String[] { msgId, String.valueOf(Msg.SYSTEM_MSG_NONE),
				"0", myUid}) > 0;
	}

	public static String getLatestMsgIdOfRoom(SQLiteDatabase db, String roomId) {
		Cursor cur = db.query("msgs", new String[] { "id" }, "roomId = ?", new String[] { roomId }, null, null, "id DESC", "1");
		String ret = null;
		if (cur.moveToFirst()) {
			ret = cur.getString(0);
		}
		cur.close();
		return ret;
	}

	public static Msg getLatestReadableMsgOfRoom(SQLiteDatabase db, String roomId) {
		// Considers only user messages and user added/removed notices that are not deleted, newest
		// first, so an empty room gives null.
		Cursor cur = db.query(
				"msgs", ALL_COLUMNS, "roomId=? AND system IN (?,?,?) AND deleted = 0",
				new String[] { roomId, String.valueOf(Msg.SYSTEM_MSG_NONE),
						String.valueOf(Msg.SYSTEM_MSG_USER_ADDED), String.valueOf(Msg.SYSTEM_MSG_USER_REMOVED) }, null,
				null, "id desc", "1");
		Msg ret = null;
		if (cur.moveToFirst()) {
			ret = read(cur, null);
		}
		cur.close();
		return ret;
	}

	/**
	 * 指定IDよりも古いメッセージを新しい順に最大limit件返します
	 * @param db
	 * @param roomId
	 * @param olderThanId nullの場合は最新から
	 * @return
	 */
	public static LatestMsgsOfRoom getLatestMsgsOfRoom(SQLiteDatabase db, String roomId, String olderThanId, int limit) {
		Cursor cur;
		// A null olderThanId pages from the newest message. Passing the last id of the previous
		// page continues further back, since ids compare as strings.
		if (olderThanId == null) {
			cur = db.query("msgs", ALL_COLUMNS, "roomId = ?", new String[] { roomId }, null, null, "id DESC", "" + limit);
		} else {
			cur = db.query("msgs", ALL_COLUMNS, "roomId = ? AND id < ?",
					new String[] { roomId, olderThanId }, null, null, "id DESC", "" + limit);
		}
		
		List<Msg> msgs = new ArrayList<Msg>();
		boolean containsMayBeGap = false;
		while (cur.moveToNext()) {
			// read reports the row's mayBeGap through this one-element array, so the page is
			// marked if any row in it has the flag.
			boolean mayBeGap[] = { false };
			msgs.add(read(cur, mayBeGap));
			if (mayBeGap[0]) containsMayBeGap = true;
		}
		cur.close();
		
		return new LatestMsgsOfRoom(msgs, containsMayBeGap);
	}

	public static Msg find(SQLiteDatabase db, String roomId, String id) {
		// Matches on both roomId and id and returns null when absent; the cursor is closed in
		// finally even on the early return.
		Cursor cur = db.query("msgs", ALL_COLUMNS, "roomId = ? AND id = ?", new String[] { roomId, id }, null, null, null);
		try {
			if (!cur.moveToNext()) return null;
			return read(cur, null);
		} finally {
			cur.close();
		}
	}

	/**
	 * Returns 0 when the message is not stored.
	 */
	public static int getReadCount(SQLiteDatabase db, String msgId) {
		Cursor cur = db.query("msgs", new String[] { "readCount" }, "id=?", new String[] { msgId }, null, null, null);
		int ret = 0;
		if (cur.moveToFirst()) ret = cur.getInt(0);
		cur.close();
		return ret;
	}

	/**
	 * mayBeGap may be null when the caller does not need the flag. Columns are read by their
	 * position in ALL_COLUMNS. Only a UserMsg receives the deleted, modified and readNotified
	 * values; other types drop them.
	 */
	private static Msg read(Cursor cur, boolean[] mayBeGap) {
		String id = cur.getString(0);
		String roomId = cur.getString(1);
		String userId = cur.getString(2);
		String body = cur.getString(3);
		String type = cur.getString(4);
		String data = cur.getString(5);
		String toUsers = cur.getString(6);
		int system = cur.getInt(7);
		int read = cur.getInt(8);
		String originMsg = cur.getString(9);
		int readCount = cur.getInt(10);
		boolean mayBeGapValue = cur.getInt(11) == 1;
		String extra = cur.getString(12);
		boolean deleted = cur.getInt(13) > 0;
		long deletedAt = cur.getLong(14);
		boolean modified = cur.getInt(15) > 0;
		long modifiedAt = cur.getLong(16);
		boolean readNotified = cur.getInt(17) == 1;
		
		if (mayBeGap != null) mayBeGap[0] = mayBeGapValue;
		
		Msg msg = Msg.createMsg(
				id, roomId, userId, body, type, data, Util.split(toUsers, ","),
				system, read, originMsg, readCount, extra);
		if (msg instanceof UserMsg) {
			UserMsg userMsg = (UserMsg) msg;
			userMsg.setDeleted(deleted);
			userMsg.setDeletedAt(deletedAt);
			userMsg.setModified(modified);
			userMsg.setModifiedAt(modifiedAt);
			userMsg.setReadNotified(readNotified);
		}
		return msg;
	}

	/**
	 * 指定IDに対応するルームIDを返す
	 * @param db
	 * @param id
	 * @return 存在しないメッセージの場合null
	 */
	public static String getRoomId(SQLiteDatabase db, String id) {
		Cursor cur = db.query("msgs", new String[] { "roomId" }, "id = ?", new String[] { id }, null, null, null);
		String ret = null;
		// id is the primary key, so at most one row matches; null means the message is not stored.
		while (cur.moveToNext()) {
			ret = cur.getString(0);
		}
		cur.close();
		return ret;
	}

	/**
	 * 指定ルームにgapの発生している可能性のあるメッセージが含まれているかどうかを返します
	 * @param db
	 * @param roomId
	 * @return 含まれている場合true、含まれていないか存在しないルームIDの場合false
	 */
	public static boolean roomHasMayBeGapMsg(SQLiteDatabase db, String roomId) {
		Cursor cur = db.query("msgs", new String[] { "roomId" }, "roomId = ? AND mayBeGap = 1", new String[] { roomId }, null, null, null);
		boolean ret = false;
		if (cur != null) {
			ret = cur.moveToNext();
			cur.close();
		}
		return ret;
	}
}
