package jp.co.garrebex.knavi.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.engine.ApplicationModeEngine;
import jp.co.garrebex.knavi.service.db.BleRecord;
import jp.co.garrebex.knavi.service.db.LocationRecord;
import jp.co.garrebex.knavi.service.db.WifiApRecord;
import jp.co.garrebex.knavi.service.log.Log;
import jp.co.garrebex.knavi.service.task.BaseTask;
import jp.co.garrebex.knavi.service.task.DetectGeolocationTask;
import jp.co.garrebex.knavi.service.task.DownloadCalendarHttpTask;
import jp.co.garrebex.knavi.service.task.DownloadCalendarWebSocketTask;
import jp.co.garrebex.knavi.service.task.JudgeTask;
import jp.co.garrebex.knavi.service.task.PromptQuestionnaireTask;
import jp.co.garrebex.knavi.service.task.UploadLogDataTask;
import jp.co.garrebex.knavi.service.task.WebDesignConverterHttpTask;
import jp.co.garrebex.knavi.service.task.WebDesignConverterWebSocketTask;

/**
 * 収集サービス.<br>
 * <br>
 * タスク（カレンダーダウンロード、判定、ログアップロード、アンケート催促、位置検出、Webデザインコンバータ）を
 * タイマーで動かし、その結果を DataManager に格納し、サービスの状態を ConfigurationManager に記録する.<br>
 * <br>
 * 状態: idle(停止) → waiting(コンテンツダウンロード待ち) → downloading → adjusting(時刻補正待ち)
 * → detecting → active(稼働日かつ判定エリア内: ライフログ記録中) / inactive(それ以外) / over(運用期間外).
 * サービス終了時は finalize → idle.<br>
 * <br>
 * 通信方式: URL が設定されている方を使う. 両方ある場合は、設定キーで実際に接続先が決まる方を使う
 * （カレンダー: url_download_calendar_websocket → WebSocket、
 * 　設問: url_web_design_converter_frequency_http / _vote_http → HTTP）.
 */
public class CollectService extends Service implements
        DetectGeolocationTask.Callbacks,
        DownloadCalendarWebSocketTask.Callbacks,
        DownloadCalendarHttpTask.Callbacks,
        JudgeTask.Callbacks,
        PromptQuestionnaireTask.Callbacks,
        UploadLogDataTask.Callbacks,
        WebDesignConverterHttpTask.Callbacks,
        WebDesignConverterWebSocketTask.Callbacks {

    public static final String TAG = CollectService.class.getSimpleName();

    public static final String ACTION_START_SERVICE = "start_service";
    public static final String ACTION_ACTIVATED = "activated";
    public static final String ACTION_REQUEST_SPOT_INFO = "request_spot_info";
    public static final String ACTION_VOTE_WEB_DESIGN_CONVERTER = "vote_web_design_converter";
    public static final String ACTION_DEMO_SHOW_NOTIFICATION_FOR_QUESTIONNAIRE = "demo_show_notification_for_questionnaire";

    /** BLEスキャン時間（ミリ秒） */
    private static final long BLE_SCAN_WINDOW = 10 * 1000;

    /** アンケート通知ID */
    private static final int NOTIFICATION_ID_QUESTIONNAIRE = 1;

    /** 最後にダウンロードしたカレンダー・設定情報（ダウンロードできない時の判定に使う） */
    private static final String PREF_DOWNLOADED_CALENDAR = "CollectService#downloaded_calendar";

    /** 定期タスク用タイマー */
    private Timer mTimer = null;

    /** 位置検出用タイマー（ペース切り替え時に作り直す） */
    private Timer mGeolocationTimer = null;

    /** Webデザインコンバータ用タイマー（WebSocketタスクはリトライオーバーでタイマーを止める） */
    private Timer mWebDesignConverterTimer = null;

    /*
     * タスクは全てフィールドで保持する（BaseTask#finalize はタイマーを止めるため、GC に回収させない）
     */
    private BaseTask mDownloadCalendarTask = null;
    private JudgeTask mJudgeTask = null;
    private UploadLogDataTask mUploadLogDataTask = null;
    private PromptQuestionnaireTask mPromptQuestionnaireTask = null;
    private DetectGeolocationTask mDetectGeolocationTask = null;
    private WebDesignConverterHttpTask mWebDesignConverterHttpTask = null;
    private WebDesignConverterWebSocketTask mWebDesignConverterWebSocketTask = null;
    private TimerTask mScanWifiApTask = null;
    private TimerTask mScanBleTask = null;

    /**
     * Starts at LOW. updatePace restarts geolocation and scans only when the pace actually
     * changes.
     */
    private int mPace = BaseTask.TASK_ACTION_PACE_LOW;
    /**
     * Both flags are set by JudgeTask callbacks and combined in updateStatus. They start false, so
     * nothing is recorded before the first positive judgement.
     */
    private boolean mInBusinessDay = false;
    private boolean mInDetectArea = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Util.initialize(getApplicationContext());
        WifiUtil.initialize(getApplicationContext());
        ConfigurationManager.initialize(getApplicationContext());
        // Every new process starts the status at idle, whatever was stored before.
        ConfigurationManager.setServiceStatus(ConfigurationManager.STATUS_IDLE);
        Log.i(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service; the action is then null and
        // no branch runs.
        String action = intent != null ? intent.getAction() : null;
        Log.i(TAG, "onStartCommand : action=" + action);

        if (ACTION_START_SERVICE.equals(action)) {
            startCollecting();

        } else if (ACTION_ACTIVATED.equals(action)) {
            activate(intent.getStringExtra("uswr_id"));

        } else if (ACTION_REQUEST_SPOT_INFO.equals(action)) {
            String spotId = intent.getStringExtra("spot_id");
            String requestId = intent.getStringExtra("request_id");
            // The transport is chosen anew on every request, from the URLs configured at that
            // moment.
            if (useWebDesignConverterWebSocket()) {
                getWebDesignConverterWebSocketTask().requestSpotInfo(spotId, requestId);
            } else {
                getWebDesignConverterHttpTask().requestFrequency(spotId, requestId);
            }

        } else if (ACTION_VOTE_WEB_DESIGN_CONVERTER.equals(action)) {
            String spotId = intent.getStringExtra("spot_id");
            String type = intent.getStringExtra("answer_type");
            int answer = intent.getIntExtra("answer_value", 0);
            // The default applies only when the sender gave no answer time, and it uses the
            // corrected clock.
            long answered = intent.getLongExtra("answer_time", DataManager.currentTimeMillis());
            if (useWebDesignConverterWebSocket()) {
                getWebDesignConverterWebSocketTask().vote(spotId, type, answer, answered);
            } else {
                getWebDesignConverterHttpTask().requestVote(spotId, type, answer, answered);
            }

        } else if (ACTION_DEMO_SHOW_NOTIFICATION_FOR_QUESTIONNAIRE.equals(action)) {
            showNotificationForQuestionnaire();
        }

        // With START_NOT_STICKY, a killed service is not restarted; collection resumes only when
        // ACTION_START_SERVICE is sent again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // FINALIZE marks teardown while stopCollecting runs; IDLE is set only after everything has
        // stopped.
        ConfigurationManager.setServiceStatus(ConfigurationManager.STATUS_FINALIZE);
        stopCollecting();
        ConfigurationManager.setServiceStatus(ConfigurationManager.STATUS_IDLE);
        super.onDestroy();
    }

    //--------------------------------------------------------------------------//
    // 開始・終了
    //--------------------------------------------------------------------------//

    private synchronized void startCollecting() {
        // mTimer doubles as the "started" flag, and stopCollecting clears it.
        if (mTimer != null) {
            Log.d(TAG, "startCollecting : already started");
            // アプリ起動時に読み込まれたプリセットではなく、前回ダウンロードしたカレンダー・設定情報で判定を続ける
            judgeDownloaded();
            return;
        }
        Log.i(TAG, "startCollecting : start");
        ConfigurationManager.setServiceStatus(ConfigurationManager.STATUS_WAITING);
        // Download, upload, questionnaire, judge and scan tasks all share this timer, so one
        // cancel in stopCollecting stops them together.
        mTimer = new Timer();

        // カレンダー・設定情報のダウンロード
        if (useDownloadCalendarWebSocket()) {
            mDownloadCalendarTask = new DownloadCalendarWebSocketTask();
        } else {
            mDownloadCalendarTask = new DownloadCalendarHttpTask();
        }
        mDownloadCalendarTask.initialize(this, mTimer, this, BaseTask.TASK_ACTION_PACE_NORMAL);
        // 判定（運用期間、稼働日、エリア、乗車、時刻補正）はカレンダー取得後に開始する（onDownloadCompleted）
        // ライフログのアップロード
        mUploadLogDataTask = new UploadLogDataTask();
        mUploadLogDataTask.initialize(this, mTimer, this, BaseTask.TASK_ACTION_PACE_NORMAL);
        // アンケート催促
        mPromptQuestionnaireTask = new PromptQuestionnaireTask();
        mPromptQuestionnaireTask.initialize(this, mTimer, this, BaseTask.TASK_ACTION_PACE_NORMAL);

        // 位置情報、Wi-Fi AP、BLE、歩数、バッテリー
        startDetectGeolocation();
        startScans();
        // These registrations are undone in stopCollecting. The mTimer check on both sides keeps
        // register and unregister paired.
        registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state right
        // after registering.
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // The step counter is optional hardware; without it, no step records are made.
        if (stepCounter != null) {
            sensorManager.registerListener(mStepCounterListener, stepCounter, SensorManager.SENSOR_DELAY_NORMAL);
        }
        Log.i(TAG, "startCollecting : end");
    }

    private synchronized void stopCollecting() {
        if (mTimer == null) {
            return;
        }
        // This also drops a pending BLE stop task, which is why stopBleScan is called directly
        // below.
        mTimer.cancel();
        mTimer = null;
        if (mDetectGeolocationTask != null) {
            // The geolocation task runs on its own timer, which its finalize stops.
            mDetectGeolocationTask.finalize();
            mDetectGeolocationTask = null;
        }
        if (mWebDesignConverterTimer != null) {
            mWebDesignConverterTimer.cancel();
            mWebDesignConverterTimer = null;
        }
        stopBleScan();
        unregisterReceiver(mWifiScanReceiver);
        unregisterReceiver(mBatteryReceiver);
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(mStepCounterListener);
        // Closes the current life-log DB so its records are left for upload.
        DataManager.cleanUpDb();
    }

    /*
     * アクティベート（ユーザ登録完了）
     */
    private void activate(String userId) {
        Log.i(TAG, "activate : user_id=" + userId);
        ConfigurationManager.setUserId(userId);
        String now = Util.getDateTimeStringLong(DataManager.currentTimeMillis());
        // Registration date and time are set only on the first activation. Every activation, later
        // ones included, is appended as an activated date-time.
        if ("".equals(ConfigurationManager.getRegistrationDate())) {
            ConfigurationManager.setRegistrationDate(Util.getDateStringLong());
            ConfigurationManager.setRegistrationDateTime(now);
        }
        DataManager.addActivatedDateTime(now);
    }

    //--------------------------------------------------------------------------//
    // 通信方式
    //--------------------------------------------------------------------------//

    private static boolean useDownloadCalendarWebSocket() {
        // WebSocket is used when its URL is set, and also when neither URL is set. HTTP is used
        // only when just the HTTP URL is set.
        return !isEmpty(ConfigurationManager.getUrlDownloadCalendarWebsocket())
                || isEmpty(ConfigurationManager.getUrlDownloadCalendarHttp());
    }

    private static boolean useWebDesignConverterWebSocket() {
        // The opposite default: WebSocket only when just the WebSocket URL is set. HTTP is used
        // when the HTTP URL is set or when neither is.
        return isEmpty(ConfigurationManager.getUrlWebDesignConverterFrequencyHttp())
                && !isEmpty(ConfigurationManager.getUrlWebDesignConverterFrequencyWebSocket());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private synchronized WebDesignConverterHttpTask getWebDesignConverterHttpTask() {
        // Created on first use, which can be an intent that arrives before collecting has started.
        // Both transports share one timer.
        if (mWebDesignConverterHttpTask == null) {
            mWebDesignConverterHttpTask = new WebDesignConverterHttpTask();
            mWebDesignConverterHttpTask.initialize(this, getWebDesignConverterTimer(), this,
                    BaseTask.TASK_ACTION_PACE_NORMAL);
        }
        return mWebDesignConverterHttpTask;
    }

    private synchronized WebDesignConverterWebSocketTask getWebDesignConverterWebSocketTask() {
        if (mWebDesignConverterWebSocketTask == null) {
            mWebDesignConverterWebSocketTask = new WebDesignConverterWebSocketTask();
            mWebDesignConverterWebSocketTask.initialize(this, getWebDesignConverterTimer(), this,
                    BaseTask.TASK_ACTION_PACE_NORMAL);
        }
        return mWebDesignConverterWebSocketTask;
    }

    private Timer getWebDesignConverterTimer() {
        if (mWebDesignConverterTimer == null) {
            mWebDesignConverterTimer = new Timer();
        }
        return mWebDesignConverterTimer;
    }

    //--------------------------------------------------------------------------//
    // 状態とペース
    //--------------------------------------------------------------------------//

    /*
     * 判定結果からサービスの状態を決める（時刻補正が済むまでは決めない）
     */
    private synchronized void updateStatus() {
        int status = ConfigurationManager.getServiceStatus();
        // Status codes are compared by order. Nothing is decided before the clock adjustment is
        // done (DETECTING or later), nor after collecting has stopped.
        if (mTimer == null || status < ConfigurationManager.STATUS_DETECTING) {
            return;
        }
        int next;
        // Being out of the service period overrides business day and area.
        if (!DataManager.isInService()) {
            next = ConfigurationManager.STATUS_OVER;
        } else if (mInBusinessDay && mInDetectArea) {
            next = ConfigurationManager.STATUS_ACTIVE;
        } else {
            next = ConfigurationManager.STATUS_INACTIVE;
        }
        // Only real transitions go on, so repeated callbacks do not reopen the DB.
        if (next == status) {
            return;
        }
        // Entering ACTIVE starts a new DB and leaving ACTIVE closes it. A move between INACTIVE
        // and OVER touches no DB.
        if (next == ConfigurationManager.STATUS_ACTIVE) {
            // 新しいライフログDBに記録を開始
            DataManager.refleshDb();
        } else if (status == ConfigurationManager.STATUS_ACTIVE) {
            // 記録中のDBを閉じて送信待ちへ
            DataManager.cleanUpDb();
        }
        ConfigurationManager.setServiceStatus(next);
        if (next == ConfigurationManager.STATUS_OVER) {
            // 運用期間外のページを今の画面の上にすぐ表示する
            ApplicationModeEngine.getInstance().showServiceOver();
        }
    }

    /**
     * Collectors check this on every event. Data outside ACTIVE still feeds detection but is not
     * recorded.
     */
    private static boolean isActive() {
        return ConfigurationManager.getServiceStatus() == ConfigurationManager.STATUS_ACTIVE;
    }

    private synchronized void updatePace(int pace) {
        if (mTimer == null || pace == mPace) {
            return;
        }
        mPace = pace;
        startDetectGeolocation();
        startScans();
    }

    private void startDetectGeolocation() {
        if (mDetectGeolocationTask != null) {
            mDetectGeolocationTask.finalize();
        }
        // A new Timer is needed each time because finalize stops the old task's timer, and a
        // cancelled java.util.Timer cannot schedule again.
        mGeolocationTimer = new Timer();
        mDetectGeolocationTask = new DetectGeolocationTask();
        mDetectGeolocationTask.initialize(this, mGeolocationTimer, this, mPace);
    }

    private void startScans() {
        // Cancelling a TimerTask removes only that task; the shared mTimer keeps running and takes
        // the replacements at the new interval. Requires mTimer to be non-null.
        if (mScanWifiApTask != null) {
            mScanWifiApTask.cancel();
        }
        if (mScanBleTask != null) {
            mScanBleTask.cancel();
        }
        boolean high = mPace == BaseTask.TASK_ACTION_PACE_HIGH;
        mScanWifiApTask = new TimerTask() {
            @Override
            public void run() {
                if (Util.isWifiEnabled(CollectService.this)) {
                    WifiUtil.startScan();
                }
            }
        };
        mTimer.scheduleAtFixedRate(mScanWifiApTask, ConfigurationManager.getDefaultDelay(), high
                ? ConfigurationManager.getIntervalScanWifiApPaceHigh()
                : ConfigurationManager.getIntervalScanWifiApPaceLow());
        mScanBleTask = new TimerTask() {
            @Override
            public void run() {
                startBleScan();
            }
        };
        mTimer.scheduleAtFixedRate(mScanBleTask, ConfigurationManager.getDefaultDelay(), high
                ? ConfigurationManager.getIntervalScanBlePaceHigh()
                : ConfigurationManager.getIntervalScanBlePaceLow());
    }

    //--------------------------------------------------------------------------//
    // 収集
    //--------------------------------------------------------------------------//

    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    @SuppressWarnings("deprecation")
    private void startBleScan() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        // Each scan lasts BLE_SCAN_WINDOW (10 s) and is ended by a one-shot task on the shared
        // timer.
        adapter.startLeScan(mLeScanCallback);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopBleScan();
            }
        }, BLE_SCAN_WINDOW);
    }

    @SuppressWarnings("deprecation")
    private void stopBleScan() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter != null && adapter.isEnabled()) {
            adapter.stopLeScan(mLeScanCallback);
        }
    }

    /*
     * iBeacon アドバタイズ（Apple 0x004C, type 0x02, length 0x15）を BLE レコードにする
     */
    @SuppressWarnings("deprecation")
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // A match needs 25 bytes from i: the 4 bytes tested below, a 16-byte UUID, a 2-byte
            // major, a 2-byte minor and 1 more byte. The bound keeps every index in range.
            for (int i = 0; i + 25 <= scanRecord.length; i++) {
                if ((scanRecord[i] & 0xff) == 0x4c && scanRecord[i + 1] == 0x00
                        && scanRecord[i + 2] == 0x02 && scanRecord[i + 3] == 0x15) {
                    StringBuilder uuid = new StringBuilder();
                    for (int j = 0; j < 16; j++) {
                        uuid.append(String.format(Locale.US, "%02x", scanRecord[i + 4 + j] & 0xff));
                        // Dashes after bytes 3, 5, 7 and 9 give the 8-4-4-4-12 UUID form.
                        if (j == 3 || j == 5 || j == 7 || j == 9) {
                            uuid.append('-');
                        }
                    }
                    // Big-endian: bytes 0x01 0x02 give major 258.
                    int major = ((scanRecord[i + 20] & 0xff) << 8) | (scanRecord[i + 21] & 0xff);
                    int minor = ((scanRecord[i + 22] & 0xff) << 8) | (scanRecord[i + 23] & 0xff);
                    // The byte after the minor is passed as a signed byte, unconverted.
                    BleRecord record = new BleRecord(uuid.toString(), String.valueOf(major),
                            String.valueOf(minor), rssi, scanRecord[i + 24], DataManager.currentTimeMillis());
                    // Only beacons accepted by selectBleRecord count. Their detection time is
                    // updated even when not ACTIVE, but the record is stored only while ACTIVE.
                    if (DataManager.selectBleRecord(record)) {
                        DataManager.updateLastDetectBleTime();
                        if (isActive()) {
                            DataManager.addRecord(record);
                        }
                    }
                    // Only the first matching frame in a scan record is used.
                    return;
                }
            }
        }
    };

    private BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<ScanResult> results = WifiUtil.getScanResults();
            if (results == null) {
                return;
            }
            for (ScanResult result : results) {
                if (DataManager.selectWifiAp(result)) {
                    DataManager.updateLastDetectWifiApTime();
                    if (isActive()) {
                        DataManager.addRecord(new WifiApRecord(result));
                    }
                }
            }
        }
    };

    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isActive()) {
                DataManager.addRecord(DataManager.decodeBatteryInfo(intent));
            }
        }
    };

    private SensorEventListener mStepCounterListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (isActive()) {
                DataManager.addRecord(event);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /*
     * アンケート回答のお願いを通知する
     */
    private void showNotificationForQuestionnaire() {
        // The notification uses a fixed id, so a new one replaces any earlier one still shown.
        String url = ConfigurationManager.getUrlQuestionnaire() + "?user_id=" + ConfigurationManager.getUserId();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)), PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID_QUESTIONNAIRE, new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.questionnaire_notification_message))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setWhen(System.currentTimeMillis())
                .build());
    }

    //--------------------------------------------------------------------------//
    // コールバック
    //--------------------------------------------------------------------------//

    // DetectGeolocationTask
    @Override
    public void onLocationChanged(Location nowLocation) {
        LocationRecord record = new LocationRecord(nowLocation);
        DataManager.updateGeolocation(record);
        if (isActive()) {
            DataManager.addRecord(record);
        }
    }

    // DownloadCalendar(WebSocket|Http)Task
    @Override
    public void onDownloadCompleted(String data) {
        Log.i(TAG, "onDownloadCompleted");
        // A null download is ignored: the stored calendar is kept and no judgement runs.
        if (data == null) {
            return;
        }
        // Saved before judging so judgeDownloaded can reuse it after a later download failure or a
        // repeated start.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PREF_DOWNLOADED_CALENDAR, data).apply();
        judge(data);
    }

    /*
     * カレンダー・設定情報を反映し、判定と時刻補正を始める
     */
    private synchronized void judge(String data) {
        // The status is read once, before it changes, so the WAITING test below still sees the
        // state at entry.
        int status = ConfigurationManager.getServiceStatus();
        if (status == ConfigurationManager.STATUS_WAITING) {
            ConfigurationManager.setServiceStatus(ConfigurationManager.STATUS_DOWNLOADING);
        }
        // The configuration is decoded before the calendar.
        DataManager.decodeConfiguration(data);
        DataManager.decodeCalendar(data);
        // Only the first calendar, downloaded or stored, creates the JudgeTask. Later ones just
        // refresh the data and the status.
        if (status == ConfigurationManager.STATUS_WAITING) {
            // 取得したカレンダーで判定と時刻補正を始める
            ConfigurationManager.setServiceStatus(ConfigurationManager.STATUS_ADJUSTING);
            mJudgeTask = new JudgeTask();
            mJudgeTask.initialize(this, mTimer, this, BaseTask.TASK_ACTION_PACE_NORMAL);
        }
        updateStatus();
    }

    @Override
    public void onDownloadFailed() {
        Log.e(TAG, "onDownloadFailed");
        // 前回ダウンロードしたカレンダーで判定する（運用期間外はサーバに繋がらなくても判定される）
        judgeDownloaded();
    }

    /*
     * 前回ダウンロードしたカレンダー・設定情報があれば、それで判定する
     */
    private void judgeDownloaded() {
        // With nothing stored, the status stays waiting until a download succeeds.
        String data = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_DOWNLOADED_CALENDAR, null);
        if (data != null) {
            judge(data);
        }
    }

    @Override
    public void onSendDeviceInfoComplete() {
        Log.i(TAG, "onSendDeviceInfoComplete");
    }

    // JudgeTask
    @Override
    public void onOutOfService() {
        Log.i(TAG, "onOutOfService");
        updateStatus();
    }

    @Override
    public void onOpenBusinessDayGroup() {
        Log.i(TAG, "onOpenBusinessDayGroup : " + ConfigurationManager.getBusinessDayGroupTag());
    }

    @Override
    public void onCloseBusinessDayGroup() {
        Log.i(TAG, "onCloseBusinessDayGroup");
    }

    @Override
    public void onOpenBusinessDay() {
        mInBusinessDay = true;
        updateStatus();
    }

    @Override
    public void onCloseBusinessDay() {
        mInBusinessDay = false;
        updateStatus();
    }

    @Override
    public void onInDetectArea() {
        mInDetectArea = true;
        updateStatus();
    }

    @Override
    public void onOutDetectArea() {
        mInDetectArea = false;
        updateStatus();
    }

    @Override
    public void onWalking() {
        updatePace(BaseTask.TASK_ACTION_PACE_LOW);
    }

    @Override
    public void onRiding() {
        updatePace(BaseTask.TASK_ACTION_PACE_HIGH);
    }

    @Override
    public void onAdjustTimeComplete(long ntpTime) {
        DataManager.updateTimeDifference(ntpTime);
        onAdjusted();
    }

    @Override
    public void onAdjustTimeFailed() {
        Log.e(TAG, "onAdjustTimeFailed : device time is used");
        // A failed adjustment still moves on with the device clock, so detection is not held up.
        onAdjusted();
    }

    private void onAdjusted() {
        // Only the first adjustment moves ADJUSTING to DETECTING; later ones leave the status
        // unchanged.
        if (ConfigurationManager.getServiceStatus() == ConfigurationManager.STATUS_ADJUSTING) {
            ConfigurationManager.setServiceStatus(ConfigurationManager.STATUS_DETECTING);
        }
        updateStatus();
    }

    // PromptQuestionnaireTask
    @Override
    public void onQuestionnarieExists(boolean answerStatus) {
        Log.i(TAG, "onQuestionnarieExists : " + answerStatus);
        // Notify only while the questionnaire is unanswered.
        if (!answerStatus) {
            showNotificationForQuestionnaire();
        }
    }

    // UploadLogDataTask
    @Override
    public void onUploadComplete() {
        Log.i(TAG, "onUploadComplete");
    }

    // WebDesignConverter(Http|WebSocket)Task
    @Override
    public void onSpotInfoReceived(boolean result, String spotInfo) {
        Log.i(TAG, "onSpotInfoReceived : " + result);
        if (result) {
            // A failed result is dropped, and the spot info already stored is kept.
            DataManager.updateSpotInfoRecord(spotInfo);
        }
    }

    @Override
    public void onVoteCompleted() {
        Log.i(TAG, "onVoteCompleted");
    }
}
