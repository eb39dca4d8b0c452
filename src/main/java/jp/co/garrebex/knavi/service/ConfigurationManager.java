package jp.co.garrebex.knavi.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.CameraPosition;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.service.log.Log;

/**
 * コンフィグレーションマネージャー.<br>
 * <br>
 * アプリの設定などを扱うクラス.
 * 
 */
public class ConfigurationManager {
    /** クラス名（ログ出力用） */
    public static final String TAG = ConfigurationManager.class.getSimpleName();

    /** プリファレンス読み出し用のコンテキスト */
    protected static Context sContext = null;

    /** 最後にカメラポジションを記録しておく */
    protected static CameraPosition sCameraPosition = null;

    /** アンケート催促表示時刻 */
    protected static String sPromptQuestionnaireTime = "17:00";

    /** コンフィグレーションバージョン */
    protected static String sCurrentConfigurationVersion = "";

    /** カレンダーバージョン */
    protected static String sCurrentCalendarVersion = "";

    /** WiFi APスキャン結果の有効期限（ミリ秒） */
    protected static long sExpirationTimeWifiAp = 10 * 60 * 1000;

    /** BLEビーコンスキャン結果の有効期限（ミリ秒） */
    protected static long sExpirationTimeBle = 10 * 60 * 1000;

    /** ジオロケーション情報の有効期限（ミリ秒） */
    protected static long sExpirationTimeGeolocation = 10 * 60 * 1000;

    /**
     * コンテキスト未設定時のgetIntエラー返却値.
     */
    private static final int GET_INT_CONFIG_FILE_ERROR = -1;

    /** ステータス 働いていない */
    public static final int STATUS_IDLE = 0;

    /** ステータス コンテンツダウンロード待ち */
    public static final int STATUS_WAITING = 1;

    /** ステータス コンテンツダウンロード中 */
    public static final int STATUS_DOWNLOADING = 2;

    /** ステータス 調整中 */
    public static final int STATUS_ADJUSTING = 3;

    /** ステータス エリア内判定中 */
    public static final int STATUS_DETECTING = 4;

    /** ステータス エリア内起動中 */
    public static final int STATUS_ACTIVE = 5;

    /** ステータス エリア範囲外停止中 */
    public static final int STATUS_INACTIVE = 6;

    /** ステータス 終了処理中 */
    public static final int STATUS_FINALIZE = 7;

    /** ステータス 停止中 */
    public static final int STATUS_OVER = 8;

    /** サービスの状態文字列一覧 */
    public static final String[] sStatusString = { "idle", "waiting", "downloading",
        "adjusting", "detecting", "active", "inactive", "finalize", "over" };

    /** コンフィグレーションデータ : Webソケット(コンテンツダウンロード) */
    protected static String sUrlDownloadCalendarWebsocket = "wss://service.example/api/ws/";

    /** コンフィグレーションデータ : Webソケット(ログアップロード) */
    protected static String sUrlUploadLogDataWebSocket = "wss://service.example/api/ws/";

    /** コンフィグレーションデータ : Webソケット(設問 参加者) */
    protected static String sUrlWebDesignConverterFrequencyWebSocket = "wss://service.example/api/ws/";

    /** コンフィグレーションデータ : Webソケット(設問 投票) */
    protected static String sUrlWebDesignConverterVoteWebSocket = "wss://service.example/api/ws/";

    /** コンフィグレーションデータ : HTTP(コンテンツダウンロード) */
    protected static String sUrlDownloadCalendarHttp = "https://service.example/api/web/schedule";

    /** コンフィグレーションデータ : HTTP(設問 参加者) */
    protected static String sUrlWebDesignConverterFrequencyHttp = "https://service.example/api/web/answer_num";

    /** コンフィグレーションデータ : HTTP(設問 投票) */
    protected static String sUrlWebDesignConverterVoteHttp = "https://service.example/api/web/submit_answer";

    /** コンフィグレーションデータ : HTTP(アンケート) */
    protected static String sUrlQuestionnaireHttp = "https://service.example/api/web/questionnaire";

    /** コンフィグレーションデータ :  HTTP(アンケート回答有無) */
    protected static String sUrlQuestionnaireExistsStatusHttp = "https://service.example/api/web/answer_status";

    /** 常に判定エリア内にいるものとして扱うかどうか */
    protected static boolean sAlwaysStayInDetectArea = false;

    /** コンテンツダウンロードの間隔 */
    protected static long sIntervalDownloadCalendar = 2 * 60 * 60 * 1000;

    /** ログアップロードの間隔 */
    protected static long sIntervalUploadLogData	= 2 * 60 * 60 * 1000;

    /** WiFi AP HIGH スキャン間隔 */
    protected static long sIntervalScanWifiApPaceHigh = 3 * 60 * 1000;

    /** WiFi AP LOW スキャン間隔 */
    protected static long sIntervalScanWifiApPaceLow = 10 * 60 * 1000;

    /** BLEビーコン HIGH スキャン間隔 */
    protected static long sIntervalScanBlePaceHigh = 3 * 60 * 1000;

    /** BLEビーコン LOW スキャン間隔 */
    protected static long sIntervalScanBlePaceLow = 10 * 60 * 1000;

    /** BLEのスキャン結果検証モード */
    protected static boolean sScanBleStrictMode = false;

    /** ジオロケーション HIGH 待機間隔 */
    protected static long sIntervalDetectGeolocationPaceHigh = 10 * 1000;

    /** ジオロケーション HIGH プライオリティ */
    protected static String sPriorityDetectGeolocationPaceHigh = "balanced";

    /** ジオロケーション LOW 待機間隔 */
    protected static long sIntervalDetectGeolocationPaceLow = 60 * 1000;

    /** ジオロケーション LOW プライオリティ */
    protected static String sPriorityDetectGeolocationPaceLow = "balanced";

    /** 判定処理の実行間隔 */
    protected static long sIntervalJudge = 3 * 60 * 1000;

    /** 時刻補正処理の実行間隔 */
    protected static long sIntervalAdjustTime = 2 * 60 * 60 * 1000;

    /** 時刻補正処理の接続先NTPサーバー */
    protected static String sHostNameNtpServer = "ntp.example";

    /** デバッグモード:判定エリアにいる人扱いにする */
    protected static boolean sDebugInDetectArea = true;

    /** 自由フォトマッピング可能枚数上限 */
    protected static int sLimitNumberFreePhotoMapping = 100;

    /**
     * コンフィグレーションマネージャーの初期化
     * @param context コンテキスト
     */
    public static void initialize(Context context) {
        // Only the first call takes effect, and later contexts are ignored. The application
        // context is kept so that the static field does not hold on to an Activity passed in by a
        // caller.
        if (sContext == null) {
            sContext = context.getApplicationContext();
        }
    }

    /**
     * 文字列のプリファレンスを取得する.
     * @param keyId キー
     * @param defaultId デフォルトキー
     * @return 文字列
     */
    private static String getString(int keyId, int defaultId) {
        String prefKey = sContext.getString(keyId);
        // The default text is read from a string resource. The preference key is the resource's
        // text, not the numeric id.
        String defaultValue = sContext.getString(defaultId);
        return PreferenceManager.getDefaultSharedPreferences(sContext)
                .getString(prefKey, defaultValue);
    }

    /**
     * 文字列のプリファレンスを設定する.
     * @param keyId キー
     * @param value 値
     */
    private static void setString(int keyId, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(sContext).edit();
        editor.putString(sContext.getString(keyId), value);
        // commit writes to disk synchronously on the calling thread, and its boolean result is
        // ignored here.
        editor.commit();
    }

    /**
     * boolean型のプリファレンスを取得する.
     * @param keyId キー
     * @param defaultId デフォルトキー
     * @return 真偽値
     */
    protected static boolean getBoolean(int keyId, int defaultId) {
        String prefKey = sContext.getString(keyId);
        // The default comes from a bool resource, so defaultId must be an R.bool id, not an
        // R.string id.
        boolean defaultValue = sContext.getResources().getBoolean(defaultId);
        return PreferenceManager.getDefaultSharedPreferences(sContext)
                .getBoolean(prefKey, defaultValue);
    }

    /**
     * boolean型のプリファレンスを設定する.
     * @param keyId キー
     * @param value 値
     */
    private static void setBoolean(int keyId, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(sContext).edit();
        editor.putBoolean(sContext.getString(keyId), value);
        editor.commit();
    }

    /**
     * Int型のプリファレンスを取得する.
     * @param keyId キー
     * @param defaultId デフォルトキー
     * @return 整数値
     */
    private static int getInt(int keyId, int defaultId) {
        // コンテキストが未設定の場合は-1を返す
        int prefInt;
        // Only this accessor checks for a missing context. When initialize has not run, it returns
        // GET_INT_CONFIG_FILE_ERROR (-1) instead of touching preferences. The other accessors use
        // sContext directly and so require initialize first.
        if (sContext == null) {
            System.err.print("getInt : context = null");
            prefInt = GET_INT_CONFIG_FILE_ERROR;
        } else {
            String prefKey = sContext.getString(keyId);
            String defaultValue = sContext.getString(defaultId);
            String valueString = PreferenceManager
                    .getDefaultSharedPreferences(sContext)
                    .getString(prefKey, defaultValue);
            // Integer.parseInt throws NumberFormatException if the stored text or the resource
            // default is not a plain decimal integer, for example an empty string. A value of -1
            // read from storage cannot be told apart from the missing-context result.
            prefInt = Integer.parseInt(valueString);
        }
        return prefInt;
    }

    /**
     * Int型のプリファレンスを設定する.
     * @param keyId キー
     * @param value 値
     */
    private static void setInt(int keyId, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(sContext).edit();
        // The number is stored as text because getInt reads this key with getString. Writing it
        // with putInt would make that read throw ClassCastException. For example, 5 is saved as
        // "5".
        editor.putString(sContext.getString(keyId), String.valueOf(value));
        editor.commit();
    }

    /**
     * Long型のプリファレンスを取得する.
     * @param keyId キー
     * @param defaultId デフォルトキー
     * @return 整数値
     */
    private static long getLong(int keyId, int defaultId) {
        String prefKey = sContext.getString(keyId);
        String defaultValue = sContext.getString(defaultId);
        String stringValue = PreferenceManager
                .getDefaultSharedPreferences(sContext)
                .getString(prefKey, defaultValue);
        // Long.parseLong throws NumberFormatException on non-numeric stored text. Like setLong,
        // this stores numbers as strings.
        return Long.parseLong(stringValue);
    }

    /**
     * Long型のプリファレンスを設定する.
     * @param keyId キー
     * @param value 値
     */
    private static void setLong(int keyId, long value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(sContext).edit();
        // The long is stored as text to match getLong, which reads it with getString.
        editor.putString(sContext.getString(keyId), String.valueOf(value));
        editor.commit();
    }

    /**
     * サービスの状態を取得する.
     * @return サービスの状態
     */
    public static int getServiceStatus() {
        int status = getInt(R.string.PREF_KEY_SERVICE_STATUS,
                R.string.PREF_DEFAULT_SERVICE_STATUS);
        // The -1 from a missing context is returned unchanged and is not logged, because it cannot
        // index sStatusString.
        if (status == GET_INT_CONFIG_FILE_ERROR) {
            status = GET_INT_CONFIG_FILE_ERROR;
        } else {
            // The stored status is used as an index into sStatusString, so it must lie in 0..8
            // (STATUS_IDLE..STATUS_OVER). Any other stored value throws
            // ArrayIndexOutOfBoundsException here.
            Log.i(TAG, "@@@ status : " + sStatusString[status] + " (" + status + ")");
        }
        return status;
    }

    /**
     * サービスの状態を設定する.
     * @param status サービスの状態
     */
    public static void setServiceStatus(int status) {
        // The previous value is read only so the transition can be logged. Both it and the new
        // status index sStatusString and must be in 0..8.
        int lastStatus = getInt(R.string.PREF_KEY_SERVICE_STATUS,
                R.string.PREF_DEFAULT_SERVICE_STATUS);
        Log.i(TAG, "@@@ status : " + sStatusString[lastStatus] + " (" + lastStatus + ") => " +
                sStatusString[status] + " (" + status + ")");

        // The new status is persisted through setInt as text, so it survives a process restart,
        // unlike the static fields.
        setInt(R.string.PREF_KEY_SERVICE_STATUS, status);
    }

    /**
     * サービスの状態を文字列で取得する.
     * @return サービスの状態（文字列）
     */
    public static String getServiceStatusString() {
        return getServiceStatusString(getServiceStatus());
    }

    /**
     * サービスの状態を文字列で取得する.
     * @param status
     * @return サービスの状態（文字列）
     */
    public static String getServiceStatusString(int status) {
        // status must be in 0..8. The -1 that getServiceStatus returns when there is no context
        // would throw here.
        return sStatusString[status];
    }

    /**
     * ユーザIDを取得する.
     * @return ユーザID
     */
    public static String getUserId() {
        return getString(R.string.PREF_KEY_USER_ID, R.string.PREF_DEFAULT_USER_ID);
    }

    /**
     * ユーザIDを設定.
     * @param userId ユーザID
     */
    public static void setUserId(String userId) {
        setString(R.string.PREF_KEY_USER_ID, userId);
    }

    /**
     * ニックネームを取得する.
     * @return ニックネーム
     */
    public static String getNickname() {
        return getString(R.string.PREF_KEY_NICKNAME, R.string.PREF_DEFAULT_NICKNAME);
    }

    /**
     * ニックネームを設定.
     * @param nickname ニックネーム
     */
    public static void setNickname(String nickname) {
        setString(R.string.PREF_KEY_NICKNAME, nickname);
    }

    /**
     * 変更経過日数グループタグを取得する.
     * @return 変更経過日数グループタグ
     */
    public static String getBusinessDayGroupTag() {
        return getString(R.string.PREF_KEY_BUSINESS_DAY_GROUP_TAG, R.string.PREF_DEFAULT_BUSINESS_DAY_GROUP_TAG);
    }

    /**
     * 変更経過日数グループタグを設定する.
     * @param businessDayGroupTag 変更経過日数グループタグ
     */
    public static void setBusinessDayGroupTag(String businessDayGroupTag) {
        setString(R.string.PREF_KEY_BUSINESS_DAY_GROUP_TAG, businessDayGroupTag);
    }

    /**
     * 設問登録有無を取得する.
     * @return 設問登録有無
     */
    public static boolean isQuestionnaireExists() {
        return getBoolean(R.string.PREF_KEY_QUESTIONNAIRE_EXISTS, R.bool.PREF_DEFAULT_QUESTIONNAIRE_EXISTS);
    }

    /**
     * 設問登録有無を設定する.
     * @param exists 設問登録有無
     */
    public static void setQuestionnaireExists(boolean exists) {
        setBoolean(R.string.PREF_KEY_QUESTIONNAIRE_EXISTS, exists);
    }

    /**
     * アンケート催促表示時刻を取得する.
     * @return アンケート催促表示時刻
     */
    public static String getPromptQuestionnaireTime() {
        // This value lives only in a static field and is not persisted. It returns to "17:00"
        // whenever the process restarts.
        return sPromptQuestionnaireTime;
    }

    /**
     * アンケート催促表示時刻を設定する.
     * @param time アンケート催促表示時刻
     */
    public static void setPromptQuestionnaireTime(String time) {
        sPromptQuestionnaireTime = time;
    }

    /**
     * 登録日を取得する.
     * @return 登録日
     */
    public static String getRegistrationDate() {
        return getString(R.string.PREF_KEY_REGISTRATION_DATE, R.string.PREF_DEFAULT_REGISTRATION_DATE);
    }

    /**
     * 登録日を設定する.
     * @param registrationDate 登録日
     */
    public static void setRegistrationDate(String registrationDate) {
        setString(R.string.PREF_KEY_REGISTRATION_DATE, registrationDate);
    }


    /**
     * 登録日時を取得する.
     * @return 登録日時
     */
    public static String getRegistrationDateTime() {
        return getString(R.string.PREF_KEY_REGISTRATION_DATE_TIME, R.string.PREF_DEFAULT_REGISTRATION_DATE_TIME);
    }

    /**
     * 登録日時を設定する.
     * @param registrationDateTime 登録日時
     */
    public static void setRegistrationDateTime(String registrationDateTime) {
        setString(R.string.PREF_KEY_REGISTRATION_DATE_TIME, registrationDateTime);
    }

    /**
     * アクティベート日時を取得する.
     * @return アクティベート日時
     */
    public static String getActivatedDateTimes() {
        return getString(R.string.PREF_KEY_ACTIVATED_DATE_TIMES, R.string.PREF_DEFAULT_ACTIVATED_DATE_TIMES);
    }

    /**
     * アクティベート日時を設定する.
     * @param activatedDateTimes アクティベート日時
     */
    public static void setActivatedDateTimes(String activatedDateTimes) {
        setString(R.string.PREF_KEY_ACTIVATED_DATE_TIMES, activatedDateTimes);
    }

    /**
     *現在のコンフィグレーションバージョン番号を取得する.
     * @return  現在のコンフィグレーションバージョン番号
     */
    public static String getCurrentConfigurationVersion() {
        // Like the other static settings, this is kept in memory only. It starts as an empty
        // string in each new process until it is set.
        return sCurrentConfigurationVersion;
    }

    /**
     * 現在のコンフィグレーションバージョン番号を設定する.
     * @param version コンフィグレーションバージョン番号
     */
    public static void setCurrentConfigurationVersion(String version) {
        sCurrentConfigurationVersion = version;
    }

    /**
     * 現在のカレンダーバージョン番号を取得する.
     * @return  現在のカレンダーバージョン番号
     */
    public static String getCurrentCalendarVersion() {
        return sCurrentCalendarVersion;
    }

    /**
     * 現在のカレンダーバージョン番号を設定する.
     * @param version カレンダーバージョン番号
     */
    public static void setCurrentCalendarVersion(String version) {
        sCurrentCalendarVersion = version;
    }

    /**
     * WiFi APスキャンの有効期限を取得する.
     * @return 有効期限（ミリ秒）
     */
    public static long getExpirationTimeWifiAp() {
        // The default is 10 * 60 * 1000 = 600000 ms, or 10 minutes. The BLE and geolocation
        // expirations use the same default.
        return sExpirationTimeWifiAp;
    }

    /**
     * WiFi APスキャンの有効期限を設定する.
     * @param time 有効期限（ミリ秒）
     */
    public static void setExpirationTimeWifiAp(long time) {
        // Setting this changes only the in-memory value. Nothing is written to preferences.
        sExpirationTimeWifiAp = time;
    }

    /**
     * BLEスキャンの有効期限を取得する.
     * @return 有効期限（ミリ秒）
     */
    public static long getExpirationTimeBle() {
        return sExpirationTimeBle;
    }

    /**
     * BLEスキャンの有効期限を設定する.
     * @param time 有効期限（ミリ秒）
     */
    public static void setExpirationTimeBle(long time) {
        sExpirationTimeBle = time;
    }

    /**
     * ジオロケーションの有効期限を取得する.
     * @return 有効期限（ミリ秒）
     */
    public static long getExpirationTimeGeolocation() {
        return sExpirationTimeGeolocation;
    }

    /**
     * ジオ座標検出の有効期限を設定する.
     * @param time 有効期限（ミリ秒）
     */
    public static void setExpirationTimeGeolocation(long time) {
        sExpirationTimeGeolocation = time;
    }

    /**
     * 最後に使用したカメラ座標を記録する.
     * @param cameraPosition カメラポジション
     */
    public static void setLastCameraPosition(CameraPosition cameraPosition) {
        sCameraPosition = cameraPosition;
    }

    /**
     * 最後に使用したカメラ座標を返す.
     * @return カメラ座標
     */
    public static CameraPosition getLastCameraPosition() {
        // This is null until setLastCameraPosition is called, and again after a process restart,
        // because it is not persisted.
        return sCameraPosition;
    }

    /**
     * 国コードを返す.
     * @return 国コード
     */
    public static String getCountry() {
        // This is fixed and is not derived from device locale or preferences.
        return "us";
    }

    /**
     * 出力するログの閾値を取得する.
     * @return ログの閾値
     */
    public static int getOutputLogLevel() {
        // This is fixed and is not read from preferences, so the setting cannot be changed at run
        // time.
        return 3;
    }

    /**
     * ログの作業フォルダを取得します.
     * @return 作業フォルダ
     */
    public static String getLogWorkPath() {
        // The path lies under the app's internal files directory, so initialize must have run. The
        // same rule applies to the other log, database and image paths.
        return getApplicationPath() + "/log/work";
    }

    /**
     * ログの待機フォルダを取得します.
     * @return 待機フォルダ
     */
    public static String getLogWaitPath() {
        return getApplicationPath() + "/log/wait";
    }

    /**
     * ログの存在フォルダを取得します.
     * @return 存在フォルダ
     */
    public static String getLogExistsPath() {
        return getApplicationPath() + "/log/exists";
    }

    /**
     * コンテンツダウンロード(ソケット)のＵＲＬを取得します.
     * @return コンテンツダウンロード(ソケット)のＵＲＬ
     */
    public static String getUrlDownloadCalendarWebsocket() {
        // The default is compiled in, and the setter changes only the in-memory value for this
        // process. The same holds for every URL accessor below.
        return sUrlDownloadCalendarWebsocket;
    }

    /**
     * コンテンツダウンロード(ソケット)のＵＲＬをセットします.
     * @param url コンテンツダウンロード(ソケット)のＵＲＬ
     */
    public static void setUrlDownloadCalendarWebsocket(String url) {
        sUrlDownloadCalendarWebsocket = url;
    }

    /**
     * ログアップロード(ソケット)のＵＲＬを取得します.
     * @return ログアップロード(ソケット)のＵＲＬ
     */
    public static String getUrlUploadLogDataWebSocket() {
        return sUrlUploadLogDataWebSocket;
    }

    /**
     * ログアップロード(ソケット)のＵＲＬをセットします.
     * @param url ログアップロード(ソケット)のＵＲＬ
     */
    public static void setUrlUploadLogDataWebSocket(String url) {
        sUrlUploadLogDataWebSocket = url;
    }

    /**
     * 設問（参加者）のＵＲＬを取得します.
     * @return 設問（参加者）のＵＲＬ
     */
    public static String getUrlWebDesignConverterFrequencyWebSocket() {
        return sUrlWebDesignConverterFrequencyWebSocket;
    }

    /**
     * 設問（参加者）のＵＲＬをセットします.
     * @param url 設問（参加者）のＵＲＬ
     */
    public static void setUrlWebDesignConverterFrequencyWebSocket(String url) {
        sUrlWebDesignConverterFrequencyWebSocket = url;
    }

    /**
     * 設問（投票）のＵＲＬを取得します.
     * @return 設問（投票）のＵＲＬ
     */
    public static String getUrlWebDesignConverterVoteWebSocket() {
        return sUrlWebDesignConverterVoteWebSocket;
    }

    /**
     * 設問（投票）のＵＲＬをセットします.
     * @param url 設問（投票）のＵＲＬ
     */
    public static void setUrlWebDesignConverterVoteWebSocket(String url) {
        sUrlWebDesignConverterVoteWebSocket = url;
    }

    /**
     * カレンダーダウンロード（鯖側のHTTP）のＵＲＬを取得します.
     * @return カレンダーダウンロード（鯖側のHTTP）のＵＲＬ
     */
    public static String getUrlDownloadCalendarHttp() {
        return sUrlDownloadCalendarHttp;
    }

    /**
     * カレンダーダウンロード（鯖側のHTTP）のＵＲＬをセットします.
     * @param url カレンダーダウンロード（鯖側のHTTP）のＵＲＬ
     */
    public static void setUrlDownloadCalendarHttp(String url) {
        sUrlDownloadCalendarHttp = url;
    }

    /**
     * 設問（バックエンドサーバーのHTTP）のＵＲＬを取得します.
     * @return 設問（バックエンドサーバーのHTTP）のＵＲＬ
     */
    public static String getUrlWebDesignConverterFrequencyHttp() {
        return sUrlWebDesignConverterFrequencyHttp;
    }

    /**
     * 設問（バックエンドサーバーのHTTP）のＵＲＬをセットします.
     * @param url 設問（バックエンドサーバーのHTTP）のＵＲＬ
     */
    public static void setUrlWebDesignConverterFrequencyHttp(String url) {
        sUrlWebDesignConverterFrequencyHttp = url;
    }

    /**
     * 設問（投票）のＵＲＬを取得します.
     * @return 設問（投票）のＵＲＬ
     */
    public static String getUrlWebDesignConverterVoteHttp() {
        return sUrlWebDesignConverterVoteHttp;
    }

    /**
     * 設問（投票）のＵＲＬをセットします.
     * @param url 設問（投票）のＵＲＬ
     */
    public static void setUrlWebDesignConverterVoteHttp(String url) {
        sUrlWebDesignConverterVoteHttp = url;
    }

    /**
     * アンケートのＵＲＬを取得します.
     * @return アンケートのＵＲＬ
     */
    public static String getUrlQuestionnaire() {
        return sUrlQuestionnaireHttp;
    }

    /**
     * アンケートのＵＲＬをセットします.
     * @param url アンケートのＵＲＬ
     */
    public static void setUrlQuestionnaire(String url) {
        sUrlQuestionnaireHttp = url;
    }

    /**
     * アンケート回答有無のＵＲＬを取得します.
     * @return アンケート回答有無のＵＲＬ
     */
    public static String getUrlQuestionnaireExistsStatusHttp() {
        return sUrlQuestionnaireExistsStatusHttp;
    }

    /**
     * アンケート回答有無のＵＲＬをセットします.
     * @param url アンケート回答有無のＵＲＬ
     */
    public static void setUrlQuestionnaireExistsStatusHttp(String url) {
        sUrlQuestionnaireExistsStatusHttp = url;
    }

    /**
     * 常に判定エリア内にいるものとして扱うかを取得します.
     * @return 常に判定エリア内にいるものとして扱うかどうか
     */
    public static boolean isAlwaysStayInDetectArea() {
        return sAlwaysStayInDetectArea;
    }

    /**
     * 常に判定エリア内にいるものとして扱うかをセットします.
     * @param stay 常に判定エリア内にいるものとして扱うかどうか
     */
    public static void setAlwaysStayInDetectArea(boolean stay) {
        sAlwaysStayInDetectArea = stay;
    }

    /**
     * データベースのファイル名を取得します.
     * @return データベースのファイル名
     */
    public static String getDatabaseFileName() {
        // Unlike the static settings, the database file name is persisted in preferences, so it
        // survives restarts.
        return getString(R.string.PREF_KEY_DATABASE_FILE_NAME, R.string.PREF_DEFAULT_DATABASE_FILE_NAME);
    }

    /**
     * データベースのファイル名をセットします.
     * @param databaseFileName データベースのファイル名
     */
    public static void setDatabaseFileName(String databaseFileName) {
        setString(R.string.PREF_KEY_DATABASE_FILE_NAME, databaseFileName);
    }

    /**
     * アプリケーションのフォルダを取得します.
     * @return アプリケーションのフォルダ
     */
    public static String getApplicationPath() {
        // getFilesDir returns the app-private internal storage directory. sContext must be set, or
        // this throws NullPointerException.
        String path = sContext.getFilesDir().getPath();
        return path;
    }

    /**
     * データベースの作業フォルダを取得します.
     * @return データベースの作業フォルダ
     */
    public static String getDbWorkPath() {
        return getApplicationPath() + "/db/work";
    }

    /**
     * データベースの待機フォルダを取得します.
     * @return データベースの待機フォルダ
     */
    public static String getDbWaitPath() {
        return getApplicationPath() + "/db/wait";
    }

    /**
     * データベースの存在フォルダを取得します.
     * @return データベースの存在フォルダ
     */
    public static String getDbExistsPath() {
        return getApplicationPath() + "/db/exists";
    }

    /**
     * カレントデータベースが書き込み済みかを返します.
     * @return カレントデータベースが書き込み済みかどうか
     */
    public static boolean isCurrentDbWritten() {
        // The default comes from a bool resource until setCurrentDbWritten stores a value.
        return getBoolean(R.string.PREF_KEY_CURRENT_DB_WRITTEN, R.bool.PREF_DEFAULT_CURRENT_DB_WRITTEN);
    }

    /**
     * カレントデータベースが書き込み済みかをセットします.
     * @param written カレントデータベースが書き込み済みかどうか
     */
    public static void setCurrentDbWritten(boolean written) {
        setBoolean(R.string.PREF_KEY_CURRENT_DB_WRITTEN, written);
    }

    /**
     * デフォルトの遅延時間を返します.
     * @return デフォルトの遅延時間
     */
    public static int getDefaultDelay() {
        return 1000;
    }

    /**
     * 見どころが取得できない時のリトライ回数を取得します.
     * @return 見どころが取得できない時のリトライ回数
     */
    public static int getSpotInfoRetryCount() {
        // This is a fixed count, independent of getRefleshSpotInfoRetryCount, which has the same
        // value.
        return 3;
    }

    /**
     * コンテンツダウンロードの間隔を取得する.
     * @return コンテンツダウンロードの間隔
     */
    public static long getIntervalDownloadCalendar() {
        // The default is 2 * 60 * 60 * 1000 = 7200000 ms, or 2 hours. Log upload and time
        // adjustment use the same default.
        return sIntervalDownloadCalendar;
    }

    /**
     * コンテンツダウンロードの間隔を設定する.
     * @param interval コンテンツダウンロードの間隔
     */
    public static void setIntervalDownloadCalendar(long interval) {
        sIntervalDownloadCalendar = interval;
    }

    /**
     * ログアップロードの間隔を取得する.
     * @return ログアップロードの間隔
     */
    public static long getIntervalUploadLogData() {
        return sIntervalUploadLogData;
    }

    /**
     * ログアップロードの間隔を設定する.
     * @param interval ログアップロードの間隔
     */
    public static void setIntervalUploadLogData(long interval) {
        sIntervalUploadLogData = interval;
    }

    /**
     * WiFi HIGH スキャン間隔を取得する.
     * @return スキャン間隔（ミリ秒）
     */
    public static long getIntervalScanWifiApPaceHigh() {
        // The default is 3 * 60 * 1000 = 180000 ms, or 3 minutes. The LOW pace defaults to 600000
        // ms, or 10 minutes, and BLE uses the same pair.
        return sIntervalScanWifiApPaceHigh;
    }

    /**
     * WiFi HIGH スキャン間隔を設定する.
     * @param interval スキャン間隔（ミリ秒）
     */
    public static void setIntervalScanWifiApPaceHigh(long interval) {
        sIntervalScanWifiApPaceHigh = interval;
    }

    /**
     * WiFi LOW スキャン間隔を取得する.
     * @return スキャン間隔（ミリ秒）
     */
    public static long getIntervalScanWifiApPaceLow() {
        return sIntervalScanWifiApPaceLow;
    }

    /**
     * WiFi LOW スキャン間隔を設定する.
     * @param interval スキャン間隔（ミリ秒）
     */
    public static void setIntervalScanWifiApPaceLow(long interval) {
        sIntervalScanWifiApPaceLow = interval;
    }

    /**
     * BLEビーコン HIGH スキャン間隔を取得する.
     * @return スキャン間隔（ミリ秒）
     */
    public static long getIntervalScanBlePaceHigh() {
        return sIntervalScanBlePaceHigh;
    }

    /**
     * BLEビーコン HIGH スキャン間隔を設定する.
     * @param interval スキャン間隔（ミリ秒）
     */
    public static void setIntervalScanBlePaceHigh(long interval) {
        sIntervalScanBlePaceHigh = interval;
    }

    /**
     * BLEビーコン LOW スキャン間隔を取得する.
     * @return スキャン間隔（ミリ秒）
     */
    public static long getIntervalScanBlePaceLow() {
        return sIntervalScanBlePaceLow;
    }

    /**
     * BLEビーコン LOW スキャン間隔を設定する.
     * @param interval スキャン間隔（ミリ秒）
     */
    public static void setIntervalScanBlePaceLow(long interval) {
        sIntervalScanBlePaceLow = interval;
    }

    /**
     * ビーコンスキャン結果の検証モード（true:厳密／false:緩め）.
     * @return BLEのスキャン結果検証モード
     */
    public static boolean isScanBleStrictMode() {
        return sScanBleStrictMode;
    }

    /**
     * ビーコンスキャン結果の検証モード（true:厳密／false:緩め）.
     * @param mode BLEのスキャン結果検証モード
     */
    public static void setScanBleStrictMode(boolean mode) {
        sScanBleStrictMode = mode;
    }

    /**
     * ジオ座標取得間隔 HIGH を取得する.
     * @return 取得間隔（ミリ秒）
     */
    public static long getIntervalDetectGeolocationPaceHigh() {
        // The default is 10 * 1000 = 10000 ms, or 10 seconds. The LOW pace defaults to 60000 ms,
        // or 1 minute.
        return sIntervalDetectGeolocationPaceHigh;
    }

    /**
     * ジオ座標取得間隔 HIGH を設定する.
     * @param interval 取得間隔（ミリ秒）
     */
    public static void setIntervalDetectGeolocationPaceHigh(long interval) {
        sIntervalDetectGeolocationPaceHigh = interval;
    }

    /**
     * ジオ座標取得プライオリティ HIGH を取得する.
     * @return プライオリティ
     */
    public static String getPriorityDetectGeolocationPaceHigh() {
        // The default is "balanced" for both paces. The value is returned as given, without
        // checking.
        return sPriorityDetectGeolocationPaceHigh;
    }

    /**
     * ジオ座標取得プライオリティ HIGH を設定する.
     * @param priprity プライオリティ
     */
    public static void setPriorityDetectGeolocationPaceHigh(String priprity) {
        sPriorityDetectGeolocationPaceHigh = priprity;
    }

    /**
     * ジオ座標取得間隔 LOW を取得する.
     * @return 取得間隔（ミリ秒）
     */
    public static long getIntervalDetectGeolocationPaceLow() {
        return sIntervalDetectGeolocationPaceLow;
    }

    /**
     * ジオ座標取得間隔 LOW を設定する.
     * @param interval 取得間隔（ミリ秒）
     */
    public static void setIntervalDetectGeolocationPaceLow(long interval) {
        sIntervalDetectGeolocationPaceLow = interval;
    }

    /**
     * ジオ座標取得プライオリティ LOW を取得する.
     * @return プライオリティ
     */
    public static String getPriorityDetectGeolocationPaceLow() {
        return sPriorityDetectGeolocationPaceLow;
    }

    /**
     * ジオ座標取得プライオリティ LOW を設定する.
     * @param priprity プライオリティ
     */
    public static void setPriorityDetectGeolocationPaceLow(String priprity) {
        sPriorityDetectGeolocationPaceLow = priprity;
    }

    /**
     * 判定処理の実行間隔を取得する.
     * @return 処理実行間隔
     */
    public static long getIntervalJudge() {
        // The default is 3 * 60 * 1000 = 180000 ms, or 3 minutes.
        return sIntervalJudge;
    }

    /**
     * 判定処理の実行間隔を設定する.
     * @param interval 処理実行間隔
     */
    public static void setIntervalJudge(long interval) {
        sIntervalJudge = interval;
    }

    /**
     * 時刻補正処理の実行間隔を取得する.
     * @return 処理実行間隔
     */
    public static long getIntervalAdjustTime() {
        return sIntervalAdjustTime;
    }

    /**
     * 時刻補正処理の実行間隔を設定する.
     * @param interval 処理実行間隔
     */
    public static void setIntervalAdjustTime(long interval) {
        sIntervalAdjustTime = interval;
    }

    /**
     * 時刻補正処理の接続先NTPサーバーを取得する.
     * @return 接続先NTPサーバー
     */
    public static String getHostNameNtpServer() {
        return sHostNameNtpServer;
    }

    /**
     * 時刻補正処理の接続先NTPサーバーを設定する.
     * @param hostName 接続先NTPサーバー
     */
    public static void setHostNameNtpServer(String hostName) {
        sHostNameNtpServer = hostName;
    }

    /**
     * 見どころ情報が取得できない時のリトライ回数を取得します.
     * @return 見どころ情報が取得できない時のリトライ回数
     */
    public static int getRefleshSpotInfoRetryCount() {
        return 3;
    }

    /**
     * 見どころ情報が取得できない時のリトライ待ち時間を取得します.
     * @return 見どころ情報が取得できない時のリトライ待ち時間
     */
    public static int getRefleshSpotInfoRetryInterval() {
        return 1000;
    }

    /**
     * デバッグモード:事例紹介画面のプラン.
     * @return 事例紹介画面のプラン
     */
    public static String getSpotDetailPlan() {
        return getString(R.string.PREF_KEY_DEBUG_SPOT_DETAIL_PLAN,
                R.string.PREF_DEFAULT_DEBUG_SPOT_DETAIL_PLAN);
    }

    /**
     * デバッグモード:事例紹介画面のプラン.
     * @param plan 事例紹介画面のプラン
     */
    public static void setSpotDetailPlan(String plan) {
        setString(R.string.PREF_KEY_DEBUG_SPOT_DETAIL_PLAN, plan);
    }

    /**
     * デバッグモード:判定エリアにいる人扱いにする.
     * @return trueのとき判定エリアにいる人扱いにする
     */
    public static boolean isDebugInDetectArea() {
        // This starts as true in every new process until setDebugInDetectArea(false) is called.
        return sDebugInDetectArea;
    }

    /**
     * デバッグモード:判定エリアにいる人扱いにする.
     * @param debugInDetectArea trueのとき判定エリアにいる人扱いにする
     */
    public static void setDebugInDetectArea(boolean debugInDetectArea) {
        sDebugInDetectArea = debugInDetectArea;
    }

    /**
     * 見どころに対する調査（アイコンマッピング）に回答済みかを返す.
     * @param spotId 見どころ
     * @return 回答済みかどうか
     */
    public static boolean isDigestAnswered(String spotId) {
        boolean answer = false;
        String prefKey = "digest_" + spotId;

        // The key is "digest_" followed by the spot id. A spot never written to reads as false.
        answer = PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(prefKey, false);

        return answer;
    }

    /**
     * 見どころに対する調査（アイコンマッピング）の回答済み設定を行う.
     * @param spotId 見どころ
     * @param answer 回答済みかどうか
     */
    public static void setDigestAnswered(String spotId, boolean answer) {
        String prefKey = "digest_" + spotId;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(sContext).edit();
        editor.putBoolean(prefKey, answer);
        editor.commit();
    }

    /**
     * 見どころに対する調査（比喩表現）に回答済みかを返す.
     * @param spotId 見どころ
     * @return 回答済みかどうか
     */
    public static boolean isMetaphorAnswered(String spotId) {
        boolean answer = false;
        String prefKey = "metaphor_" + spotId;

        // The key is "metaphor_" followed by the spot id. It reads as false until
        // setMetaphorAnswered stores a value.
        answer = PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(prefKey, false);

        return answer;
    }

    /**
     * 見どころに対する調査（比喩表現）の回答済み設定を行う.
     * @param spotId 見どころ
     * @param answer 回答済みかどうか
     */
    public static void setMetaphorAnswered(String spotId, boolean answer) {
        String prefKey = "metaphor_" + spotId;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(sContext).edit();
        editor.putBoolean(prefKey, answer);
        editor.commit();
    }

    /**
     * 見どころに対する調査（アイコンマッピング）の回答結果数を取得する.
     * @param spotId 見どころ
     * @return アイコンマッピングの回答結果数
     */
    public static int[] getDigestAnswerCount(String spotId) {
        int[] digestAnswerCount = { 0, 0, 0 };
        String prefKey = "digest_count_" + spotId;

        String values = PreferenceManager.getDefaultSharedPreferences(sContext).getString(prefKey, "0,0,0");
        // The value is three comma-separated integers. For example, "4,0,12" gives {4, 0, 12}.
        // Fields after the third are ignored. split drops trailing empty fields, so "1,2," yields
        // only two entries and the loop then throws ArrayIndexOutOfBoundsException. A non-numeric
        // field throws NumberFormatException.
        String[] valueList = values.split(",");
        for (int i = 0; i < 3; i++) {
            digestAnswerCount[i] = Integer.parseInt(valueList[i]);
        }

        return digestAnswerCount;
    }

    /**
     * 見どころに対する調査（アイコンマッピング）の回答結果数を設定する.
     * @param spotId 見どころ
     * @param answerCount アイコンマッピングの回答結果数
     */
    public static void setDigestAnswerCount(String spotId, int[] answerCount) {
        String prefKey = "digest_count_" + spotId;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(sContext).edit();
        // Only the first three elements are written, so answerCount must have at least three
        // entries. This is the format that getDigestAnswerCount parses back.
        editor.putString(prefKey, String.format("%d,%d,%d", answerCount[0], answerCount[1], answerCount[2]));
        editor.commit();
    }

    /**
     * 見どころに対する調査（比喩表現）の回答結果数を取得する.
     * @param spotId 見どころ
     * @return 比喩表現の回答結果数
     */
    public static int[] getMetaphorAnswerCount(String spotId) {
        int[] metaphorAnswerCount = { 0, 0, 0 };
        String prefKey = "metaphor_count_" + spotId;

        String values = PreferenceManager.getDefaultSharedPreferences(sContext).getString(prefKey, "0,0,0");
        // This uses the same three-field format and the same failure cases as
        // getDigestAnswerCount. The default "0,0,0" applies only when the key is absent.
        String[] valueList = values.split(",");
        for (int i = 0; i < 3; i++) {
            metaphorAnswerCount[i] = Integer.parseInt(valueList[i]);
        }

        return metaphorAnswerCount;
    }

    /**
     * 見どころに対する調査（比喩表現）の回答結果数を設定する.
     * @param spotId 見どころ
     * @param answerCount 比喩表現の回答結果数
     */
    public static void setMetaphorAnswerCount(String spotId, int[] answerCount) {
        String prefKey = "metaphor_count_" + spotId;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(sContext).edit();
        // answerCount needs at least three elements, and any further elements are not stored.
        editor.putString(prefKey, String.format("%d,%d,%d", answerCount[0], answerCount[1], answerCount[2]));
        editor.commit();
    }

    /**
     * 写真キャッシュのパスを返す.
     * @return 写真キャッシュのパス
     */
    public static String getPhotoCachePath() {
        return getApplicationPath() + "/images";
    }

    /**
     * 見どころの写真を取得する.
     * @param spotId 見どころ
     * @return 写真情報
     */
    public static String getOfficialPhoto(String spotId) {
        String prefKey = "official_photo_" + spotId;

        // An empty string is returned when no photo information has been stored for the spot.
        return PreferenceManager.getDefaultSharedPreferences(sContext).getString(prefKey, "");
    }

    /**
     * 見どころに写真を設定する.
     * @param spotId 見どころ
     * @param info 写真情報
     */
    public static void setOfficialPhoto(String spotId, String info) {
        String prefKey = "official_photo_" + spotId;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(sContext).edit();
        // The value is persisted under "official_photo_" followed by the spot id, replacing any
        // earlier value.
        editor.putString(prefKey, info);
        editor.commit();
    }

    /**
     * 自由フォトマッピング可能枚数上限を取得する.
     * @return 自由フォトマッピング可能枚数上限
     */
    public static int getLimitNumberFreePhotoMapping() {
        // The default is 100, kept in memory only.
        return sLimitNumberFreePhotoMapping;
    }

    /**
     * 自由フォトマッピング可能枚数上限を設定する.
     * @param limit 自由フォトマッピング可能枚数上限
     */
    public static void setLimitNumberFreePhotoMapping(int limit) {
        sLimitNumberFreePhotoMapping = limit;
    }
}
