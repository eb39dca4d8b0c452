/*
 * Owns a per-session SQLite file of sensor samples, with tables for Wi-Fi access points, BLE
 * devices, locations, step counts and battery state. generateDBFileName picks the file name and
 * the constructor receives it, also recording it in the static sDBFileName. Each add method gets
 * the database through getDatabase, which caches one writable handle in mDatabase until
 * closeDatabase releases it. The method then fills ContentValues from a record and returns the row
 * id from insert. A taskTime of 0 makes the row timestamp the current time from DataManager.
 */
package jp.co.garrebex.knavi.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.hardware.SensorEvent;

import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.service.DataManager;
import jp.co.garrebex.knavi.service.Util;

/**
 * データベースヘルパークラス
 */
public class DBHelper extends SQLiteOpenHelper {

    public static final String TAG = DBHelper.class.getSimpleName();

    // データベースのバージョン
    public static final int DB_VERSION = 2;

    // データベースファイル名
    public static String sDBFileName = null;
    // 拡張子
    public static final String DB_SUFFIX = "sqlite";

    /**
     * onCreate builds and onUpgrade drops wifi_ap, ble_device, geolocation, step_counter and
     * battery.
     */
    public static final String TABLE_WIFI_AP = "wifi_ap";
    public static final String TABLE_BLE_DEVICE = "ble_device";
    public static final String TABLE_GEOLOCATION = "geolocation";
    public static final String TABLE_STEP_COUNTER = "step_counter";
    public static final String TABLE_STEP_DETECTOR = "step_detector";
    public static final String TABLE_BATTERY = "battery";

    /**
     * Column names are shared across tables: timestamp and detected lead every table, and level
     * appears in both wifi_ap and battery.
     */
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_DETECTED = "detected";
    public static final String COL_SSID = "ssid";
    public static final String COL_BSSID = "bssid";
    public static final String COL_LEVEL = "level";
    public static final String COL_UUID = "uuid";
    public static final String COL_MAJOR = "major";
    public static final String COL_MINOR = "minor";
    public static final String COL_RSSI = "rssi";
    public static final String COL_TX_POWER = "tx_power";
    public static final String COL_LATITUDE = "latitude";
    public static final String COL_LONGITUDE = "longitude";
    public static final String COL_ALTITUDE = "altitude";
    public static final String COL_BEARING = "bearing";
    public static final String COL_SPEED = "speed";
    public static final String COL_ACCURACY = "accuracy";
    public static final String COL_STEP = "step";
    public static final String COL_DETECT = "detect";
    public static final String COL_SCALE = "scale";
    public static final String COL_STATUS = "status";
    public static final String COL_HEALTH = "health";
    public static final String COL_PLUGGED = "plugged";
    public static final String COL_PRESENT = "present";
    public static final String COL_VOLTAGE = "voltage";
    public static final String COL_TEMPERATURE = "temperature";
    public static final String COL_TECHNOLOGY = "technology";

    /**
     * Every table starts with timestamp (the task time, or the clock at insert) and detected (when
     * the sample was taken), both integer.
     */
    public static final String CREATE_TABLE_WIFI_AP = "CREATE TABLE " + TABLE_WIFI_AP
        + " ( " + COL_TIMESTAMP + " integer, " + COL_DETECTED + " integer, " + COL_BSSID
        + " text, " + COL_SSID + " text, " + COL_LEVEL + " integer"
        + "  )";

    /**
     * major and minor are declared integer here, while BleRecord supplies them as strings that
     * insert passes through.
     */
    public static final String CREATE_TABLE_BLE_DEVICE = "CREATE TABLE " + TABLE_BLE_DEVICE
        + " ( " + COL_TIMESTAMP + " integer, " + COL_DETECTED + " integer, " + COL_UUID
        + " text, " + COL_MAJOR + " integer, " + COL_MINOR + " integer, " + COL_RSSI + " integer, "
        + COL_TX_POWER + " integer" + "  )";

    /**
     * All location values are real; LocationRecord leaves altitude, bearing, speed and accuracy at
     * 0.0 when a Location does not report them.
     */
    public static final String CREATE_TABLE_GEOLOCATION = "CREATE TABLE " + TABLE_GEOLOCATION
        + " ( " + COL_TIMESTAMP + " integer, " + COL_DETECTED + " integer, " + COL_LATITUDE
        + " real, " + COL_LONGITUDE + " real, " + COL_ALTITUDE + " real, " + COL_BEARING
        + " real, " + COL_SPEED + " real, " + COL_ACCURACY + " real" + "  )";

    /**
     * Holds only the first sensor value, truncated to int by addStepCounterRecord.
     */
    public static final String CREATE_TABLE_STEP_COUNTER = "CREATE TABLE " + TABLE_STEP_COUNTER
        + " ( " + COL_TIMESTAMP + " integer, " + COL_DETECTED + " integer, " + COL_STEP
        + " integer" + "  )";

    /**
     * Columns mirror BatteryRecord; -1 in level, scale, voltage or temperature means that setter
     * was never called.
     */
    public static final String CREATE_TABLE_BATTERY = "CREATE TABLE " + TABLE_BATTERY
        + " ( " + COL_TIMESTAMP + " integer, " + COL_DETECTED + " integer, " + COL_LEVEL + " integer, "
        + COL_SCALE + " integer, " + COL_STATUS + " text, "
        + COL_HEALTH + " text, " + COL_PLUGGED + " text, " + COL_PRESENT + " text, "
        + COL_VOLTAGE + " int, " + COL_TEMPERATURE + " int, " + COL_TECHNOLOGY + " text"
        + "  )";

    /**
     * Shared by all add methods; null until the first getDatabase call and again after
     * closeDatabase.
     */
    protected SQLiteDatabase mDatabase = null;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param dbName データベースファイル名
     */
    public DBHelper(Context context, String dbName) {
        // SQLiteOpenHelper does not open the file here; onCreate or onUpgrade runs on the first
        // getWritableDatabase call.
        super(context, dbName, null, DB_VERSION);

        // Each new helper overwrites this static, so it holds the name from the most recently
        // constructed instance.
        sDBFileName = dbName;
    }

    /**
     * Runs only when the file does not exist yet; the CREATE statements must stay in step with the
     * drops in onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // WiFi APデータテーブル
        db.execSQL(CREATE_TABLE_WIFI_AP);
        // BLE デバイステーブル
        db.execSQL(CREATE_TABLE_BLE_DEVICE);
        // 位置情報テーブル
        db.execSQL(CREATE_TABLE_GEOLOCATION);
        // 歩数カウンターテーブル
        db.execSQL(CREATE_TABLE_STEP_COUNTER);
        // Batteryテーブル
        db.execSQL(CREATE_TABLE_BATTERY);
    }

    /**
     * Any version change discards stored samples: every table is dropped and rebuilt empty
     * whatever oldVersion and newVersion are, so raising DB_VERSION empties existing files when
     * they are reopened.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // WiFi APデータテーブル
        db.execSQL("drop table if exists " + TABLE_WIFI_AP);
        // BLE デバイステーブル
        db.execSQL("drop table if exists " + TABLE_BLE_DEVICE);
        // 位置情報テーブル
        db.execSQL("drop table if exists " + TABLE_GEOLOCATION);
        // 歩数カウンターテーブル
        db.execSQL("drop table if exists " + TABLE_STEP_COUNTER);
        // Batteryテーブル
        db.execSQL("drop table if exists " + TABLE_BATTERY);

        onCreate(db);
    }

    /**
     * DBファイル名を出力する.
     * @param context コンテキスト
     * @return DBファイル名
     */
    public static String generateDBFileName(Context context) {

        String userId = ConfigurationManager.getUserId();
        String currentDate = Util.getDateTimeStringShort();

        // With user id u1 and date string d the result is u1_d.sqlite; a null user id becomes the
        // text null through string concatenation.
        return (userId + "_" + currentDate + "." + DB_SUFFIX);
    }

    /**
     * データベースを取得する.
     * @return データベース
     */
    protected SQLiteDatabase getDatabase() {

        // Opening lazily lets repeated inserts reuse one handle; getWritableDatabase can throw
        // SQLiteException if the file cannot be opened or created.
        if (mDatabase == null) {
            mDatabase = getWritableDatabase();
        }

        return mDatabase;
    }

    /**
     * データベースをクローズする.
     */
    public void closeDatabase() {

        // Tolerates repeated calls: a null handle is skipped, a closed one is not closed again,
        // and the field is cleared either way so the next add reopens the file.
        if (mDatabase != null) {
            if (mDatabase.isOpen()) {
                mDatabase.close();
            }

            mDatabase = null;
        }
    }

    /**
     * WiFiAPデータをデータベースに格納する.
     * @param record WiFiAPサンプルオブジェクト
     * @param taskTime epoch ミリ秒
     * @return 行番号
     */
    public long addWifiApRecord(WifiApRecord record, long taskTime) {

        SQLiteDatabase database = getDatabase();

        ContentValues values = new ContentValues();
        // A taskTime of 0 means none was supplied, so the row time falls back to the current
        // clock; the other add methods use the same rule.
        long timestamp = (taskTime == 0) ? DataManager.currentTimeMillis() : taskTime;
        // ScanResult.timestamp counts microseconds since boot, so it is converted to epoch here,
        // whereas the BLE, location and battery methods store getDetected unchanged.
        long detected = DataManager.convertRelativeMicroToEpoch(record.getDetected());

        values.put(COL_TIMESTAMP, Long.valueOf(timestamp));
        values.put(COL_DETECTED, Long.valueOf(detected));
        values.put(COL_BSSID, record.getBssid());
        values.put(COL_SSID, record.getSsid());
        values.put(COL_LEVEL, Integer.valueOf(record.getLevel()));

        // insert returns the new row id, or -1 on failure, and the caller receives it as is.
        long row = database.insert(TABLE_WIFI_AP, null, values);

        return row;
    }

    /**
     * BLEデータをデータベースに格納する.
     * @param record BLEサンプルオブジェクト
     * @return 行番号
     */
    public long addBleRecord(BleRecord record, long taskTime) {

        SQLiteDatabase database = getDatabase();

        ContentValues values = new ContentValues();
        long timestamp = (taskTime == 0) ? DataManager.currentTimeMillis() : taskTime;
        values.put(COL_TIMESTAMP, Long.valueOf(timestamp));
        values.put(COL_DETECTED, Long.valueOf(record.getDetected()));
        values.put(COL_UUID, record.getUuid());
        values.put(COL_MAJOR, record.getMajor());
        values.put(COL_MINOR, record.getMinor());
        values.put(COL_RSSI, Integer.valueOf(record.getRssi()));
        values.put(COL_TX_POWER, Integer.valueOf(record.getTxPower()));

        long row = database.insert(TABLE_BLE_DEVICE, null, values);

        return row;
    }

    /**
     * 位置情報データをデータベースに格納する.
     * @param record 位置情報オブジェクト
     * @return 行番号
     */
    public long addLocationRecord(LocationRecord record, long taskTime) {

        SQLiteDatabase database = getDatabase();

        ContentValues values = new ContentValues();
        long timeStamp = (taskTime == 0) ? DataManager.currentTimeMillis() : taskTime;
        values.put(COL_TIMESTAMP, Long.valueOf(timeStamp));
        // For locations, detected already equals Location.getTime, an epoch millisecond value set
        // by LocationRecord.apply.
        values.put(COL_DETECTED, Long.valueOf(record.getDetected()));
        values.put(COL_LATITUDE, Double.valueOf(record.getLatitude()));
        values.put(COL_LONGITUDE, Double.valueOf(record.getLongitude()));
        values.put(COL_ALTITUDE, Double.valueOf(record.getAltitude()));
        values.put(COL_BEARING, Double.valueOf(record.getBearing()));
        values.put(COL_SPEED, Double.valueOf(record.getSpeed()));
        values.put(COL_ACCURACY, Double.valueOf(record.getAccuracy()));

        long row = database.insert(TABLE_GEOLOCATION, null, values);

        return row;
    }

    /**
     * 歩数データをデータベースに格納する.
     * @param event 歩数センサーのデータオブジェクト
     * @return 行番号
     */
    public long addStepCounterRecord(SensorEvent event, long taskTime) {

        SQLiteDatabase database = getDatabase();

        ContentValues values = new ContentValues();
        long timestamp = (taskTime == 0) ? DataManager.currentTimeMillis() : taskTime;
        // SensorEvent.timestamp is in nanoseconds, so it goes through the nano conversion rather
        // than the micro one used for Wi-Fi.
        long detected = DataManager.convertRelativeNanoToEpoch(event.timestamp);
        values.put(COL_TIMESTAMP, Long.valueOf(timestamp));
        values.put(COL_DETECTED, Long.valueOf(detected));
        // values[0] is a float and the cast truncates toward zero, e.g. 1234.7 becomes 1234.
        values.put(COL_STEP, Integer.valueOf((int)event.values[0]));

        // Insert the row
        long row = database.insert(TABLE_STEP_COUNTER, null, values);

        return row;
    }

    /**
     * 電池情報をデータベースに格納する.
     * @param record BatteryRecordオブジェクト
     * @return 行番号
     */
    public long addBatteryRecord(BatteryRecord record, long taskTime) {

        SQLiteDatabase database = getDatabase();

        ContentValues values = new ContentValues();
        long timeStamp = (taskTime == 0) ? DataManager.currentTimeMillis() : taskTime;

        values.put(COL_TIMESTAMP, Long.valueOf(timeStamp));
        values.put(COL_DETECTED, Long.valueOf(record.getDetected()));
        values.put(COL_LEVEL, Integer.valueOf(record.getLevel()));
        values.put(COL_SCALE, Integer.valueOf(record.getScale()));
        values.put(COL_STATUS, record.getStatus());
        values.put(COL_HEALTH, record.getHealth());
        values.put(COL_PLUGGED, record.getPlugged());
        values.put(COL_PRESENT, record.getPresent());
        // Voltage and temperature are autoboxed ints, and -1 is written when they were never set.
        values.put(COL_VOLTAGE, record.getVoltage());
        values.put(COL_TEMPERATURE, record.getTemperature());
        values.put(COL_TECHNOLOGY, record.getTechnology());

        long row = database.insert(TABLE_BATTERY, null, values);

        return row;
    }
}
