/*
 * Maps spots between the local SQLite spot table and in-memory objects, along with each spot's
 * beacons. Writes replace rows by id and rewrite the beacon rows in a single transaction. Reads
 * fetch by id, all rows, a lat/lng box or name keywords. Every read builds objects through
 * fromCursor and attaches beacons from IBeacon.getBySpot. Deletion is a flag in the del column,
 * and reads skip flagged rows unless excludeDeletedSpots is false. Instance methods read the
 * attribute JSON for display and disaster checks, ask HistoryEngine for check-in and photo status,
 * and scale points with SettingEngine multiples.
 */
package jp.co.garrebex.knavi.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.engine.HistoryEngine;
import jp.co.garrebex.knavi.engine.SettingEngine;
import jp.co.garrebex.knavi.service.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Spot {
	/**
	 * Column names shared by createTable, toContentValues and the queries; fromCursor does not use
	 * them and reads by position, so it depends on the column order in createTable.
	 */
	private static final String TABLE = "spot";
	private static final String COL_ID = "id";
	private static final String COL_STAMP_NO = "stamp_no";
	private static final String COL_NAME = "name";
	private static final String COL_AREA = "area";
	private static final String COL_LAST_UPDATE = "last_update";
	private static final String COL_LATITUDE = "latitude";
	private static final String COL_LONGITUDE = "longitude";
	private static final String COL_PHOTO = "photo";
	private static final String COL_BASE_POINT = "base_point";
	private static final String COL_CATEGORY = "category";
	private static final String COL_RECOMMENDATION = "recommendation";
	private static final String COL_ATTRIBUTES = "attributes";
	private static final String COL_TOWN = "town";
	private static final String COL_DEL = "del";
	
	/**
	 * Attribute key and value pairs tested by isGenreDisasterPrevention and
	 * isSpotDisasterPrevention; KEY_DISASTER is also the one key getDisplayedAttributes leaves
	 * out.
	 */
	public static final String GENRE_DISASTER_PREVENTION = "防災";
	public static final String KEY_GENRE = "ジャンル";
	public static final String KEY_DISASTER = "disaster";
	public static final String VALUE_DISASTER = "true";

	/**
	 * Marker icon choices, each carrying a drawable resource id; no method in this class picks a
	 * type for a spot.
	 */
	public enum MarkerType {
		// ポスト済
		TYPE_1(R.drawable.spot_marker_posted),
		// 推奨スポット
		TYPE_2(R.drawable.spot_marker_suggested),
		// ボーナススポット
		TYPE_3(R.drawable.spot_marker_bonus),
		// 未ポスト
		TYPE_4(R.drawable.spot_marker_unposted),
		// 防災 & 未ポスト
		TYPE_5(R.drawable.spot_bosai_unposted),
		// 防災 & ポスト済
		TYPE_6(R.drawable.spot_bosai_posted);
		
		public final int iconResId;
		
		private MarkerType(int iconResId) {
			this.iconResId = iconResId;
		}
	}
	
	/**
	 * Category codes exactly as written to and read from the category column.
	 */
	public enum Category {
		CAT01("01"), CAT02("02"), CAT03("03"), CAT04("04"), CAT05("05"), CAT06("06");
		public String value;

		private Category(String value) {
			this.value = value;
		}

		/**
		 * Linear match on the stored text: "03" gives CAT03, while an unknown code such as "07" or
		 * a null gives null, so getCategory can return null for rows with unexpected data.
		 */
		public static Category fromValue(String value) {
			for (Category category : values()) {
				if (TextUtils.equals(category.value, value)) {
					return category;
				}
			}
			return null;
		}
	}

	private String mId;
	private int mStampNo;
	private String mName;
	private String mArea;
	private long mLastUpdate;
	private double mLatitude;
	private double mLongitude;
	private String mPhoto;
	private int mBasePoint;
	private Category mCategory;
	private boolean mRecommendation;
	/**
	 * Attributes are stored as JSON text; setAttributes may put null here, which is why every
	 * reader checks for null first.
	 */
	private JSONObject mAttributes;
	private String mTown;
	private boolean mDeleted;

	private List<IBeacon> mIBeacons;

	{
		mIBeacons = new ArrayList<IBeacon>();
		
		mAttributes = new JSONObject();
	}
	
	static void createTable(SQLiteDatabase db) {
		// Column order here is the order fromCursor reads in: category sits fifth, after area, not
		// where its field is declared, and any reordering must be mirrored in fromCursor.
		db.execSQL("CREATE TABLE IF NOT EXISTS "
				+ TABLE + "("
				+ COL_ID + " TEXT PRIMARY KEY,"
				+ COL_STAMP_NO + " INTEGER,"
				+ COL_NAME + " TEXT,"
				+ COL_AREA + " TEXT,"
				+ COL_CATEGORY + " TEXT,"
				+ COL_LAST_UPDATE + " INTEGER,"
				+ COL_LATITUDE + " REAL,"
				+ COL_LONGITUDE + " REAL,"
				+ COL_PHOTO + " TEXT,"
				+ COL_BASE_POINT + " INTEGER,"
				+ COL_RECOMMENDATION + " INTEGER,"
				+ COL_ATTRIBUTES + " TEXT,"
				+ COL_TOWN + " TEXT,"
				+ COL_DEL + " INTEGER"
				+ ")");
	}

	static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	}

	/**
	 * Runs every spot in one transaction: the row is replaced by its id key, then IBeacon.delete
	 * is called with that spot id before IBeacon.upsert writes the spot's in-memory beacon list,
	 * and that order is kept for each spot.
	 */
	public static void upsert(List<Spot> spots) {
		DBHelper.getDB().beginTransaction();

		for (Spot spot : spots) {
			DBHelper.getDB().insertWithOnConflict(TABLE, null, toContentValues(spot),
					SQLiteDatabase.CONFLICT_REPLACE);
			IBeacon.delete(spot.getId());
			IBeacon.upsert(spot.mIBeacons);
		}

		DBHelper.getDB().setTransactionSuccessful();
		DBHelper.getDB().endTransaction();
	}

	public static Spot get(String id) {
		return get(id, true);
	}
	
	/**
	 * Wraps the list query with a one-element id list; returns null when the id has no row, or
	 * when its row is flagged deleted and excludeDeletedSpots is true.
	 */
	public static Spot get(String id, boolean excludeDeletedSpots) {
		List<String> ids = new ArrayList<String>();
		ids.add(id);
		List<Spot> ret = get(ids, excludeDeletedSpots);
		return ret.size() > 0 ? ret.get(0) : null;
	}

	public static List<Spot> get(List<String> ids) {
		return get(ids, true);
	}
	
	/**
	 * The deleted filter is appended with AND after the id clause from
	 * DBHelper.getSelectionsAndArgs, reusing its arguments unchanged; beacons are loaded per row
	 * inside the same transaction as the spot query.
	 */
	public static List<Spot> get(List<String> ids, boolean excludeDeletedSpots) {

		DBHelper.getDB().beginTransaction();

		Pair<String, String[]> selectionsAndArgs = DBHelper.getSelectionsAndArgs(COL_ID, ids);
		String selections = selectionsAndArgs.first;
		String[] selectionArgs = selectionsAndArgs.second;
		if (excludeDeletedSpots) {
			selections += " AND " + COL_DEL + " = 0";
		}
		Cursor c = DBHelper.getDB().query(TABLE, null, selections, selectionArgs, null, null, null);
		List<Spot> ret = new ArrayList<Spot>();
		while (c.moveToNext()) {
			Spot spot = fromCursor(c);
			spot.setIBeacons(IBeacon.getBySpot(spot.getId()));
			ret.add(spot);
		}
		c.close();

		DBHelper.getDB().setTransactionSuccessful();
		DBHelper.getDB().endTransaction();

		return ret;
	}

	public static List<Spot> getAll() {
		return getAll(true);
	}
	
	public static List<Spot> getAll(boolean excludeDeletedSpots) {

		DBHelper.getDB().beginTransaction();

		// A null selection makes the query return every row, flagged deleted ones included, when
		// excludeDeletedSpots is false.
		String selections = null;
		if (excludeDeletedSpots) {
			selections = COL_DEL + " = 0";
		}
		Cursor c = DBHelper.getDB().query(TABLE, null, selections, null, null, null, null);
		List<Spot> ret = new ArrayList<Spot>();
		while (c.moveToNext()) {
			Spot spot = fromCursor(c);
			spot.setIBeacons(IBeacon.getBySpot(spot.getId()));
			ret.add(spot);
		}
		c.close();

		DBHelper.getDB().setTransactionSuccessful();
		DBHelper.getDB().endTransaction();

		return ret;
	}

	public static List<Spot> getSpotInArea(double fromLat, double fromLng, double toLat, double toLng) {
		return getSpotInArea(fromLat, fromLng, toLat, toLng, true);
	}
	
	public static List<Spot> getSpotInArea(double fromLat, double fromLng, double toLat, double toLng,
			boolean excludeDeletedSpots) {

		DBHelper.getDB().beginTransaction();

		// Inclusive box test. The argument order fromLat, toLat, fromLng, toLng matches the
		// placeholder order, so from values must be the smaller ones: latitude 35.0 to 35.5
		// matches 35.2, but 35.5 to 35.0 matches nothing.
		String selection = TextUtils.join(" AND ", new String[] { COL_LATITUDE + " >= ?",
				COL_LATITUDE + " <= ?", COL_LONGITUDE + " >= ?", COL_LONGITUDE + " <= ?" });
		String[] selectionArgs = new String[] { String.valueOf(fromLat), String.valueOf(toLat),
				String.valueOf(fromLng), String.valueOf(toLng) };
		if (excludeDeletedSpots) {
			selection += " AND " + COL_DEL + " = 0";
		}
		Cursor c = DBHelper.getDB().query(TABLE, null, selection, selectionArgs, null, null, null);
		List<Spot> ret = new ArrayList<Spot>();
		while (c.moveToNext()) {
			Spot spot = fromCursor(c);
			spot.setIBeacons(IBeacon.getBySpot(spot.getId()));
			ret.add(spot);
		}
		c.close();

		DBHelper.getDB().setTransactionSuccessful();
		DBHelper.getDB().endTransaction();

		return ret;
	}
	
	public static List<Spot> search(String keyword) {
		return search(keyword, true);
	}

	public static List<Spot> search(String keyword, boolean excludeDeletedSpots) {
		// A null or empty keyword returns an empty list without touching the database.
		if (MblUtils.isEmpty(keyword)) {
			return new ArrayList<Spot>();
		}
		// split on ASCII whitespace and full-width spaces
		final String[] pattern = keyword.split("\\s|" + Pattern.quote("　"));
		
		List<String> selections = new ArrayList<String>();
		List<String> selectionArgs = new ArrayList<String>();
		// Empty tokens from repeated or leading separators are skipped; each other token adds its
		// own LIKE condition joined with AND, so every token must occur in the stored name, in any
		// order: "north gate" needs both "north" and "gate".
		for (String t : pattern) {
			if (!t.isEmpty()) {
				selections.add(COL_NAME + " LIKE ?");
				selectionArgs.add("%" + t + "%");
			}
		}
		if (excludeDeletedSpots) {
			selections.add(COL_DEL + " = 0");
		}
		
		DBHelper.getDB().beginTransaction();
		
		Cursor c = DBHelper.getDB().query(TABLE, null, TextUtils.join(" AND ", selections),
				selectionArgs.toArray(new String[selectionArgs.size()]), null, null, null);
		List<Spot> ret = new ArrayList<Spot>();
		while (c.moveToNext()) {
			Spot spot = fromCursor(c);
			spot.setIBeacons(IBeacon.getBySpot(spot.getId()));
			ret.add(spot);
		}
		c.close();

		DBHelper.getDB().setTransactionSuccessful();
		DBHelper.getDB().endTransaction();

		return ret;
	}

	public static int getTotalPoints(List<String> ids) {
		// Sums base_point over the given ids with no del filter, so flagged deleted spots still
		// add their points.
		Pair<String, String[]> selectionsAndArgs = DBHelper.getSelectionsAndArgs(COL_ID, ids);
		Cursor cur = DBHelper.getDB().rawQuery(
				"SELECT SUM(" + COL_BASE_POINT + ")" +
				" FROM " + TABLE +
				" WHERE " + selectionsAndArgs.first,
				selectionsAndArgs.second);
		int ret = 0;
		if (cur.moveToFirst()) {
			ret = cur.getInt(0); 
		}
		cur.close();
		return ret;
	}

	private static Spot fromCursor(Cursor c) {
		// Reads by position in createTable order, since query with null columns returns them in
		// table order. An attribute parse failure is printed and leaves the empty object from the
		// initializer. Recommendation and del come back as nonzero integers, the form the booleans
		// from toContentValues take.
		int i = 0;
		Spot spot = new Spot();
		spot.mId = c.getString(i++);
		spot.mStampNo = c.getInt(i++);
		spot.mName = c.getString(i++);
		spot.mArea = c.getString(i++);
		spot.mCategory = Category.fromValue(c.getString(i++));
		spot.mLastUpdate = c.getLong(i++);
		spot.mLatitude = c.getDouble(i++);
		spot.mLongitude = c.getDouble(i++);
		spot.mPhoto = c.getString(i++);
		spot.mBasePoint = c.getInt(i++);
		spot.mRecommendation = (c.getInt(i++) > 0);
		String strAttributes = c.getString(i++);
		if (!MblUtils.isEmpty(strAttributes)) {
			try {
				spot.mAttributes = new JSONObject(strAttributes);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		spot.mTown = c.getString(i++);
		spot.mDeleted = (c.getInt(i++) != 0);
		return spot;
	}

	private static ContentValues toContentValues(Spot spot) {
		ContentValues val = new ContentValues();
		val.put(COL_ID, spot.mId);
		val.put(COL_STAMP_NO, spot.mStampNo);
		val.put(COL_NAME, spot.mName);
		val.put(COL_AREA, spot.mArea);
		// A null category or null attributes is written as a NULL column; fromCursor turns these
		// back into a null category and an empty attribute object.
		val.put(COL_CATEGORY, spot.mCategory != null ? spot.mCategory.value : null);
		val.put(COL_LAST_UPDATE, spot.mLastUpdate);
		val.put(COL_LATITUDE, spot.mLatitude);
		val.put(COL_LONGITUDE, spot.mLongitude);
		val.put(COL_PHOTO, spot.mPhoto);
		val.put(COL_BASE_POINT, spot.mBasePoint);
		val.put(COL_RECOMMENDATION, spot.mRecommendation);
		val.put(COL_ATTRIBUTES, spot.mAttributes != null ? spot.mAttributes.toString() : null);
		val.put(COL_TOWN, spot.mTown);
		val.put(COL_DEL, spot.mDeleted);
		return val;
	}

	/**
	 * Builds label and value pairs for display: each attribute other than the disaster flag whose
	 * value is non-empty, then the town under a fixed label when the town is set. Attribute values
	 * are cast to String, so they are expected to be strings.
	 */
	public List<Pair<String, String>> getDisplayedAttributes() {
		List<Pair<String, String>> ret = new ArrayList<Pair<String, String>>();
		
		if (mAttributes != null) {
			try {
				for (Iterator<String> iter = mAttributes.keys(); iter.hasNext();) {
					String key = iter.next();
					if (!key.equals(KEY_DISASTER)) {
						String value = (String) mAttributes.get(key);
						if (!TextUtils.isEmpty(value)) {
							ret.add(new Pair<String, String>(key, value));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (!MblUtils.isEmpty(mTown)) {
			ret.add(new Pair<String, String>("町名", mTown));
		}

		return ret;
	}
	
	public String getGenre() {
		// optString gives an empty string for a missing key, so this returns null only when
		// mAttributes itself is null.
		return (mAttributes != null ? mAttributes.optString(KEY_GENRE) : null);
	}
	
	/**
	 * Check-in and photo status are not stored on the spot; both come from HistoryEngine by spot
	 * id.
	 */
	public boolean isCheckedIn() {
		return isCheckedIn(mId);
	}
	
	public static boolean isCheckedIn(String spotId) {
		return HistoryEngine.getInstance().checkedInForSpot(spotId);
	}

	public boolean isPostedPhoto() {
		return isPostedPhoto(mId);
	}
	
	public static boolean isPostedPhoto(String spotId) {
		return HistoryEngine.getInstance().postedPhotoForSpot(spotId);
	}

	/**
	 * Starts from a factor of 1, multiplies by the recommendation multiple for recommended spots
	 * and by the first-post multiple when hasPhoto is false, then scales the base point. With base
	 * 10 and multiples 2 and 3, a recommended spot with no photo yields 10 * 2 * 3 = 60, while an
	 * unrecommended one with a photo yields 10.
	 */
	public static int getMultipliedPoint(Spot s, boolean hasPhoto) {
		int multiply = 1;
		if (s.mRecommendation) {
			multiply *= SettingEngine.getInstance().getRecommendationMultiple();
		}
		if (!hasPhoto) {
			multiply *= SettingEngine.getInstance().getFirstPostMultiple();
		}
		return s.mBasePoint * multiply;
	}
	
	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public List<IBeacon> getIBeacons() {
		return mIBeacons;
	}

	public void setIBeacons(List<IBeacon> iBeacons) {
		this.mIBeacons = iBeacons;
	}

	public int getStampNo() {
		return mStampNo;
	}

	public void setStampNo(int stampNo) {
		this.mStampNo = stampNo;
	}

	public String getName() {
		// Returns the stored name after Util.getLocaledValue, whereas search matches against the
		// stored text itself.
		return Util.getLocaledValue(mName);
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getArea() {
		return mArea;
	}

	public void setArea(String area) {
		this.mArea = area;
	}

	public long getLastUpdate() {
		return mLastUpdate;
	}

	public void setLastUpdate(long lastUpdate) {
		this.mLastUpdate = lastUpdate;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		this.mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		this.mLongitude = longitude;
	}

	public String getPhoto() {
		return mPhoto;
	}

	public void setPhoto(String photo) {
		this.mPhoto = photo;
	}

	public int getBasePoint() {
		return mBasePoint;
	}

	public void setBasePoint(int basePoint) {
		this.mBasePoint = basePoint;
	}

	public Category getCategory() {
		return mCategory;
	}

	public void setCategory(Category category) {
		this.mCategory = category;
	}

	public boolean isRecommendation() {
		return mRecommendation;
	}

	public void setRecommendation(boolean recommendation) {
		this.mRecommendation = recommendation;
	}

	public JSONObject getAttributes() {
		return mAttributes;
	}

	public void setAttributes(JSONObject attributes) {
		this.mAttributes = attributes;
	}

	public String getTown() {
		return mTown;
	}

	public void setTown(String town) {
		this.mTown = town;
	}
	
	public boolean isDeleted() {
		return mDeleted;
	}

	public void setDeleted(boolean deleted) {
		this.mDeleted = deleted;
	}

	public boolean isGenreDisasterPrevention() {
		if (mAttributes == null) return false;
		// A missing genre gives an empty string from optString, so such a spot is not treated as
		// disaster prevention.
		return mAttributes.optString(KEY_GENRE).equals(GENRE_DISASTER_PREVENTION);
	}
	
	public boolean isSpotDisasterPrevention() {
		if (mAttributes == null) return false;
		// Compares the string form of the disaster attribute with "true"; a missing key gives an
		// empty string and therefore false.
		return mAttributes.optString(KEY_DISASTER).equals(VALUE_DISASTER);
	}

}
