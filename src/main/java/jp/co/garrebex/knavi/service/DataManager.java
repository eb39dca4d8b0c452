/*
 * Holds the app's shared runtime state in static fields and connects sensing, configuration and
 * storage. initialize must run first: it stores the Context, creates the working folders, sets
 * both date formats to Tokyo time and applies the bundled configuration and calendar. Later JSON
 * downloads can replace those through the same two decoders. Scan results pass through the
 * whitelist filters, and the detection stamps, the latest location and the NTP clock offset feed
 * the detect-area, riding, service-period and business-day checks. Records are written to the
 * current SQLite file under one lock, which cleanUpDb and refleshDb use when they move that file
 * to the wait folder and start a new one.
 */
package jp.co.garrebex.knavi.service;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.net.wifi.ScanResult;
import android.os.BatteryManager;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.service.db.BatteryRecord;
import jp.co.garrebex.knavi.service.db.BleRecord;
import jp.co.garrebex.knavi.service.db.DBHelper;
import jp.co.garrebex.knavi.service.db.LocationRecord;
import jp.co.garrebex.knavi.service.db.SpotInfoRecord;
import jp.co.garrebex.knavi.service.db.WhitelistBleRecord;
import jp.co.garrebex.knavi.service.db.WhitelistWifiApRecord;
import jp.co.garrebex.knavi.service.db.WifiApRecord;
import jp.co.garrebex.knavi.service.log.Log;
import jp.co.garrebex.knavi.service.transport.HttpClientForImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and no instance is created here, so all callers share the same lists,
 * maps, clock offset and database helper for the life of the process.
 */
public class DataManager {

    public static final String TAG = DataManager.class.getSimpleName();

    /**
     * Longitude/latitude rectangles read by isStayInDetectArea. Each initialize call appends the
     * built-in area, and a configuration with detect_area clears and refills the list. Readers and
     * writers synchronize on the list object itself.
     */
    private static List<DetectArea> sDetectAreaList = new ArrayList<DetectArea>();
    /**
     * Per-spot answer records keyed by spot id. getSpotInfoRecord creates them on first lookup and
     * nothing in this class removes them. All access locks the map itself.
     */
    private static Map<String, SpotInfoRecord> sSpotInfoMap
            = new HashMap<String, SpotInfoRecord>();
    /**
     * Entries consulted by selectBleRecord. decodeConfiguration rebuilds them only when the same
     * document also carries detect_area.
     */
    private static List<WhitelistBleRecord> sWhiteListBle = new ArrayList<WhitelistBleRecord>();
    /**
     * Entries consulted by selectWifiAp, rebuilt under the same detect_area condition as the BLE
     * list.
     */
    private static List<WhitelistWifiApRecord> sWhiteListWifiAp
            = new ArrayList<WhitelistWifiApRecord>();

    /**
     * Set only by the first initialize call. cleanUpDb and refleshDb use it for database paths and
     * for the helper, so they need initialize to have run.
     */
    private static Context sContext = null;
    /**
     * Helper for the current database file. It is null before the first refleshDb and after
     * cleanUpDb closes it, and the addRecord methods discard their input while it is null.
     */
    private static DBHelper sDBHelper = null;
    /**
     * One monitor around every use or replacement of sDBHelper and of the stored database file
     * name. This keeps a rotation from interleaving with a write.
     */
    private static Object sDBExclusionObject = new Object();
    /**
     * Milliseconds added to the device clock by currentTimeMillis. It is zero until a successful
     * NTP result arrives and keeps its last value after a failed one.
     */
    private static long sTimeDifference = 0;
    /**
     * Latest location passed to updateGeolocation. While it is null, isStayInDetectArea reports
     * outside unless the always-stay override is on.
     */
    private static LocationRecord sLocationRecord = null;
    /**
     * Survey-period bounds parsed from the calendar's start and end. isInService returns false
     * while either is still null.
     */
    private static Date sStart = null;
    private static Date sEnd = null;
    /**
     * Corrected time of the last whitelisted BLE sighting, with zero meaning none yet. isRiding
     * skips a zero stamp, so an unused sensor cannot make it true.
     */
    private static long sLastDetectBleTime = 0;
    private static long sLastDetectWifiApTime = 0;
    /**
     * Maps a business-day group tag to one [startMillis, endMillis] pair per business day.
     * decodeCalendar clears and refills it, and both business-day checks read it.
     */
    private static Map<String, List<long[]>> sBusinessDayCalendar
            = new HashMap<String, List<long[]>>();
    /**
     * Parses the calendar's start/end and formats log timestamps. The trailing Z pattern expects a
     * numeric zone offset right after the seconds. initialize sets its time zone.
     */
    private static DateFormat DATE_FORMAT_LAST_UPDATED
            = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.JAPAN);
    /**
     * Parses a business day's date joined by a space to a start or end time. The single H accepts
     * one- or two-digit hours, so both 9:00 and 17:30 parse.
     */
    private static DateFormat DATE_FORMAT_BUSINESS_DAY
            = new SimpleDateFormat("yyyy-MM-dd H:mm", Locale.JAPAN);

    /**
     * Stamps with the corrected clock so that isRiding compares the stamp and now on the same time
     * base.
     */
    public static void updateLastDetectBleTime() {
        sLastDetectBleTime = DataManager.currentTimeMillis();
    }

    /**
     * The Wi-Fi counterpart of the BLE stamp, read by isRiding against the Wi-Fi expiration.
     */
    public static void updateLastDetectWifiApTime() {
        sLastDetectWifiApTime = DataManager.currentTimeMillis();
    }

    /**
     * Only the context capture and logging setup are guarded. The steps below run on every call,
     * so a second call appends another copy of the built-in area and reloads both presets. Both
     * decoders return early when a preset's version equals the stored one.
     */
    public static void initialize(Context context) {
        // せめて一回だけは通ってくる
        if (sContext == null) {
            // コンテキスト取得
            sContext = context;
            // ログ出力
            Log.initialize(context, ConfigurationManager.getOutputLogLevel(), false);
            Log.i(TAG, "initialize : apk version=1.2.3");
        }

        // 初期の検出エリア
        synchronized (sDetectAreaList) {
            // Uses the same (name, left, top, right, bottom) argument order that
            // decodeConfiguration passes. The area stays in effect until a configuration
            // containing detect_area clears the list.
            sDetectAreaList.add(new DetectArea("kyoto city",
                    135.551694, 34.873255, 135.881284, 35.324928));
        }

        // 使用するフォルダ作成
        File dbDir = new File(ConfigurationManager.getDbWorkPath());
        // mkdirs returns false when the folder already exists, and the result is ignored, so
        // repeated initialize calls are harmless here. The log line is written whether or not
        // creation succeeded.
        dbDir.mkdirs();
        Log.d(TAG, "create folder [" + dbDir.getPath() + "]");
        File dbDir2 = new File(ConfigurationManager.getDbWaitPath());
        dbDir2.mkdirs();
        Log.d(TAG, "create folder [" + dbDir2.getPath() + "]");
        File dbDir3 = new File(ConfigurationManager.getDbExistsPath());
        dbDir3.mkdirs();
        Log.d(TAG, "create folder [" + dbDir3.getPath() + "]");
        File photoDir = new File(ConfigurationManager.getPhotoCachePath());
        photoDir.mkdirs();
        Log.d(TAG, "photo folder [" + photoDir.getPath() + "]");

        // 時刻タイムゾーン設定
        DATE_FORMAT_LAST_UPDATED.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        // Must come before the decode calls that follow. decodeCalendar parses with both formats,
        // and parsing in the device's default zone would shift every stored instant by the zone
        // difference.
        DATE_FORMAT_BUSINESS_DAY.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

        // デフォルトの設定情報をロード
        decodeConfiguration(Util.loadJsonAsset(context, "config_preset.json"));
        // デフォルトのカレンダー情報をロード
        decodeCalendar(Util.loadJsonAsset(context, "calendar_preset.json"));

    }

    /**
     * The built-in English text lets this be called before initialize has stored a Context. After
     * that, the localized resource string is used.
     */
    public static String getNicknameExistsMessage() {
        return null == sContext
                ? "Your nickname is duplicated."
                : sContext.getString(R.string.nickname_exists_message);
    }

    /**
     * Stores the NTP time minus the device clock. Example: ntpTime 10,500 with a device clock of
     * 10,000 gives diff 500, so currentTimeMillis then returns device time plus 500. A zero
     * ntpTime marks a failed sync and keeps the previous offset.
     */
    public static void updateTimeDifference(long ntpTime) {
        Log.d(TAG, "updateTimeDifference : start ntpTime=" + ntpTime);
        if (ntpTime != 0) {
            long now = System.currentTimeMillis();
            long diff = ntpTime - now;
            android.util.Log.d(TAG, "ntp=" + ntpTime + ", now=" + now + ", diff=" + diff);
            sTimeDifference = diff;
            Log.d(TAG, "updateTimeDifference : updated diff=" + sTimeDifference);
        } else {
            Log.d(TAG, "updateTimeDifference : In time synchronization has failed.");
        }
        Log.d(TAG, "updateTimeDifference : end");
    }

    /**
     * Every time check in this class calls this rather than System.currentTimeMillis, so stamps,
     * expirations and calendar instants all share the NTP-corrected base.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis() + sTimeDifference;
    }

    /**
     * 起動からの経過時間をナノ秒を端末時間に変換する.
     *
     * @param nanoSec 起動からの経過時間(ナノ秒)
     * @return テバイス時刻
     */
    public static long convertRelativeNanoToEpoch(long nanoSec) {
        // Corrected now minus elapsedRealtime is the corrected wall time at boot, and the event's
        // since-boot time is added to it. Example: now 1,000,000 ms, elapsedRealtime 400,000 ms,
        // nanoSec 350,000,000,000 giving 350,000 ms; 600,000 + 350,000 = 950,000, which is 50 s
        // before now. Integer division drops the sub-millisecond part.
        return DataManager.currentTimeMillis()
                - SystemClock.elapsedRealtime()
                + (nanoSec / (1000 * 1000));
    }

    /**
     * 起動からの経過時間をマイクロ秒を端末時間に変換する.
     *
     * @param microSec 起動からの経過時間(マイクロ秒)
     * @return テバイス時刻
     */
    public static long convertRelativeMicroToEpoch(long microSec) {
        // Same derivation with microseconds: 350,000,000 µs / 1000 = 350,000 ms, which gives the
        // same 950,000 as the nanosecond example.
        return DataManager.currentTimeMillis()
                - SystemClock.elapsedRealtime()
                + (microSec / 1000);
    }

    /**
     * Parses the JSON array text held by ConfigurationManager, appends the value and writes the
     * whole text back. If the stored text is not a JSON array, the exception is logged and nothing
     * is saved. Duplicate values are appended again without a check.
     */
    public static void addActivatedDateTime(String now) {
        Log.d(TAG, "addActivatedDateTime : start [" + now + "]");
        try {
            JSONArray jsonArray = new JSONArray(ConfigurationManager.getActivatedDateTimes());
            jsonArray.put(now);
            ConfigurationManager.setActivatedDateTimes(jsonArray.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        Log.d(TAG, "addActivatedDateTime : end");
    }

    /**
     * Parses the stored text into a new array on each call. Callers get null when that text fails
     * to parse.
     */
    public static JSONArray getActivatedDateTimes() {
        Log.d(TAG, "getActivatedDateTimes : start");
        JSONArray result = null;
        try {
            result = new JSONArray(ConfigurationManager.getActivatedDateTimes());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        Log.d(TAG, "getActivatedDateTimes : end");
        return result;
    }

    /**
     * Both bounds are inclusive and compared with the corrected clock. The result is false until a
     * calendar with both start and end has been decoded, and each false case is logged as an
     * error.
     */
    public static boolean isInService() {
        boolean result = false;
        if (sStart != null && sEnd != null) {
            long now = DataManager.currentTimeMillis();
            if (sStart.getTime() <= now
                    && sEnd.getTime() >= now) {
                result = true;
            } else {
                Log.e(TAG, "isInService : false");
            }
        } else {
            Log.e(TAG, "isInService : failed");
        }
        return result;
    }

    /**
     * Saves the first tag whose group span contains now, or the empty string when none does. The
     * business-day checks treat the empty string as "not decided". HashMap iteration order is
     * unspecified, so when two groups both contain now, the tag picked does not follow the
     * calendar's order.
     */
    public static boolean decideBusinessDayGroup() {
        boolean result = false;
        Log.i(TAG, "decideBusinessDayGroup : start");
        long now = DataManager.currentTimeMillis();
        Log.i(TAG, "decideBusinessDayGroup : now="
                + DATE_FORMAT_LAST_UPDATED.format(new Date(now)));
        for (Map.Entry<String, List<long[]>> entry : sBusinessDayCalendar.entrySet()) {
            if (isInBusinessDayGroup(entry.getKey(), now)) {
                ConfigurationManager.setBusinessDayGroupTag(entry.getKey());
                Log.i(TAG, "decideBusinessDayGroup : end tag=" + entry.getKey());
                result = true;
                break;
            }
        }
        if (false == result) {
            ConfigurationManager.setBusinessDayGroupTag("");
            Log.i(TAG, "decideBusinessDayGroup : end[null]");
        }
        return result;
    }

    /**
     * Checks the tag last saved by decideBusinessDayGroup against the corrected clock. It returns
     * false until a group has been decided.
     */
    public static boolean isInBusinessDayGroup() {
        return isInBusinessDayGroup(
                ConfigurationManager.getBusinessDayGroupTag(),
                DataManager.currentTimeMillis());
    }

    /**
     * flag[0] is set when any day starts at or before now, and flag[1] when any day ends at or
     * after now; both must hold. The result is therefore true anywhere between the group's
     * earliest start and latest end, gaps included. Example: 9:00–17:00 days two days apart; noon
     * on the day between gives true here but false from isInBusinessDay. An empty day list gives
     * false.
     */
    public static boolean isInBusinessDayGroup(String tag, long now) {
        boolean result = false;
        if (tag == null || "".equals(tag)) {
            Log.e(TAG, "isInBusinessDayGroup : not decided");
        } else {
            List<long[]> businessDayList = sBusinessDayCalendar.get(tag);
            if (businessDayList == null) {
                Log.e(TAG, "isInBusinessDayGroup : not found [" + tag + "]");
            } else {
                boolean[] flag = { false, false };
                for (long[] businessDay : businessDayList) {
                    if (businessDay[0] <= now) {
                        flag[0] = true;
                    }
                    if (now <= businessDay[1]) {
                        flag[1] = true;
                    }
                }
                if (flag[0] && flag[1]) {
                    Log.i(TAG, "isInBusinessDayGroup : o");
                    result = true;
                } else {
                    Log.e(TAG, "isInBusinessDayGroup : x");
                }
            }
        }
        return result;
    }

    /**
     * Uses the saved group tag and the corrected clock, so it stays false until
     * decideBusinessDayGroup has stored a tag found in the calendar.
     */
    public static boolean isInBusinessDay() {
        return isInBusinessDay(
                ConfigurationManager.getBusinessDayGroupTag(),
                DataManager.currentTimeMillis());
    }

    /**
     * True only when a single day's own pair contains now, with both ends inclusive. A missing
     * tag, an unknown tag or an empty day list all give false.
     */
    public static boolean isInBusinessDay(String tag, long now) {
        boolean result = false;
        if (tag == null || "".equals(tag)) {
            Log.e(TAG, "isInBusinessDay : not decided");
        } else {
            List<long[]> businessDayList = sBusinessDayCalendar.get(tag);
            if (businessDayList == null) {
                Log.e(TAG, "isInBusinessDay : not found [" + tag + "]");
            } else {
                for (long[] businessDay : businessDayList) {
                    if (businessDay[0] <= now && now <= businessDay[1]) {
                        Log.i(TAG, "isInBusinessDay : o");
                        result = true;
                        break;
                    }
                }
                if (false == result) {
                    Log.e(TAG, "isInBusinessDay : x");
                }
            }
        }
        return result;
    }

    /**
     * Replaces the shared location. The lock is taken on the previous record, which
     * isStayInDetectArea also locks while reading, so the swap waits for such a read to finish.
     * The first assignment has no earlier object to lock.
     */
    public static void updateGeolocation(LocationRecord locationRecord) {
        Log.d(TAG, "updateGeolocation : lattitude=" + locationRecord.getLatitude()
                + ", longitude=" + locationRecord.getLongitude());
        if (sLocationRecord != null) {
            synchronized (sLocationRecord) {
                sLocationRecord = locationRecord;
            }
        } else {
            sLocationRecord = locationRecord;
        }
    }

    /**
     * Checks run in this order: the configuration override returns true without reading the
     * location; a missing location, an expired one or one outside every area returns false; the
     * first area that contains the point returns true.
     */
    public static boolean isStayInDetectArea() {
        boolean result = true;
        if (ConfigurationManager.isAlwaysStayInDetectArea()) {
            Log.d(TAG, "isStayInDetectArea : stay in detect area [dummy]");
        } else {
            if (sLocationRecord != null) {
                // 最新位置情報を取り出す
                synchronized (sLocationRecord) {
                    // 検出間隔が空きすぎてたらおかしい
                    if (sLocationRecord.getDetected() + ConfigurationManager
                            .getExpirationTimeGeolocation() < DataManager.currentTimeMillis()) {
                        Log.d(TAG, "isStayInDetectArea : current location data is too old.");
                        return false;
                    }
                    // 検出エリア内にいるかどうかを判定
                    else {
                        synchronized (sDetectAreaList) {
                            for (DetectArea detectArea : sDetectAreaList) {
                                // All bounds are inclusive. leftTop() supplies the lower longitude
                                // (x) and latitude (y) limits, and rightBottom() the upper ones.
                                // An area stored with reversed corners can never contain a point.
                                if (detectArea.leftTop().y <= sLocationRecord.getLatitude()
                                        && sLocationRecord.getLatitude() <= detectArea
                                                .rightBottom().y
                                        && detectArea.leftTop().x <= sLocationRecord.getLongitude()
                                        && sLocationRecord.getLongitude() <= detectArea
                                                .rightBottom().x) {
                                    Log.d(TAG, "isStayInDetectArea : stay in detect area ["
                                            + detectArea.name() + "]");
                                    // result is still true at this point, so this return reports
                                    // inside-area and skips the fall-through below.
                                    return result;
                                }
                            }
                        }
                    }
                }
            }
            // Reached when there is no location or no area matches. An empty area list always ends
            // here.
            Log.d(TAG, "isStayInDetectArea : out of detect area.");
            result = false;
        }
        return result;
    }

    /**
     * True when either the last Wi-Fi or the last BLE sighting is still within its own expiration.
     * Example: Wi-Fi seen at 100,000 with expiry 60,000 and now 150,000 gives 160,000 > 150,000,
     * so riding. At now 160,000 the strict comparison fails. Zero stamps are skipped.
     */
    public static boolean isRiding() {
        boolean result = false;
        long now = DataManager.currentTimeMillis();
        if (sLastDetectWifiApTime != 0) {
            // 前回検出から有効期限内かどうか
            Log.d(TAG, "isRiding : " + (sLastDetectWifiApTime
                    + ConfigurationManager.getExpirationTimeWifiAp()) + " <? " + now);
            if (sLastDetectWifiApTime + ConfigurationManager.getExpirationTimeWifiAp() > now) {
                result = true;
            }
        }
        if (sLastDetectBleTime != 0) {
            // 前回検出から有効期限内かどうか
            Log.d(TAG, "isRiding : " + (sLastDetectBleTime
                    + ConfigurationManager.getExpirationTimeBle()) + " <? " + now);
            if (sLastDetectBleTime + ConfigurationManager.getExpirationTimeBle() > now) {
                result = true;
            }
        }
        if (result) {
            Log.d(TAG, "isRiding : o");
        } else {
            Log.d(TAG, "isRiding : x");
        }
        return result;
    }

    /**
     * Applies only the keys present under "configuration" through ConfigurationManager setters;
     * absent keys keep their stored values. Returns false for null input, a missing
     * "configuration" object or a version equal to the stored one. Otherwise it returns true, even
     * when a JSONException stops it partway. Keys applied before such a failure remain set.
     */
    public static boolean decodeConfiguration(String jsonString) {
        Log.d(TAG, "decodeConfiguration : start");
        boolean result = false;
        if (jsonString == null) {
            Log.d(TAG, "decodeConfiguration : end(null)");
        } else {
            try {
                JSONObject root = new JSONObject(jsonString);

                if (root.has("configuration")) {
                    JSONObject configuration = root.getJSONObject("configuration");

                    // 設定情報バージョン
                    String key = "version";
                    // The version is compared before anything is applied but saved only at the
                    // end. A document that failed partway is therefore applied again the next
                    // time, even with the same version.
                    if (configuration.has(key)) {
                        String version = configuration.getString(key);
                        if (version.equals(ConfigurationManager
                                .getCurrentConfigurationVersion())) {
                            Log.i(TAG, "decodeConfiguration : not changed.");
                            return false;
                        } else {
                            Log.i(TAG, "decodeConfiguration : " + key + "=" + version);
                        }
                    }

                    // <prompt_questionnaire_time>アンケートプロンプト出現時間 hh:mm </prompt_questionnaire_time>
                    key = "prompt_questionnaire_time";
                    // The text is stored exactly as given; no hh:mm format check is made here.
                    if (configuration.has(key)) {
                        String strTime = configuration.getString(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + ", "
                                + ConfigurationManager.getPromptQuestionnaireTime()
                                + " => " + strTime);
                        ConfigurationManager.setPromptQuestionnaireTime(strTime);
                    }

                    // <url_download_calendar_websocket>カレンダー要求API WebSocket </url_download_calendar_websocket>
                    key = "url_download_calendar_websocket";
                    // This and the other endpoint and host keys below are copied as plain strings
                    // with no URL or host validation. The old value is logged first, then
                    // replaced.
                    if (configuration.has(key)) {
                        String url = configuration.getString(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + ", "
                                + ConfigurationManager.getUrlDownloadCalendarWebsocket()
                                + " => " + url);
                        ConfigurationManager.setUrlDownloadCalendarWebsocket(url);
                    }

                    // <url_download_calendar_http>カレンダー要求API HTTP </url_download_calendar_http>
                    key = "url_download_calendar_http";
                    if (configuration.has(key)) {
                        String url = configuration.getString(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + ", "
                                + ConfigurationManager.getUrlDownloadCalendarHttp()
                                + " => " + url);
                        ConfigurationManager.setUrlDownloadCalendarHttp(url);
                    }

                    // <url_upload_log_data_websocket>ログ送信API WebSocket </url_upload_log_data_websocket>
                    key = "url_upload_log_data_websocket";
                    if (configuration.has(key)) {
                        String url = configuration.getString(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + ", "
                                + ConfigurationManager.getUrlUploadLogDataWebSocket()
                                + " => " + url);
                        ConfigurationManager.setUrlUploadLogDataWebSocket(url);
                    }

                    // <url_web_design_converter_frequency_http>スポット滞在情報 HTTP </url_web_design_converter_frequency_http>
                    key = "url_web_design_converter_frequency_http";
                    if (configuration.has(key)) {
                        String url = configuration.getString(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + ", "
                                + ConfigurationManager.getUrlWebDesignConverterFrequencyHttp()
                                + " => " + url);
                        ConfigurationManager.setUrlWebDesignConverterFrequencyHttp(url);
                    }

                    // <url_web_design_converter_frequency_websocket>スポット滞在情報 WebSocket </url_web_design_converter_frequency_websocket>
                    key = "url_web_design_converter_frequency_websocket";
                    if (configuration.has(key)) {
                        String url = configuration.getString(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + ", "
                                + ConfigurationManager.getUrlWebDesignConverterFrequencyWebSocket()
                                + " => " + url);
                        ConfigurationManager.setUrlWebDesignConverterFrequencyWebSocket(url);
                    }

                    // <url_web_design_converter_vote_http>デジタル投票 HTTP </url_web_design_converter_vote_http>
                    key = "url_web_design_converter_vote_http";
                    if (configuration.has(key)) {
                        String url = configuration.getString(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + ", "
                                + ConfigurationManager.getUrlWebDesignConverterVoteHttp()
                                + " => " + url);
                        ConfigurationManager.setUrlWebDesignConverterVoteHttp(url);
                    }

                    // <url_web_design_converter_vote_websocket>デジタル投票 WebSocket </url_web_design_converter_vote_websocket>
                    key = "url_web_design_converter_vote_websocket";
                    if (configuration.has(key)) {
                        String url = configuration.getString(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + ", "
                                + ConfigurationManager.getUrlWebDesignConverterVoteWebSocket()
                                + " => " + url);
                        ConfigurationManager.setUrlWebDesignConverterVoteWebSocket(url);
                    }

                    // <url_questionnaire_http>アンケート問い合わせ HTTP </url_questionnaire_http>
                    key = "url_questionnaire_http";
                    if (configuration.has(key)) {
                        String url = configuration.getString(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + ", "
                                + ConfigurationManager.getUrlQuestionnaire()
                                + " => " + url);
                        ConfigurationManager.setUrlQuestionnaire(url);
                    }

                    // <url_questionnaire_exists_status_http>アンケート回答状況 HTTP </url_questionnaire_exists_status_http>
                    key = "url_questionnaire_exists_status_http";
                    if (configuration.has(key)) {
                        String url = configuration.getString(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + ", "
                                + ConfigurationManager.getUrlQuestionnaireExistsStatusHttp()
                                + " => " + url);
                        ConfigurationManager.setUrlQuestionnaireExistsStatusHttp(url);
                    }

                    // <host_name_ntp_server> NTPサーバ </host_name_ntp_server>
                    key = "host_name_ntp_server";
                    if (configuration.has(key)) {
                        String hostName = configuration.getString(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + ", "
                                + ConfigurationManager.getHostNameNtpServer()
                                + " => " + hostName);
                        ConfigurationManager.setHostNameNtpServer(hostName);
                    }

                    // 各種間隔(ミリ秒)
                    // <interval_judge>位置チェック間隔[ms]  </interval_judge>
                    key = "interval_judge";
                    if (configuration.has(key)) {
                        // getLong, getInt and getBoolean throw JSONException when a value cannot
                        // be converted. That ends the whole decode at this key, leaving later keys
                        // and the version unapplied.
                        long interval = configuration.getLong(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + ", "
                                + ConfigurationManager.getIntervalJudge()
                                + " => " + interval);
                        ConfigurationManager.setIntervalJudge(interval);
                    }
                    // <interval_adjust_time>タイムスタンプ補正間隔[ms] </interval_adjust_time>
                    key = "interval_adjust_time";
                    if (configuration.has(key)) {
                        long interval = configuration.getLong(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + ", "
                                + ConfigurationManager.getIntervalAdjustTime()
                                + " => " + interval);
                        ConfigurationManager.setIntervalAdjustTime(interval);
                    }

                    // Pace値ごとの取得頻度
                    // <interval_scan_ble_pace_high> Pace値High時のBLEスキャン間隔[ms] </interval_scan_ble_pace_high>
                    key = "interval_scan_ble_pace_high";
                    // The pace-dependent scan and detection intervals below are each stored
                    // independently. A document may change the high-pace value without the
                    // low-pace one.
                    if (configuration.has(key)) {
                        long interval = configuration.getLong(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + " : "
                                + ConfigurationManager.getIntervalScanBlePaceHigh()
                                + " => " + interval);
                        ConfigurationManager.setIntervalScanBlePaceHigh(interval);
                    }
                    // <interval_scan_ble_pace_low> Pace値Low時のBLEスキャン間隔[ms] </interval_scan_ble_pace_low>
                    key = "interval_scan_ble_pace_low";
                    if (configuration.has(key)) {
                        long interval = configuration.getLong(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + " : "
                                + ConfigurationManager.getIntervalScanBlePaceLow()
                                + " => " + interval);
                        ConfigurationManager.setIntervalScanBlePaceLow(interval);
                    }
                    // <interval_scan_wifi_ap_pace_high> Pace値High時のWiFiスキャン間隔[ms] </interval_scan_wifi_ap_pace_high>
                    key = "interval_scan_wifi_ap_pace_high";
                    if (configuration.has(key)) {
                        long interval = configuration.getLong(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + " : "
                                + ConfigurationManager.getIntervalScanWifiApPaceHigh()
                                + " => " + interval);
                        ConfigurationManager.setIntervalScanWifiApPaceHigh(interval);
                    }
                    // <interval_scan_wifi_ap_pace_low> Pace値Low時のWiFiスキャン間隔[ms] </interval_scan_wifi_ap_pace_low>
                    key = "interval_scan_wifi_ap_pace_low";
                    if (configuration.has(key)) {
                        long interval = configuration.getLong(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + " : "
                                + ConfigurationManager.getIntervalScanWifiApPaceLow()
                                + " => " + interval);
                        ConfigurationManager.setIntervalScanWifiApPaceLow(interval);
                    }

                    // <interval_detect_geolocation_pace_high> Pace値High時の位置検出間隔[ms] </interval_detect_geolocation_pace_high>
                    key = "interval_detect_geolocation_pace_high";
                    if (configuration.has(key)) {
                        long interval = configuration.getLong(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + " : "
                                + ConfigurationManager.getIntervalDetectGeolocationPaceHigh()
                                + " => " + interval);
                        ConfigurationManager.setIntervalDetectGeolocationPaceHigh(interval);
                    }
                    // <interval_detect_geolocation_pace_low> Pace値Low時の位置検出間隔[ms] </interval_detect_geolocation_pace_low>
                    key = "interval_detect_geolocation_pace_low";
                    if (configuration.has(key)) {
                        long interval = configuration.getLong(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + " : "
                                + ConfigurationManager.getIntervalDetectGeolocationPaceLow()
                                + " => " + interval);
                        ConfigurationManager.setIntervalDetectGeolocationPaceLow(interval);
                    }

                    // <interval_download_calendar>カレンダーDLタスク実行間隔[ms] </interval_download_calendar>
                    key = "interval_download_calendar";
                    if (configuration.has(key)) {
                        long interval = configuration.getLong(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + ", "
                                + ConfigurationManager.getIntervalDownloadCalendar()
                                + " => " + interval);
                        ConfigurationManager.setIntervalDownloadCalendar(interval);
                    }
                    // <interval_upload_log_data>ログデータUL間隔[ms] </interval_upload_log_data>
                    key = "interval_upload_log_data";
                    if (configuration.has(key)) {
                        long interval = configuration.getLong(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + " : "
                                + ConfigurationManager.getIntervalUploadLogData()
                                + " => " + interval);
                        ConfigurationManager.setIntervalUploadLogData(interval);
                    }

                    // <scan_ble_strict_mode>BLE発見時の動作 </scan_ble_strict_mode>
                    key = "scan_ble_strict_mode";
                    // Read as a boolean and stored as the value for scan_ble_strict_mode.
                    if (configuration.has(key)) {
                        boolean is_strict_mode = configuration.getBoolean(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + " : "
                                + ConfigurationManager.isScanBleStrictMode()
                                + " => " + is_strict_mode);
                        ConfigurationManager.setScanBleStrictMode(is_strict_mode);
                    }

                    // <always_stay_in_detect_area>常に検出エリア内とみなすか </always_stay_in_detect_area>
                    key = "always_stay_in_detect_area";
                    // When stored as true, isStayInDetectArea returns true without looking at the
                    // location or the areas.
                    if (configuration.has(key)) {
                        boolean is_stay = configuration.getBoolean(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + " : "
                                + ConfigurationManager.isAlwaysStayInDetectArea()
                                + " => " + is_stay);
                        ConfigurationManager.setAlwaysStayInDetectArea(is_stay);
                    }

                    // <priority_detect_geolocation_pace_high> Pace値High時の位置検出精度 </priority_detect_geolocation_pace_high>
                    key = "priority_detect_geolocation_pace_high";
                    if (configuration.has(key)) {
                        String priority = configuration.getString(key);
                        // Only these four exact, case-sensitive words are accepted. Any other
                        // value is logged and the stored priority stays unchanged.
                        if ("balanced".equals(priority) || "high".equals(priority)
                                || "low".equals(priority) || "no".equals(priority)) {
                            Log.i(TAG, "decodeConfiguration : key=" + key + " : "
                                    + ConfigurationManager.getPriorityDetectGeolocationPaceHigh()
                                    + " => " + priority);
                            ConfigurationManager.setPriorityDetectGeolocationPaceHigh(priority);
                        } else {
                            Log.e(TAG, "decodeConfiguration : key=" + key + " : invalid value "
                                    + priority);
                        }
                    }

                    // <priority_detect_geolocation_pace_low> Pace値Low時の位置検出精度 </priority_detect_geolocation_pace_low>
                    key = "priority_detect_geolocation_pace_low";
                    if (configuration.has(key)) {
                        String priority = configuration.getString(key);
                        if ("balanced".equals(priority) || "high".equals(priority)
                                || "low".equals(priority) || "no".equals(priority)) {
                            Log.i(TAG, "decodeConfiguration : key=" + key + " : "
                                    + ConfigurationManager.getPriorityDetectGeolocationPaceLow()
                                    + " => " + priority);
                            ConfigurationManager.setPriorityDetectGeolocationPaceLow(priority);
                        } else {
                            Log.e(TAG, "decodeConfiguration : key=" + key + " : invalid value "
                                    + priority);
                        }
                    }

                    // <expiration_time_geolocation> 位置検出有効期限[ms] </expiration_time_geolocation>
                    // <expiration_time_ble> BLE検出有効期限[ms] </expiration_time_ble>
                    // <expiration_time_wifi_ap> Wi-Fi検出有効期限[ms] </expiration_time_wifi_ap>
                    key = "expiration_time_geolocation";
                    // The geolocation expiration is read by isStayInDetectArea, and the BLE and
                    // Wi-Fi ones by isRiding. All are in milliseconds and added to a detection
                    // time.
                    if (configuration.has(key)) {
                        long expiration_time = configuration.getLong(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + " : "
                                + ConfigurationManager.getExpirationTimeGeolocation()
                                + " => " + expiration_time);
                        ConfigurationManager.setExpirationTimeGeolocation(expiration_time);
                    }
                    key = "expiration_time_ble";
                    if (configuration.has(key)) {
                        long expiration_time = configuration.getLong(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + " : "
                                + ConfigurationManager.getExpirationTimeBle()
                                + " => " + expiration_time);
                        ConfigurationManager.setExpirationTimeBle(expiration_time);
                    }
                    key = "expiration_time_wifi_ap";
                    if (configuration.has(key)) {
                        long expiration_time = configuration.getLong(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + " : "
                                + ConfigurationManager.getExpirationTimeWifiAp()
                                + " => " + expiration_time);
                        ConfigurationManager.setExpirationTimeWifiAp(expiration_time);
                    }

                    // <limit_number_free_photo_mapping> 写真投稿上限 </limit_number_free_photo_mapping>
                    key = "limit_number_free_photo_mapping";
                    if (configuration.has(key)) {
                        // Read with getInt, so the value must convert to a Java int or the decode
                        // stops here.
                        int limit = configuration.getInt(key);
                        Log.i(TAG, "decodeConfiguration : key=" + key + " : "
                                + ConfigurationManager.getLimitNumberFreePhotoMapping()
                                + " => " + limit);
                        ConfigurationManager.setLimitNumberFreePhotoMapping(limit);
                    }

                    // <detect_area> 検出エリア </detect_area>
                    // ホワイトリストは検出エリアがある場合のみ読み込む
                    key = "detect_area";
                    // The key's presence alone clears the current areas. An empty array leaves no
                    // areas, so isStayInDetectArea then returns false unless the override is on.
                    // Both whitelists are decoded only inside this branch, so a document without
                    // detect_area leaves them unchanged even if it lists them.
                    if (configuration.has(key)) {
                        synchronized (sDetectAreaList) {
                            sDetectAreaList.clear();
                        }
                        JSONArray array = configuration.getJSONArray(key);
                        for (int i = 0; i < array.length(); i++) {
                            // An entry missing any of the five keys is logged and skipped while
                            // the others are still added. Clearing and adding happen in separate
                            // lock blocks, so a concurrent reader can see the list empty or partly
                            // rebuilt.
                            if (array.getJSONObject(i).has("name") == false) {
                                Log.e(TAG, "decodeConfiguration : key[detect_area.name] required.");
                                continue;
                            }
                            if (array.getJSONObject(i).has("left") == false) {
                                Log.e(TAG, "decodeConfiguration : key[detect_area.left] required.");
                                continue;
                            }
                            if (array.getJSONObject(i).has("top") == false) {
                                Log.e(TAG, "decodeConfiguration : key[detect_area.top] required.");
                                continue;
                            }
                            if (array.getJSONObject(i).has("right") == false) {
                                Log.e(TAG, "decodeConfiguration : key[detect_area.right] required.");
                                continue;
                            }
                            if (array.getJSONObject(i).has("bottom") == false) {
                                Log.e(TAG,
                                        "decodeConfiguration : key[detect_area.bottom] required.");
                                continue;
                            }
                            String name = array.getJSONObject(i).getString("name");
                            double left = array.getJSONObject(i).getDouble("left");
                            double top = array.getJSONObject(i).getDouble("top");
                            double right = array.getJSONObject(i).getDouble("right");
                            double bottom = array.getJSONObject(i).getDouble("bottom");
                            synchronized (sDetectAreaList) {
                                sDetectAreaList.add(new DetectArea(name, left, top, right, bottom));
                            }
                            Log.i(TAG, "decodeConfiguration : detect area added. "
                                    + " name=" + name
                                    + ", left=" + left
                                    + ", top=" + top
                                    + ", right=" + right
                                    + ", bottom=" + bottom);
                        }

                        // <whitelist_ble> BLEホワイトリスト </whitelist_ble>
                        key = "whitelist_ble";
                        // The list is cleared only when this key is present, and then refilled
                        // from the array. An empty array leaves selectBleRecord rejecting every
                        // beacon.
                        if (configuration.has(key)) {
                            synchronized (sWhiteListBle) {
                                sWhiteListBle.clear();
                            }
                            JSONArray bleArray = configuration.getJSONArray(key);
                            for (int i = 0; i < bleArray.length(); i++) {
                                JSONObject element = bleArray.getJSONObject(i);
                                // uuidは必須項目とする
                                if (element.has("uuid") == false) {
                                    Log.e(TAG,
                                            "decodeConfiguration : key[whitelist_ble.uuid] required.");
                                    continue;
                                }
                                // Defaults for optional fields: name "unknown"; major and minor
                                // null, which makes selectBleRecord skip those checks; minRssi
                                // -1000, so without min_rssi the RSSI check only rejects readings
                                // below -1000.
                                String name = "unknown";
                                String uuid = element.getString("uuid");
                                String[] major = null;
                                String[] minor = null;
                                int minRssi = -1000;
                                if (element.has("name")) {
                                    name = element.getString("name");
                                }
                                // A present but empty major array gives a zero-length array, which
                                // selectBleRecord treats like an absent one.
                                if (element.has("major")) {
                                    JSONArray jsonArray = element.getJSONArray("major");
                                    major = new String[jsonArray.length()];
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        major[j] = jsonArray.getString(j);
                                    }
                                }
                                if (element.has("minor")) {
                                    JSONArray jsonArray = element.getJSONArray("minor");
                                    minor = new String[jsonArray.length()];
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        minor[j] = jsonArray.getString(j);
                                    }
                                }
                                if (element.has("min_rssi")) {
                                    minRssi = element.getInt("min_rssi");
                                }
                                synchronized (sWhiteListBle) {
                                    sWhiteListBle.add(new WhitelistBleRecord(
                                            name, uuid, major, minor, minRssi));
                                }
                                Log.i(TAG, "decodeConfiguration : whitelist element (BLE) added. "
                                        + " name=" + name
                                        + ", uuid=" + uuid
                                        + ", major=" + Arrays.toString(major)
                                        + ", minor=" + Arrays.toString(minor)
                                        + ", minRssi=" + minRssi);
                            }
                        }

                        // <whitelist_wifi_ap> Wi-Fiホワイトリスト </whitelist_wifi_ap>
                        key = "whitelist_wifi_ap";
                        // Same rebuild rule as the BLE list. An empty array leaves selectWifiAp
                        // rejecting every access point.
                        if (configuration.has(key)) {
                            synchronized (sWhiteListWifiAp) {
                                sWhiteListWifiAp.clear();
                            }
                            JSONArray wifiArray = configuration.getJSONArray(key);
                            for (int i = 0; i < wifiArray.length(); i++) {
                                JSONObject element = wifiArray.getJSONObject(i);
                                // ssidは必須項目とする
                                if (element.has("ssid") == false) {
                                    Log.e(TAG,
                                            "decodeConfiguration : key[whitelist_wifi_ap.ssid] required.");
                                    continue;
                                }
                                // Defaults mirror the BLE entries: no bssid list means any BSSID
                                // passes, and the -1000 minimum only rejects levels below -1000.
                                String name = "unknown";
                                String ssid = element.getString("ssid");
                                String[] bssid = null;
                                int minRssi = -1000;
                                if (element.has("name")) {
                                    name = element.getString("name");
                                }
                                if (element.has("bssid")) {
                                    JSONArray jsonArray = element.getJSONArray("bssid");
                                    bssid = new String[jsonArray.length()];
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        bssid[j] = jsonArray.getString(j);
                                    }
                                }
                                if (element.has("min_rssi")) {
                                    minRssi = element.getInt("min_rssi");
                                }
                                synchronized (sWhiteListWifiAp) {
                                    sWhiteListWifiAp.add(new WhitelistWifiApRecord(
                                            name, ssid, bssid, minRssi));
                                }
                                Log.i(TAG, "decodeConfiguration : whitelist element (Wi-Fi AP)"
                                        + " added.  name=" + name
                                        + ", ssid=" + ssid
                                        + ", bssid=" + Arrays.toString(bssid)
                                        + ", minRssi=" + minRssi);
                            }
                        }
                    }

                    // 設定情報バージョン
                    key = "version";
                    // Saved last, after areas and whitelists. The stored version therefore
                    // advances only once the whole document was read without a JSON error.
                    if (configuration.has(key)) {
                        String version = configuration.getString(key);
                        Log.d(TAG, "decodeConfiguration : ConfigurationVersion "
                                + ConfigurationManager.getCurrentConfigurationVersion()
                                + " => " + version);
                        ConfigurationManager.setCurrentConfigurationVersion(version);
                    }
                } else {
                    return false;
                }

            } catch (JSONException e1) {
                // The stack trace is printed and execution falls through to result = true, so
                // callers cannot tell a partial decode from a complete one.
                e1.printStackTrace();
            }

            Log.d(TAG, "decodeConfiguration : end");
            result = true;
        }
        return result;
    }
    
    /**
     * Returns false for null input, a missing field_survey_calendar, an unchanged version or a
     * missing business_day_group_array. Otherwise it returns true, including after JSON or
     * date-parse errors, which are only logged.
     */
    public static boolean decodeCalendar(String jsonString) {
        Log.d(TAG, "decodeCalendar : start");
        boolean result = false;
        if (jsonString == null) {
            Log.d(TAG, "decodeCalendar : end(null)");
        } else {
            try {
                JSONObject root = new JSONObject(jsonString);

                if (root.has("field_survey_calendar")) {
                    JSONObject fieldSurveyCalendar = root.getJSONObject("field_survey_calendar");
                    
                    // Checked before clearing, so an unchanged version keeps the current calendar,
                    // period bounds and stored version untouched.
                    if (fieldSurveyCalendar.has("version")) {
                        String version = fieldSurveyCalendar.getString("version");
                        if (version.equals(ConfigurationManager.getCurrentCalendarVersion())) {
                            Log.i(TAG, "decodeCalendar : not changed.");
                            return false;
                        } else{
                            Log.i(TAG, "decodeCalendar : version=" + version);
                        }
                    }
                    
                    // Cleared before anything is parsed, so any later failure leaves the calendar
                    // empty or partly filled. sStart and sEnd are replaced only when their keys
                    // are present and otherwise keep earlier values.
                    sBusinessDayCalendar.clear();
                    
                    if (fieldSurveyCalendar.has("start")) {
                        String strStart = fieldSurveyCalendar.getString("start");
                        // A ParseException from either bound jumps to the catch and skips all
                        // groups and the version save. The calendar then stays empty.
                        sStart = DATE_FORMAT_LAST_UPDATED.parse(strStart);
                    }
                    if (fieldSurveyCalendar.has("end")) {
                        String strEnd = fieldSurveyCalendar.getString("end");
                        sEnd = DATE_FORMAT_LAST_UPDATED.parse(strEnd);
                    }
                    
                    // When this key is absent, the method returns false after the calendar has
                    // already been cleared and without saving the version. Both business-day
                    // checks then return false for every tag.
                    if (fieldSurveyCalendar.has("business_day_group_array")) {
                        JSONArray businessDayGroupArray = fieldSurveyCalendar.getJSONArray("business_day_group_array");
                        for (int i = 0; i < businessDayGroupArray.length(); i++) {
                            JSONObject businessDayGroup = businessDayGroupArray.getJSONObject(i);
                            // Groups without a tag are ignored. A tag appearing twice keeps the
                            // later group's list because put replaces. A group without
                            // business_day_array maps to an empty list, which makes both checks
                            // false for that tag.
                            if (businessDayGroup.has("tag")) {
                                String tag = businessDayGroup.getString("tag");
                                Log.i(TAG, "tag=" + tag);
                                List<long[]> businessDayList = new ArrayList<long[]>();
                                if (businessDayGroup.has("business_day_array")) {
                                    JSONArray businessDayArray = businessDayGroup.getJSONArray("business_day_array");
                                    for (int j = 0; j < businessDayArray.length(); j++) {
                                        JSONObject businessDay = businessDayArray.getJSONObject(j);
                                        // date, start and end are required in every day; getString
                                        // throws when one is missing, ending the decode with the
                                        // remaining groups unread.
                                        String day = businessDay.getString("date");
                                        String strat = businessDay.getString("start");
                                        String end = businessDay.getString("end");
                                        Log.i(TAG, "decodeCalendar : date=" + day + ", strat=" + strat + ", end=" + end);
                                        // The date is joined to each time, so a date with start
                                        // 9:00 and end 17:30 becomes the two Tokyo instants of
                                        // those times that day, stored as {start, end}. An end
                                        // earlier than its start is stored as given, and
                                        // isInBusinessDay never matches that day.
                                        Date start = DATE_FORMAT_BUSINESS_DAY.parse(day + " " + strat);
                                        Date last = DATE_FORMAT_BUSINESS_DAY.parse(day + " " + end);
                                        long[] date = { start.getTime(), last.getTime() };
                                        businessDayList.add(date);
                                    }
                                }
                                sBusinessDayCalendar.put(tag, businessDayList);
                            }
                        }
                    } else {
                        return false;
                    }
                    
                    // Reached only when every group parsed without an exception, so the stored
                    // calendar version matches a complete decode.
                    if (fieldSurveyCalendar.has("version")) {
                        String version = fieldSurveyCalendar.getString("version");
                        Log.d(TAG, "decodeCalendar : CalendarVersion " + ConfigurationManager
                                .getCurrentCalendarVersion() + " => " + version);
                        ConfigurationManager.setCurrentCalendarVersion(version);
                    }
                } else {
                    return false;
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "decodeCalendar : end");
            result = true;
        }
        return result;
    }

    /**
     * Accepts a scanned beacon when at least one whitelist entry matches it. Entries are tried in
     * list order, and the first full match ends the loop. A UUID matches on "*" or
     * case-insensitive equality. An empty whitelist rejects every record.
     */
    public static boolean selectBleRecord(BleRecord record) {
        boolean result = false;
        
        Log.d(TAG, "selectBleRecord : start"
                + " uuid=" + record.getUuid()
                + ", major=" + record.getMajor()
                + ", minor=" + record.getMinor()
                + ", rssi=" + record.getRssi());

        for (WhitelistBleRecord elementRecord : sWhiteListBle) {
            if (false == "*".equals(elementRecord.getUuid())
                    && false == elementRecord.getUuid().toLowerCase()
                    .equals(record.getUuid().toLowerCase())) {
                continue;
            }
            // A null or empty major list accepts any major. Otherwise a listed value must be "*"
            // or, lower-cased, equal record.getMajor(). The record's value is not lower-cased, so
            // only a String equal to the lower-cased entry matches.
            String[] majorArray = elementRecord.getMajor();
            if (majorArray == null || majorArray.length <= 0) {
                // listなしのときはチェックしない
            } else {
                boolean ok = false;
                for (String major : majorArray) {
                    if (major.equals("*") || major.toLowerCase().equals(record.getMajor())) {
                        ok = true;
                        break;
                    }
                }
                if (false == ok) {
                    continue;
                }
            }
            // Minor uses the same rule as major, and both lists must pass for the entry to match.
            String[] minorArray = elementRecord.getMinor();
            if (minorArray == null || minorArray.length <= 0) {
                // listなしのときはチェックしない
            } else {
                boolean ok = false;
                for (String minor : minorArray) {
                    if (minor.equals("*") || minor.toLowerCase().equals(record.getMinor())) {
                        ok = true;
                        break;
                    }
                }
                if (false == ok) {
                    continue;
                }
            }
            // A reading below the entry's minimum rejects only this entry, and later entries are
            // still tried. Example: with minimum -80, a reading of -85 is skipped and -80 passes.
            if (record.getRssi() < elementRecord.getMinRssi()) {
                continue;
            }
            result = true;
            Log.d(TAG, "selectBleRecord : end(true)");
            break;
        }
        if (false == result) {
            Log.d(TAG, "selectBleRecord : end(false)");
        }
        return result;
    }

    /**
     * Wi-Fi filter matching the BLE one in structure. The SSID needs "*" or an exact,
     * case-sensitive match. BSSIDs compare case-insensitively on both sides. Entries are tried in
     * order until one passes all checks.
     */
    public static boolean selectWifiAp(ScanResult result) {
        boolean selected = false;
        
        Log.d(TAG, "selectWifiAp : start"
                + " ssid=" + result.SSID
                + ", bssid=" + result.BSSID
                + ", rssi=" + result.level);
        
        for (WhitelistWifiApRecord elementRecord : sWhiteListWifiAp) {
            if (false == "*".equals(elementRecord.getSsid())
                    && false == elementRecord.getSsid().equals(result.SSID)) {
                continue;
            }
            String[] bssidArray = elementRecord.getBssid();
            // A null or empty BSSID list accepts any access point that already matched the SSID.
            if (bssidArray == null || bssidArray.length <= 0) {
                // listなしのときはチェックしない
            } else {
                boolean ok = false;
                for (String bssid : bssidArray) {
                    if (bssid.equals("*") || bssid.toLowerCase().equals(result.BSSID.toLowerCase())) {
                        ok = true;
                        break;
                    }
                }
                if (false == ok) {
                    continue;
                }
            }
            // The level is compared with the entry's minimum as returned by getMinLevel. Example:
            // minimum -70 rejects a level of -75 and accepts -70.
            if (result.level < elementRecord.getMinLevel()) {
                continue;
            }
            selected = true;
            Log.d(TAG, "selectWifiAp : end(true)");
            break;
        }
        if (false == selected) {
            Log.d(TAG, "selectWifiAp : end(false)");
        }
        return selected;
    }
    
    /**
     * Java monitors are reentrant, so cleanUpDb's own block on the same object runs inside this
     * one, and no addRecord can write between the close and the new helper. The new name is stored
     * before the helper is created, so the next cleanUpDb finds the file. The rotation goes ahead
     * whatever cleanUpDb returns.
     */
    public static void refleshDb() {
        Log.d(TAG, "refleshDb : start");
        
        // 排他ロック
        synchronized (sDBExclusionObject) {
            
            // DB切り替え
            cleanUpDb();
            String newDbName = DBHelper.generateDBFileName(sContext);
            Log.d(TAG, "refleshDb : newdb = " + newDbName);
            ConfigurationManager.setDatabaseFileName(newDbName);
            sDBHelper = new DBHelper(sContext, newDbName);
            
        }
        
        Log.d(TAG, "refleshDb : end");
    }

    /**
     * Returns false only when no database name is stored. When the named file does not exist, it
     * returns true and leaves the helper and the name as they are. Otherwise it closes the helper,
     * copies the file into the wait folder under the same name, deletes the original and clears
     * the stored name.
     */
    public static boolean cleanUpDb() {
        boolean result;
        
        // 排他ロック
        synchronized (sDBExclusionObject) {

            Log.d(TAG, "cleanUpDb : start");
            
            // 準備
            String src_db_name = ConfigurationManager.getDatabaseFileName();
            if ("".equals(src_db_name)) {
                result = false;
            } else {
                String src_db_path = sContext.getDatabasePath(src_db_name).getPath();
                File srcDbFile = new File(src_db_path);
                
                // ファイルなければ何もしない
                if (srcDbFile.exists()) {
                    String dst_db_path = ConfigurationManager.getDbWaitPath();
                    // The copy keeps the source file name, so a later file with the same name
                    // would land on the same destination path.
                    dst_db_path = dst_db_path + File.separator + src_db_name;

                    try {
                        // DBクローズ
                        if (sDBHelper != null) {
                            // db閉じる
                            sDBHelper.closeDatabase();
                            sDBHelper = null;
                        }
                        // Waits one second between closing and copying. An interruption lands in
                        // the empty catch, which skips the copy and the deletion while the helper
                        // stays null and the name stays stored; the method still returns true.
                        Thread.sleep(1000);
                        // コピー
                        Log.d(TAG, "cleanUpDb : copy " + src_db_path + " >> " + dst_db_path);
                        // If the copy throws IOException, the delete and the name clear are
                        // skipped and the file stays under its stored name. The helper is already
                        // null, so writes are dropped until refleshDb runs.
                        Util.copyTransfer(src_db_path, dst_db_path);
                        // 消す
                        Log.d(TAG, "cleanUpDb : deleteDatabase " + src_db_name);
                        // SQLiteDatabase.deleteDatabase removes the database file together with
                        // its journal and related files.
                        SQLiteDatabase.deleteDatabase(sContext.getDatabasePath(src_db_name));
                        // Clearing the name makes a following cleanUpDb return false without
                        // touching any file.
                        ConfigurationManager.setDatabaseFileName("");

                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    } catch (InterruptedException e) {
                        // 待機が中断された
                    }
                }
                result = true;
                Log.d(TAG, "cleanUpDb : end");
            }
        }
        
        return result;
    }
    
    /**
     * Writes only while a helper exists, so records that arrive between cleanUpDb and refleshDb
     * are discarded without error. The written flag records that the current file now holds data.
     */
    public static void addRecord(WifiApRecord wifiApRecord) {
        Log.i(TAG, "addRecord(Wi-Fi) : start");
        
        // 排他ロック
        synchronized (sDBExclusionObject) {
            
            if (sDBHelper != null) {
                Log.i(TAG, "addRecord(Wi-Fi) : write");
                // 追加
                sDBHelper.addWifiApRecord(wifiApRecord, 0);

                // フラグ変更
                ConfigurationManager.setCurrentDbWritten(true);
            }
            
        }
        Log.i(TAG, "addRecord(Wi-Fi) : end");
    }

    /**
     * Same lock and null-helper rule as the Wi-Fi overload; after a write the current-DB-written
     * flag is set as well.
     */
    public static void addRecord(BleRecord bleRecord) {
        Log.i(TAG, "addRecord(BLE) : start");
        
        // 排他ロック
        synchronized (sDBExclusionObject) {
            
            if (sDBHelper != null) {
                Log.i(TAG, "addRecord(BLE) : write");
                // 追加
                sDBHelper.addBleRecord(bleRecord, 0);

                // フラグ変更
                ConfigurationManager.setCurrentDbWritten(true);
            }
            
        }
        Log.i(TAG, "addRecord(BLE) : end");
    }

    /**
     * Stores the location record to the database. It is separate from updateGeolocation, which
     * only replaces the in-memory location.
     */
    public static void addRecord(LocationRecord locationRecord) {
        Log.i(TAG, "addRecord(Location) : start");
        
        // 排他ロック
        synchronized (sDBExclusionObject) {
            
            if (sDBHelper != null) {
                Log.i(TAG, "addRecord(Location) : write");
                // 追加
                sDBHelper.addLocationRecord(locationRecord, 0);

                // フラグ変更
                ConfigurationManager.setCurrentDbWritten(true);
            }
            
        }
        Log.i(TAG, "addRecord(Location) : end");
    }

    /**
     * Only step-counter events are stored. Any other sensor type returns without logging or taking
     * the lock.
     */
    public static void addRecord(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            Log.i(TAG, "addRecord(Step) : start");

            // 排他ロック
            synchronized (sDBExclusionObject) {

                if (sDBHelper != null) {
                    Log.i(TAG, "addRecord(Step) : write");
                    // 追加
                    sDBHelper.addStepCounterRecord(event, 0);

                    // フラグ変更
                    ConfigurationManager.setCurrentDbWritten(true);
                }

            }
            Log.i(TAG, "addRecord(Step) : end");
        }
    }

    /**
     * Usually fed the record built by decodeBatteryInfo; it follows the same lock and null-helper
     * rule as the other overloads.
     */
    public static void addRecord(BatteryRecord batteryRecord) {
        Log.i(TAG, "addRecord(Battery) : start");
        
        // 排他ロック
        synchronized (sDBExclusionObject) {
            
            if (sDBHelper != null) {
                Log.i(TAG, "addRecord(Battery) : write");
                // 追加
                sDBHelper.addBatteryRecord(batteryRecord, 0);

                // フラグ変更
                ConfigurationManager.setCurrentDbWritten(true);
            }
            
        }
        Log.i(TAG, "addRecord(Battery) : end");
    }

    /**
     * Creates an empty record on first lookup, so callers never get null, and returns the same
     * object for the same id. Changes callers make to it are therefore shared. The update methods
     * call this while already holding the map lock, which reentrancy allows.
     */
    public static SpotInfoRecord getSpotInfoRecord(String spotId) {
        Log.w(TAG, "getSpotInfoRecord : start spot_id=" + spotId);
        SpotInfoRecord result;
        synchronized (sSpotInfoMap) {
            Log.w(TAG, "getSpotInfoRecord : enter");
            result = DataManager.sSpotInfoMap.get(spotId);
            if (result == null) {
                Log.w(TAG, "getSpotInfoRecord : new");
                result = new SpotInfoRecord(spotId, null, null);
                DataManager.sSpotInfoMap.put(spotId, result);
            }
            Log.w(TAG, "getSpotInfoRecord : leave");
        }
        Log.w(TAG, "getSpotInfoRecord : " + result.getDigestCount()[0]
                + ", " + result.getDigestCount()[1]);
        Log.w(TAG, "getSpotInfoRecord : end");
        return result;
    }

    /**
     * Holding the map lock across lookup and update makes them one step for every other method
     * that locks the map.
     */
    public static void updateSpotInfoRecord(String spotId, String digest, String metaphor) {
        Log.w(TAG, "updateSpotInfoRecord : start spot_id=" + spotId
                + ", digest=" + digest
                + ", metaphor=" + metaphor);
        synchronized (sSpotInfoMap) {
            Log.w(TAG, "getSpotInfoRecord : enter");
            SpotInfoRecord record = getSpotInfoRecord(spotId);
            record.update(digest, metaphor);
            Log.w(TAG, "getSpotInfoRecord : leave");
        }
        Log.w(TAG, "getSpotInfoRecord : end");
    }

    /**
     * Passes externally received counts and a request id straight to the record under the map
     * lock. It does not add them to the existing counts.
     */
    public static void updateSpotInfoRecord(String spotId, String requestId,
            int[] digestAnswerCount, int[] metaphorAnswerCount) {
        Log.w(TAG, "getSpotInfoRecord : start spot_id=" + spotId);
        synchronized (sSpotInfoMap) {
            Log.w(TAG, "getSpotInfoRecord : enter");
            SpotInfoRecord record = getSpotInfoRecord(spotId);
            record.updateAnswerCount(requestId, digestAnswerCount, metaphorAnswerCount);
            Log.w(TAG, "getSpotInfoRecord : leave");
        }
        Log.w(TAG, "getSpotInfoRecord : end");
    }

    /**
     * Reads the current digest counts, adds at most one to each and writes both back through
     * answerDigest. Example: counts [3, 1] with only positiveAnswered gives answerDigest(4, 1).
     * Both flags true increments both.
     */
    public static void updateSpotInfoDigestAnswer(String spotId,
            boolean positiveAnswered,
            boolean negativeAnswered) {
        Log.w(TAG, "updateSpotInfoDigestAnswer : start spot_id=" + spotId
                + ", positive=" + positiveAnswered
                + ", negative" + negativeAnswered);
        synchronized (sSpotInfoMap) {
            Log.w(TAG, "updateSpotInfoDigestAnswer : enter");
            SpotInfoRecord record = getSpotInfoRecord(spotId);
            int positive = record.getDigestCount()[0];
            int negative = record.getDigestCount()[1];
            if (positiveAnswered) {
                positive++;
            }
            if (negativeAnswered) {
                negative++;
            }
            record.answerDigest(positive, negative);
            Log.w(TAG, "updateSpotInfoDigestAnswer : digest"
                    + " positive=" + positive
                    + ", negative=" + negative);
            Log.w(TAG, "updateSpotInfoDigestAnswer : leave");
        }
        Log.w(TAG, "updateSpotInfoDigestAnswer : end");
    }

    /**
     * Same read-increment-write as the digest method, using the metaphor counts and anserMetaphor.
     * The lock keeps two concurrent answers from both starting from the same old counts.
     */
    public static void updateSpotInfoMetaphorAnswer(String spotId,
            boolean positiveAnswered,
            boolean negativeAnswered) {
        Log.w(TAG, "updateSpotInfoMetaphorAnswer : start spot_id=" + spotId
                + ", positive=" + positiveAnswered
                + ", negative" + negativeAnswered);
        synchronized (sSpotInfoMap) {
            Log.w(TAG, "updateSpotInfoMetaphorAnswer : enter");
            SpotInfoRecord record = getSpotInfoRecord(spotId);
            int positive = record.getMetaphorCount()[0];
            int negative = record.getMetaphorCount()[1];
            if (positiveAnswered) {
                positive++;
            }
            if (negativeAnswered) {
                negative++;
            }
            record.anserMetaphor(positive, negative);
            Log.w(TAG, "updateSpotInfoMetaphorAnswer : metaphor"
                    + " positive=" + positive
                    + ", negative=" + negative);
            Log.w(TAG, "updateSpotInfoMetaphorAnswer : leave");
        }
        Log.w(TAG, "updateSpotInfoMetaphorAnswer : end");
    }

    /**
     * spot_id is required and request_id is optional, staying null when absent. answer_num.q1
     * fills the digest pair and q2 the metaphor pair. Missing keys and arrays shorter than two
     * leave zeros, which are still passed on. Example: q1 [5, 2] with no q2 gives digest [5, 2]
     * and metaphor [0, 0].
     */
    public static boolean updateSpotInfoRecord(String jsonString) {
        Log.w(TAG, "updateSpotInfoRecord : start [" + jsonString + "]");

        String spotId;
        String requestId = null;
        int[] digestAnswerCount = { 0, 0 };
        int[] metaphorAnswerCount = { 0, 0 };
        try {
            JSONObject object = new JSONObject(jsonString);
            if (object.has("spot_id")) {
                spotId = object.getString("spot_id");
            } else {
                Log.e(TAG, "updateSpotInfoRecord : spot_id must not be null.");
                return false;
            }
            if (object.has("request_id")) {
                requestId = object.getString("request_id");
            }
            if (object.has("answer_num")) {
                JSONObject answerNum = object.getJSONObject("answer_num");
                if (answerNum.has("q1")) {
                    JSONArray array = answerNum.getJSONArray("q1");
                    // Only the first two elements are read as positive and negative, and any
                    // further elements are ignored.
                    if (array.length() >= 2) {
                        digestAnswerCount[0] = array.getInt(0);
                        digestAnswerCount[1] = array.getInt(1);
                        Log.w(TAG, "updateSpotInfoRecord : digest"
                                + " positive=" + digestAnswerCount[0]
                                + ", negative=" + digestAnswerCount[1]);
                    }
                }
                if (answerNum.has("q2")) {
                    JSONArray array = answerNum.getJSONArray("q2");
                    if (array.length() >= 2) {
                        metaphorAnswerCount[0] = array.getInt(0);
                        metaphorAnswerCount[1] = array.getInt(1);
                        Log.w(TAG, "updateSpotInfoRecord : metaphor"
                                + " positive=" + metaphorAnswerCount[0]
                                + ", negative=" + metaphorAnswerCount[1]);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            // Any JSON error returns false before the map is touched, so the spot's record stays
            // unchanged.
            return false;
        }

        // The record update happens only after parsing succeeded, under the same lock as the other
        // answer updates.
        synchronized (sSpotInfoMap) {
            Log.w(TAG, "updateSpotInfoRecord : enter");
            SpotInfoRecord record = getSpotInfoRecord(spotId);
            record.updateAnswerCount(requestId, digestAnswerCount, metaphorAnswerCount);
            Log.w(TAG, "updateSpotInfoRecord : leave");
        }

        Log.w(TAG, "updateSpotInfoRecord : end");
        return true;
    }

    /**
     * Delivers the cached image first, then always asks the server, sending the cached ETag when
     * there is one. The callback can therefore fire twice per call. BitmapFactory.decodeFile
     * returns null when a file is missing or cannot be decoded, and that null is passed on.
     */
    public static void getOfficialPhoto(final Spot spot, final GetOfficialImageCallbacks callbacks) {
        final String spotId = spot.getId();
        Log.d(TAG, "getOfficialPhoto : id=" + spotId);
        // キャッシュを確認して有効な場合はそれを使う
        String officialPhoto = ConfigurationManager.getOfficialPhoto(spotId);
        // Stays empty when there is no cache entry or the entry has no etag.
        String tag = "";
        // ConfigurationManager's cache text is a JSON object with path and etag, written by
        // onReceived below. A malformed entry only prints a stack trace and the request still goes
        // out.
        if ("".equals(officialPhoto) == false) {
            // キャッシュ有
            try {
                JSONObject jsonObject = new JSONObject(officialPhoto);
                if (jsonObject.has("path")) {
                    String path = jsonObject.getString("path");
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    if (callbacks != null) {
                        Log.d(TAG, "getOfficialPhoto : callbacks.onPhotoReceived(" + path + ")");
                        callbacks.onPhotoReceived(bitmap);
                    }
                }
                if (jsonObject.has("etag")) {
                    tag = jsonObject.getString("etag");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // キャッシュの有無に関わらずサーバーへ取得に行く(ETag付き)
        HttpClientForImage imageClient = new HttpClientForImage(new HttpClientForImage.Callbacks() {
            @Override
            public void onReceived(String filePath, String eTag, String lastModified) {
                Log.d(TAG, "onReceived : file=" + filePath
                        + ", etag=" + eTag
                        + ", last=" + lastModified);
                try {
                    // Overwrites the cache entry with the new path and ETag before decoding, so
                    // the next call sends this ETag even if decoding returns null.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("path", filePath);
                    jsonObject.put("etag", eTag);
                    ConfigurationManager.setOfficialPhoto(spotId, jsonObject.toString());
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    if (callbacks != null) {
                        Log.d(TAG, "getOfficialPhoto : callbacks.onPhotoReceived(" + filePath + ")");
                        callbacks.onPhotoReceived(bitmap);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Runs whether or not a cached image was delivered above.
        imageClient.getImage(spot.getPhoto(), tag);
    }

    /**
     * Missing int extras read as 0, a missing present extra as false, and technology may be null.
     * The timestamp uses the corrected clock. Status and health codes become text, with any
     * unlisted code giving "undefined". Level and scale are stored raw; for example level 45 with
     * scale 100 means 45%.
     */
    public static BatteryRecord decodeBatteryInfo(Intent batteryInfo) {
        Log.i(TAG, "decodeBatteryInfo : start");
        int status = batteryInfo.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        int health = batteryInfo.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        boolean present = batteryInfo.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
        int level = batteryInfo.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryInfo.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        int plugged = batteryInfo.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        int voltage = batteryInfo.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        int temperature = batteryInfo.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        String technology = batteryInfo.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);

        BatteryRecord batteryRecord = new BatteryRecord(DataManager.currentTimeMillis());
        batteryRecord.setLevel(level);
        batteryRecord.setScale(scale);
        batteryRecord.setVoltage(voltage);
        batteryRecord.setTemperature(temperature);
        batteryRecord.setTechnology(technology);

        // Applies to status codes outside the five listed, including the 0 read when the extra is
        // absent.
        String str = "undefined";
        switch (status) {
        case BatteryManager.BATTERY_STATUS_UNKNOWN:
            str = "unknown";
            break;
        case BatteryManager.BATTERY_STATUS_CHARGING:
            str = "charging";
            break;
        case BatteryManager.BATTERY_STATUS_DISCHARGING:
            str = "discharging";
            break;
        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
            str = "not charging";
            break;
        case BatteryManager.BATTERY_STATUS_FULL:
            str = "full";
            break;
        default:
            break;
        }
        batteryRecord.setStatus(str);
        String status_str = str;

        str = "undefined";
        switch (health) {
        case BatteryManager.BATTERY_HEALTH_UNKNOWN:
            str = "unknown";
            break;
        case BatteryManager.BATTERY_HEALTH_GOOD:
            str = "good";
            break;
        case BatteryManager.BATTERY_HEALTH_OVERHEAT:
            str = "overheat";
            break;
        case BatteryManager.BATTERY_HEALTH_DEAD:
            str = "dead";
            break;
        case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
            str = "over voltage";
            break;
        case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
            str = "unspecified failure";
            break;
        default:
            break;
        }
        batteryRecord.setHealth(str);
        String health_str = str;

        // str is not reset before this switch, but every branch assigns it. A 0 plugged value,
        // which is also what a missing extra gives, becomes "undefined(0)".
        switch (plugged) {
        case BatteryManager.BATTERY_PLUGGED_AC:
            str = "ac";
            break;
        case BatteryManager.BATTERY_PLUGGED_USB:
            str = "usb";
            break;
        case BatteryManager.BATTERY_PLUGGED_WIRELESS:
            str = "wireless";
            break;
        default:
            str = "undefined(" + plugged + ")";
            break;
        }
        batteryRecord.setPlugged(str);
        String status_plugged = str;

        // Stored as text to match the other descriptive fields rather than as a boolean.
        str = "not present";
        if (present) {
            str = "present";
        }
        batteryRecord.setPresent(str);

        Log.d(TAG, "decodeBatteryInfo : level=" + level + ", scale=" + scale + ", status=" + status_str
                + ", health=" + health_str + ", plugged=" + status_plugged
                + ", temperature=" + temperature
                );
        Log.d(TAG, "decodeBatteryInfo : end");

        return batteryRecord;
    }
    
    /**
     * Called by getOfficialPhoto once with the cached bitmap and again with the downloaded one,
     * and either may be null.
     */
    public interface GetOfficialImageCallbacks {
        void onPhotoReceived(Bitmap bitmap);
    }

}
