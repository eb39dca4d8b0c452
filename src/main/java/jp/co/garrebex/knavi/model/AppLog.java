/*
 * Records event logs (location points, stays and screen transitions) as rows of a SQLite table and
 * reads them back oldest first by timestamp, either all of them or only those past a given id and
 * time, with counts and deletes alongside. The constructor taking true stamps each row with
 * network state, OS version and the current time. The save helpers then fill the type-specific
 * columns and insert through upsert. Rows go in through toContentValues and come back through
 * fromCursor, which reads columns by position and so depends on the order fixed in createTable.
 * Every static method that touches the database is synchronized on the class, so those calls run
 * one at a time.
 */
package jp.co.garrebex.knavi.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.datdo.mobilib.util.MblUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.garrebex.knavi.connectivity.NetworkDetector;
import jp.co.garrebex.knavi.connectivity.NetworkState;
import jp.co.garrebex.knavi.engine.LocationEngine;
import jp.co.garrebex.knavi.util.Util;

public class AppLog {

    public static final String TAG = AppLog.class.getSimpleName();

    public static final String TABLE_NAME = "app_log";

    /**
     * createTable declares the columns in this same order, and fromCursor reads them by that
     * position, so a new column must be appended at the end of both.
     */
    public static final String COL_ID = "id";
    public static final String COL_LOG_TYPE = "log_type";
    public static final String COL_NETWORK_ENV = "network_env";
    public static final String COL_OS_VER = "os_ver";
    public static final String COL_PARAM_1 = "param1";
    public static final String COL_DATE = "date";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_SPOT_IDS = "spot_ids";
    public static final String COL_LATITUDE = "latitude";
    public static final String COL_LONGITUDE = "longitude";
    public static final String COL_LATLN_EVENT_TYPE = "latlon_event_type";
    public static final String COL_SCREEN_NAME = "screen_name";

    /**
     * These are the values stored in log_type; the save helpers here write only latlon, stay and
     * screen_transition.
     */
    public static final String LOG_TYPE_LATLON = "latlon";
    public static final String LOG_TYPE_STAY = "stay";
    public static final String LOG_TYPE_MOVE = "move";
    public static final String LOG_TYPE_NUMBER_OF_STEPS = "number_of_steps";
    public static final String LOG_TYPE_SCREEN_TRANSITION = "screen_transition";

    public static final int MAX_SEND_LOG_COUNT = 100;

    public static final int MAX_LOG_RECORD_COUNT = 2147482647;

    // Network employed
    public static final String NETWORK_ENV_WIFI = "wifi";
    public static final String NETWORK_ENV_3G = "3g";
    public static final String NETWORK_ENV_NONE = "none";

    // OS version prefix
    public static final String PREFIX_OS_VER = "Android ";

    // latlon_event_type
    public static final String LATLN_EVENT_LAUNCH_APP = "launch_app"; // launch app
    public static final String LATLN_EVENT_IBEACON = "ibeacon"; // received ibeacon
    public static final String LATLN_EVENT_VIEW_MAP = "view_map";
    public static final String LATLN_EVENT_VIEW_MAP_2 = "view_map2";
    public static final String LATLN_EVENT_WIFI = "wifi"; // receive WiFi
    public static final String LATLN_EVENT_FOOTPRINTS = "ashiato"; // view footprints screen
    public static final String LATLN_EVENT_PHOTO = "photo"; // view photo screen
    public static final String LATLN_EVENT_ENTER_FOREGROUND_APP = "enter_foreground_app"; // enter foreground app

    // screen name
    public static final String SCREEN_MEDAL = "メダル";
    public static final String SCREEN_RANKING = "ランキング";
    public static final String SCREEN_STAMP = "スタンプ";
    public static final String SCREEN_MAP_SPOTS = "マップ画面・スポット";
    public static final String SCREEN_MAP_FOOTPRINTS = "マップ画面・移動履歴";
    public static final String SCREEN_MAP_FREE_PHOTO = "マップ画面・フリー写真";
    public static final String SCREEN_MAP_FROM_SPOT_DETAIL = "マップ画面・地図で表示";
    public static final String SCREEN_NOTIFICATION = "通知画面・お知らせ";
    public static final String SCREEN_SPOT_DETAIL = "スポット詳細画面";
    public static final String SCREEN_PHOTO_DETAIL = "写真詳細画面";

    /**
     * Only fromCursor sets this, from the AUTOINCREMENT key; an instance built in memory keeps 0,
     * and toContentValues never writes it.
     */
    private int mId;
    private String mLogType; // not null
    private String mNetworkEnv; // not null
    private String mOsVersion;
    private String mParam1;
    private String mDate;
    /**
     * Because this is a primitive, an instance never given a time holds 0 and is stored as 0
     * rather than being rejected by the NOT NULL column.
     */
    private long mTimeStamp; // not null
    private String mSpotIds;
    private String mLatitude;
    private String mLongitude;
    private String mLatLonEventType;
    private String mScreenName;

    /**
     * Leaves every field unset, so log type and network env must be set before upsert because
     * their columns are NOT NULL; fromCursor also starts from this form before filling fields from
     * a row.
     */
    public AppLog() {
        // do nothing
    }

    /**
     * The date text is formatted from the same millisecond value as the timestamp, so both columns
     * describe one instant. With false the result is the same as the no-argument form.
     */
    public AppLog(boolean autoGenerateCommonFields) {
        if (autoGenerateCommonFields) {
            mNetworkEnv = detectNetowrkEnv();
            mOsVersion = Util.getOSVersion();
            mTimeStamp = System.currentTimeMillis();
            mDate = getFormatedDate(mTimeStamp);
        }
    }

    /**
     * fromCursor reads these columns by position, so their order here must match its reads; IF NOT
     * EXISTS makes a repeat call do nothing while the table exists.
     */
    synchronized static void createTable(SQLiteDatabase db) {
        db.execSQL( //
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" //
                        + " " + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," //
                        + " " + COL_LOG_TYPE + " TEXT NOT NULL," //
                        + " " + COL_NETWORK_ENV + " TEXT NOT NULL," //
                        + " " + COL_OS_VER + " TEXT," //
                        + " " + COL_PARAM_1 + " TEXT," //
                        + " " + COL_DATE + " TEXT," //
                        + " " + COL_TIMESTAMP + " INTEGER NOT NULL," //
                        + " " + COL_SPOT_IDS + " TEXT," //
                        + " " + COL_LATITUDE + " TEXT," //
                        + " " + COL_LONGITUDE + " TEXT," //
                        + " " + COL_LATLN_EVENT_TYPE + " TEXT," //
                        + " " + COL_SCREEN_NAME + " TEXT" //
                        + " )" //
        );
    }

    synchronized static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    /**
     * Drop and create run in one transaction, so after endTransaction the table exists, empty,
     * with the current schema; every existing row is lost.
     */
    public synchronized static void recreateTable() {
        SQLiteDatabase db = DBHelper.getDB();
        db.beginTransaction();
        dropTable(db);
        createTable(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Always inserts a new row: the id is never put, so AUTOINCREMENT assigns one and no existing
     * row is updated.
     */
    public synchronized static void upsert(AppLog log) {
        SQLiteDatabase db = DBHelper.getDB();
        db.insert(TABLE_NAME, null, toContentValues(log));
    }

    /**
     * maxRecord is passed as the SQL LIMIT text, so "100" returns the hundred oldest rows by
     * timestamp and null returns every row; rows with equal timestamps have no defined order among
     * themselves.
     */
    public static synchronized List<AppLog> get(String maxRecord) {
        Cursor c = DBHelper.getDB().query(TABLE_NAME, null, null, null, null, null,  //
                COL_TIMESTAMP + " ASC ", maxRecord);
        List<AppLog> ret = new ArrayList<AppLog>();
        while (c.moveToNext()) {
            ret.add(fromCursor(c));
        }
        c.close();
        return ret;
    }

    /**
     * Keeps only rows past both markers. With lastSentLogId 10 and lastSentTime T, row 11 stamped
     * after T qualifies, but row 11 stamped exactly at T does not, and neither does row 9 stamped
     * after T. Results come oldest first, capped by maxRecord.
     */
    public static synchronized List<AppLog> get(String maxRecord, long lastSentLogId, long lastSentTime) {
        Cursor c = DBHelper.getDB().query(TABLE_NAME, null, //
                COL_ID + " > ? AND " + COL_TIMESTAMP + " > ? ",  //
                new String[]{String.valueOf(lastSentLogId), String.valueOf(lastSentTime)}, null, null, COL_TIMESTAMP + " ASC ", maxRecord);
        List<AppLog> ret = new ArrayList<AppLog>();
        while (c.moveToNext()) {
            ret.add(fromCursor(c));
        }
        c.close();
        return ret;
    }

    /**
     * COUNT yields one row, so the loop reads it once, and an empty table gives 0.
     */
    public static synchronized int getCount() {
        String columnCount = "count";
        Cursor c = DBHelper.getDB().query(TABLE_NAME, new String[]{"COUNT(" + COL_ID + ") as " + columnCount},
                null, null, null, null, null);
        int columnIndex = c.getColumnIndex(columnCount);
        int count = 0;
        while (c.moveToNext()) {
            count = c.getInt(columnIndex);
        }
        if (c != null) {
            c.close();
        }

        return count;
    }

    /**
     * Counts rows past both markers, as in the filtered get. The limit applies to the single
     * aggregate result row, not to the rows being counted, so any limit of "1" or more still
     * returns the full count; "0" returns no row and leaves count at 0.
     */
    public static synchronized int getCount(String limit, long lastSentLogId, long lastSentTime) {
        String columnCount = "count";
        Cursor c = DBHelper.getDB().query(TABLE_NAME, new String[]{"COUNT(" + COL_ID + ") as " + columnCount},
                COL_ID + " > ? AND " + COL_TIMESTAMP + " > ? ",
                new String[]{String.valueOf(lastSentLogId), String.valueOf(lastSentTime)}, null, null, null, limit);

        int columnIndex = c.getColumnIndex(columnCount);
        int count = 0;
        while (c.moveToNext()) {
            count = c.getInt(columnIndex);
        }
        if (c != null) {
            c.close();
        }

        Log.d(TAG, "AppLog#getCount returns " + count);
        return count;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static synchronized int deleteByTimestamp(long timestamp) {
        return DBHelper.getDB().delete(TABLE_NAME, COL_TIMESTAMP + " < ?", new String[]{String.valueOf(timestamp)});
    }

    public static synchronized void deleteAll() {
        DBHelper.getDB().delete(TABLE_NAME, null, null);
    }

    /**
     * Reads by position, so it gives correct fields only for cursors whose columns come in
     * createTable order, as the unprojected queries in this class return them.
     */
    private static AppLog fromCursor(Cursor c) {
        AppLog data = new AppLog();
        int i = 0; // idx start with 0
        data.mId = c.getInt(i++);
        data.mLogType = c.getString(i++);
        data.mNetworkEnv = c.getString(i++);
        data.mOsVersion = c.getString(i++);
        data.mParam1 = c.getString(i++);
        data.mDate = c.getString(i++);
        data.mTimeStamp = c.getLong(i++);
        data.mSpotIds = c.getString(i++);
        data.mLatitude = c.getString(i++);
        data.mLongitude = c.getString(i++);
        data.mLatLonEventType = c.getString(i++);
        data.mScreenName = c.getString(i);

        return data;
    }

    /**
     * Leaves out id so the database assigns it. Nullable columns get an explicit null when their
     * field is null, while log type and network env are put as they are, so the NOT NULL
     * constraint decides what happens to a missing value.
     */
    private static ContentValues toContentValues(AppLog log) {
        ContentValues values = new ContentValues();
        values.put(COL_LOG_TYPE, log.mLogType);
        values.put(COL_NETWORK_ENV, log.mNetworkEnv);
        if (log.mOsVersion != null) {
            values.put(COL_OS_VER, log.mOsVersion);
        } else {
            values.putNull(COL_OS_VER);
        }
        if (log.mParam1 != null) {
            values.put(COL_PARAM_1, log.mParam1);
        } else {
            values.putNull(COL_PARAM_1);
        }
        if (log.mDate != null) {
            values.put(COL_DATE, log.mDate);
        } else {
            values.putNull(COL_DATE);
        }
        values.put(COL_TIMESTAMP, log.mTimeStamp);
        if (log.mSpotIds != null) {
            values.put(COL_SPOT_IDS, log.mSpotIds);
        } else {
            values.putNull(COL_SPOT_IDS);
        }
        if (log.mLatitude != null) {
            values.put(COL_LATITUDE, log.mLatitude);
        } else {
            values.putNull(COL_LATITUDE);
        }
        if (log.mLongitude != null) {
            values.put(COL_LONGITUDE, log.mLongitude);
        } else {
            values.putNull(COL_LONGITUDE);
        }
        if (log.mLatLonEventType != null) {
            values.put(COL_LATLN_EVENT_TYPE, log.mLatLonEventType);
        } else {
            values.putNull(COL_LATLN_EVENT_TYPE);
        }
        if (log.mScreenName != null) {
            values.put(COL_SCREEN_NAME, log.mScreenName);
        } else {
            values.putNull(COL_SCREEN_NAME);
        }
        return values;
    }

    public int getId() {
        return mId;
    }

    public void setLogType(String logType) {
        mLogType = logType;
    }

    public String getLogType() {
        return mLogType;
    }

    public void setNetworkEnv(String networkEnv) {
        mNetworkEnv = networkEnv;
    }

    public String getNetworkEnv() {
        return mNetworkEnv;
    }

    public void setOsVersion(String osVersion) {
        mOsVersion = osVersion;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public void setParam1(String param1) {
        mParam1 = param1;
    }

    public String getParam1() {
        return mParam1;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public String getDate() {
        return mDate;
    }

    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setSpotIds(String spotIds) {
        mSpotIds = spotIds;
    }

    public String getSpotIds() {
        return mSpotIds;
    }

    public void setLatitude(String latitude) {
        mLatitude = latitude;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public void setLongitude(String longitude) {
        mLongitude = longitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public void setLatLonEventType(String latLonEventType) {
        mLatLonEventType = latLonEventType;
    }

    public String getLatLonEventType() {
        return mLatLonEventType;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public String getScreenName() {
        return mScreenName;
    }

    /**
     * Wi-Fi maps to "wifi" and mobile to "3g"; any other state the detector reports becomes
     * "none".
     */
    private String detectNetowrkEnv() {
        NetworkState networkState = NetworkDetector.INSTANCE.getNetworkState(MblUtils.getCurrentContext());
        String networkEnv;
        switch (networkState) {
            case WIFI_CONNECTED:
                networkEnv = NETWORK_ENV_WIFI;
                break;
            case MOBILE_CONNECTED:
                networkEnv = NETWORK_ENV_3G;
                break;
            default:
                networkEnv = NETWORK_ENV_NONE;
        }
        return networkEnv;
    }

    /**
     * Formats in the device's default time zone with a 24-hour clock and zero-padded fields, so it
     * matches the text stored in the date column.
     */
    private String getFormatedDate(long timeStamp) {
        Date date = new Date(timeStamp);
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return df.format(date);
    }

    /**
     * Returns false and writes nothing when location permission is missing or when no location
     * comes back. The log is built before the location is requested, so its timestamp marks the
     * moment before getCurrentLocationJustOnce is called.
     */
    public synchronized static boolean saveLocationLog(Context context, String eventType) {
        boolean result = false;

        // check if location's permission is granted
        if (!Util.isLocationPermissionGranted()) {
            Log.e(TAG, "location's permission is not granted, cannot save location log");
            return result;
        }

        Log.d(TAG, "save location's log to local db. eventType=" + eventType);
        AppLog log = new AppLog(true);

        Location location = LocationEngine.getInstance().getCurrentLocationJustOnce(context);
        if (location != null) {
            log.setLogType(LOG_TYPE_LATLON);
            log.setLatitude(String.valueOf(location.getLatitude()));
            log.setLongitude(String.valueOf(location.getLongitude()));
            log.setLatLonEventType(eventType);
            upsert(log);
            result = true;
        }
        return result;
    }

    /**
     * Unlike the Context form, this does no permission check; it returns false and stores nothing
     * only when location is null.
     */
    public synchronized static boolean saveLocationLog(Location location, String eventType) {
        boolean result = true;

        Log.d(TAG, "save location's log to local db. eventType=" + eventType);
        AppLog log = new AppLog(true);

        if (location == null) {
            result = false;
        } else {
            log.setLogType(LOG_TYPE_LATLON);
            log.setLatitude(String.valueOf(location.getLatitude()));
            log.setLongitude(String.valueOf(location.getLongitude()));
            log.setLatLonEventType(eventType);
            upsert(log);
        }

        return result;
    }

    /**
     * Stores the coordinates saved for the spot, not the device position, always with the ibeacon
     * event type; it returns false and writes nothing when Spot.get finds no spot for the id.
     */
    public synchronized static boolean saveLocationLogBySpotId(String spotId) {
        boolean result = true;

        Log.d(TAG, "save location's log to local db. eventType=" + LATLN_EVENT_IBEACON);
        Spot spot = Spot.get(spotId);
        if (spot == null) {
            result = false;
        } else {
            String latitude = String.valueOf(spot.getLatitude());
            String longitude = String.valueOf(spot.getLongitude());
            AppLog log = new AppLog(true);
            log.setLogType(LOG_TYPE_LATLON);
            log.setLatitude(latitude);
            log.setLongitude(longitude);
            log.setLatLonEventType(LATLN_EVENT_IBEACON);
            upsert(log);
        }

        return result;
    }

    public synchronized static void saveScreenTransitionLog(String screenName) {
        AppLog log = new AppLog(true);
        log.setLogType(LOG_TYPE_SCREEN_TRANSITION);
        log.setScreenName(screenName);
        upsert(log);
    }

    /**
     * Works like the one-argument form, but also keeps spotId in param1.
     */
    public synchronized static void saveScreenTransitionLog(String screenName, String spotId) {
        AppLog log = new AppLog(true);
        log.setLogType(LOG_TYPE_SCREEN_TRANSITION);
        log.setScreenName(screenName);
        log.setParam1(spotId);
        upsert(log);
    }

    /**
     * Rejects null before any row is built; an empty string is still stored.
     */
    public synchronized static void saveStayLog(String spotIds) {
        if (spotIds == null) {
            throw new IllegalArgumentException("spotIds must not be null");
        }
        AppLog log = new AppLog(true);
        log.setLogType(LOG_TYPE_STAY);
        log.setSpotIds(spotIds);
        upsert(log);
    }
}
