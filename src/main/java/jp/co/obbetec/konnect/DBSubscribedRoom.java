/*
 * Keeps a local SQLite table of rooms, one row per room id, and mirrors the members of private
 * rooms into DBPrivateRoomSubscriber. Rows are written by the create methods and by reset, which
 * rebuilds the table from a list of private rooms. Later calls patch room details or the per-room
 * unread counters, and the readers turn rows back into Room objects. Every insert uses
 * CONFLICT_REPLACE, so writing an existing id replaces the whole row rather than merging into it.
 * Deleting a room here also removes its subscriber rows.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class DBSubscribedRoom {
	
	/**
	 * id is the primary key, which is what lets the inserts below replace an existing row. Flags
	 * are stored as INTEGER 0 or 1 and are read back by comparing with 1.
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(
			"CREATE TABLE rooms" +
			"(id              TEXT PRIMARY KEY," +
			"private         INTEGER," +
			"oneToOne        INTEGER," +
			"subscriberCount INTEGER," +
			"subscriberLimit INTEGER," +
			"extra           TEXT," +
			"unreadCount     INTEGER," +
			"unreadCount2    INTEGER," +
			"world           TEXT," +
			"name            TEXT," +
			"icon            TEXT," +
			"bgImg           TEXT," +
			"tag1            TEXT," +
			"tag2            TEXT," +
			"desc            TEXT," +
			"msgValidityPeriod INTEGER," +
			"domainId        TEXT)"
		);
	}

	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS rooms");
	}

	public static boolean isTableExists(SQLiteDatabase db) {
		return DB.isTableExists(db, "rooms");
	}
	
	/**
	 * Deletes every row, public rooms included, then re-inserts only the given private rooms, so
	 * afterwards the table holds exactly the rooms in privateRooms. An empty list leaves the table
	 * empty.
	 */
	public static void reset(SQLiteDatabase db, List<PrivateRoom> privateRooms) {
		db.delete("rooms", null, null);
		resetPrivate(db, privateRooms);
	}
	
	/**
	 * Inserts or replaces one room row with zeroed counters, then adds one subscriber row per
	 * other user. otherUserIds and otherUserOnlines are parallel lists matched by index, so
	 * otherUserOnlines must be at least as long or get(i) throws. Subscriber rows already stored
	 * for the room are not cleared here.
	 */
	public static void createPrivateRoom(SQLiteDatabase db, String roomId, boolean isPrivate, boolean oneToOne, String world, String domainId, List<String> otherUserIds, List<Boolean> otherUserOnlines) {
		ContentValues values = new ContentValues();
		values.put("id", roomId);
		values.put("private", isPrivate);
		values.put("oneToOne", oneToOne);
		values.put("world", world);
		values.put("domainId", domainId);
		values.put("subscriberCount", 0);
		values.put("subscriberLimit", 0);
		values.putNull("extra");
		values.put("unreadCount", 0);
		values.put("unreadCount2", 0);
		// On replace, columns not put above, such as name, icon and tags, become null in the new
		// row.
		db.insertWithOnConflict("rooms", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		for(int i=0; i<otherUserIds.size(); i++) {
			String otherUserId = otherUserIds.get(i);
			boolean otherUserOnline = otherUserOnlines.get(i);
			DBPrivateRoomSubscriber.insert(db, roomId, otherUserId, otherUserOnline);
		}
	}
	
	/**
	 * Same as createPrivateRoom with private and oneToOne fixed to true and a single other user;
	 * domainId is not put, so it is null in the stored row.
	 */
	public static void create11PrivateRoom(SQLiteDatabase db, String roomId, String otherUserId, String world, boolean otherUserOnline) {
		ContentValues values = new ContentValues();
		values.put("id", roomId);
		values.put("private", true);
		values.put("oneToOne", true);
		values.put("world", world);
		values.put("subscriberCount", 0);
		values.put("subscriberLimit", 0);
		values.putNull("extra");
		values.put("unreadCount", 0);
		values.put("unreadCount2", 0);
		db.insertWithOnConflict("rooms", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		DBPrivateRoomSubscriber.insert(db, roomId, otherUserId, otherUserOnline);
	}
	
	/**
	 * Group variant with private true and oneToOne false; validOtherUserIds and onlines are
	 * index-matched as in createPrivateRoom.
	 */
	public static void createGroupPrivateRoom(SQLiteDatabase db, String roomId, String world, String domainId, List<String> validOtherUserIds, List<Boolean> onlines) {
		ContentValues values = new ContentValues();
		values.put("id", roomId);
		values.put("private", true);
		values.put("oneToOne", false);
		values.put("world", world);
		values.put("domainId", domainId);
		values.put("subscriberCount", 0);
		values.put("subscriberLimit", 0);
		values.putNull("extra");
		values.put("unreadCount", 0);
		values.put("unreadCount2", 0);
		db.insertWithOnConflict("rooms", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		for(int i=0; i<validOtherUserIds.size(); i++) {
			String otherUserId = validOtherUserIds.get(i);
			boolean online = onlines.get(i);
			DBPrivateRoomSubscriber.insert(db, roomId, otherUserId, online);
		}
	}

	/**
	 * The increment happens inside SQL; an unknown roomId matches no row and nothing changes.
	 */
	public static void incUnreadCount(SQLiteDatabase db, String roomId) {
		db.execSQL("UPDATE rooms SET unreadCount = unreadCount + 1 WHERE id = ?", new String[] { roomId });
	}
	
	public static void incUnreadCount2(SQLiteDatabase db, String roomId) {
		db.execSQL("UPDATE rooms SET unreadCount2 = unreadCount2 + 1 WHERE id = ?", new String[] { roomId });
	}
	
	public static void resetUnreadCount(SQLiteDatabase db, String roomId) {
		db.execSQL("UPDATE rooms SET unreadCount = 0 WHERE id = ?", new String[] { roomId });
	}
	
	public static void resetUnreadCount2(SQLiteDatabase db, String roomId) {
		db.execSQL("UPDATE rooms SET unreadCount2 = 0 WHERE id = ?", new String[] { roomId });
	}
	
	/**
	 * world is kept when the new value is null, but every other field is written as given, so a
	 * null name or tag clears the stored one. Counters, flags and domainId are untouched, and an
	 * unknown roomId updates nothing.
	 */
	public static void updateRoomInfo(SQLiteDatabase db, String roomId, RoomInfo roomInfo) {
		ContentValues values = new ContentValues();
		if(roomInfo.getWorld() != null)
			values.put("world", roomInfo.getWorld());
		values.put("name", roomInfo.getName());
		values.put("icon", roomInfo.getIcon());
		values.put("bgImg", roomInfo.getBgImg());
		values.put("desc", roomInfo.getDesc());
		values.put("extra", roomInfo.getExtra());
		values.put("tag1", roomInfo.getTag1());
		values.put("tag2", roomInfo.getTag2());
		values.put("msgValidityPeriod", roomInfo.getMsgValidityPeriod());
		db.update("rooms", values, "id = ?", new String[] { roomId });
	}
	
	public static void delete(SQLiteDatabase db, String roomId) {
		db.delete("rooms", "id = ?", new String[] { roomId });
		DBPrivateRoomSubscriber.deleteRoom(db, roomId);
	}

	private static void resetPrivate(SQLiteDatabase db, List<PrivateRoom> privateRooms) {
		// One ContentValues is shared by all rooms; every key is put again on each pass, so each
		// insert carries only the current room's values.
		ContentValues values = new ContentValues();
		for (PrivateRoom r : privateRooms) {
			String roomId = r.getId();
			values.put("id", roomId);
			values.put("private", r.isPrivate());
			values.put("oneToOne", r.isOneToOne());
			values.put("world", r.getWorld());
			values.put("domainId", r.getDomainId());
			values.put("subscriberCount", 0);
			values.put("subscriberLimit", 0);
			values.putNull("extra");
			// Unlike the create methods, unread counts come from the supplied PrivateRoom instead
			// of starting at zero.
			values.put("unreadCount", r.getUnreadCount());
			values.put("unreadCount2", r.getUnreadCount2());
			db.insertWithOnConflict("rooms", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			// Old subscriber rows are cleared before the current members are inserted, so users no
			// longer in the room do not stay listed.
			DBPrivateRoomSubscriber.deleteRoom(db, roomId);
			List<String> otherUserIds = r.getOtherUserIds();
			List<Boolean> otherUserOnlines =  r.getOtherUserOnlines();
			for(int i=0; i<otherUserIds.size(); i++) {
				String otherUserId = otherUserIds.get(i);
				boolean otherUserOnline = otherUserOnlines.get(i);
				DBPrivateRoomSubscriber.insert(db, roomId, otherUserId, otherUserOnline);
			}
		}
	}
	
	public static List<Room> getAll(SQLiteDatabase db) {
		List<Room> ret = new ArrayList<>();
		
		Cursor cur = db.query("rooms",
			new String[] { "id",
				"private",
				"oneToOne",
				"subscriberCount",
				"subscriberLimit",
				"world",
				"name",
				"icon",
				"bgImg",
				"tag1",
				"tag2",
				"desc",
				"extra",
				"unreadCount",
				"unreadCount2",
				"msgValidityPeriod",
				"domainId" },
			null, null, null, null, null);
		
		// Column indexes 0 to 16 follow the projection order above, so adding or moving a column
		// means changing both. The Room constructor takes desc and extra before tag1 and tag2,
		// unlike the projection.
		while(cur.moveToNext()) {
			String id = cur.getString(0);
			boolean privat = cur.getInt(1) == 1;
			boolean oneToOne = cur.getInt(2) == 1;
			int subscriberCount = cur.getInt(3);
			int subscriberLimit = cur.getInt(4);
			String world = cur.getString(5);
			String name = cur.getString(6);
			String icon = cur.getString(7);
			String bgImg = cur.getString(8);
			String tag1 = cur.getString(9);
			String tag2 = cur.getString(10);
			String desc = cur.getString(11);
			String extra = cur.getString(12);
			int unreadCount = cur.getInt(13);
			int unreadCount2 = cur.getInt(14);
			int msgValidityPeriod = cur.getInt(15);
			String domainId = cur.getString(16);
			ret.add(new Room(id, privat, oneToOne, subscriberCount, subscriberLimit, world, name, icon, bgImg, desc, extra, tag1, tag2, unreadCount, unreadCount2, msgValidityPeriod, domainId));
		}
		
		cur.close();
		
		return ret;
	}
	
	public static List<String> getAllIds(SQLiteDatabase db) {
		List<String> ret = new ArrayList<>();
		
		Cursor cur = db.query("rooms",
			new String[] { "id" },
			null, null, null, null, null);
		
		while(cur.moveToNext()) {
			String id = cur.getString(0);
			ret.add(id);
		}
		
		cur.close();
		
		return ret;
	}
	
	/**
	 * Same mapping as getAll for a single room; returns null when no row has roomId.
	 */
	public static Room getOne(SQLiteDatabase db, String roomId) {
		Room ret = null;
		
		Cursor cur = db.query("rooms",
			new String[] { "id",
				"private",
				"oneToOne",
				"subscriberCount",
				"subscriberLimit",
				"world",
				"name",
				"icon",
				"bgImg",
				"tag1",
				"tag2",
				"desc",
				"extra",
				"unreadCount",
				"unreadCount2",
				"msgValidityPeriod",
				"domainId" },
			"id = ?", new String[] { roomId }, null, null, null);
		
		if(cur.moveToNext()) {
			String id = cur.getString(0);
			boolean privat = cur.getInt(1) == 1;
			boolean oneToOne = cur.getInt(2) == 1;
			int subscriberCount = cur.getInt(3);
			int subscriberLimit = cur.getInt(4);
			String world = cur.getString(5);
			String name = cur.getString(6);
			String icon = cur.getString(7);
			String bgImg = cur.getString(8);
			String tag1 = cur.getString(9);
			String tag2 = cur.getString(10);
			String desc = cur.getString(11);
			String extra = cur.getString(12);
			int unreadCount = cur.getInt(13);
			int unreadCount2 = cur.getInt(14);
			int msgValidityPeriod = cur.getInt(15);
			String domainId = cur.getString(16);
			ret = new Room(id, privat, oneToOne, subscriberCount, subscriberLimit, world, name, icon, bgImg, desc, extra, tag1, tag2, unreadCount, unreadCount2, msgValidityPeriod, domainId);
		}
		
		cur.close();
		
		return ret;
	}

	public static int getUnreadCount(SQLiteDatabase db, String roomId) {
		return getUnreadCount_x(db, roomId, "");
	}
	
	public static int getUnreadCount2(SQLiteDatabase db, String roomId) {
		return getUnreadCount_x(db, roomId, "2");
	}
	
	/**
	 * Shared reader for both counters: getUnreadCount passes no suffix and reads unreadCount,
	 * while getUnreadCount2 passes "2" and reads unreadCount2. A missing room yields 0, the same
	 * as a room with nothing unread.
	 */
	private static int getUnreadCount_x(SQLiteDatabase db, String roomId, String suffix) {
		Cursor cur = db.query("rooms",
			new String[] { "unreadCount" + suffix }, "id=?",
			new String[] { roomId }, null, null, null);
		int ret = 0;
		if(cur.moveToFirst()) {
			ret = cur.getInt(0);
		}
		cur.close();
		
		return ret;
	}
	
	/**
	 * Returns null when the room is missing or its world was never set.
	 */
	public static String getWorld(SQLiteDatabase db, String roomId) {
		Cursor cur = db.query("rooms", new String[] { "world" }, "id=?", new String[] { roomId }, null, null, null, "1");
		String ret = null;
		if(cur.moveToFirst()) {
			ret = cur.getString(0);
		}
		cur.close();
		
		return ret;
	}
}
