/*
 * Wraps a WebSocket connection to a chat server and turns each API call into a JSON request
 * stamped with a sequence number, so the reply can be matched back to the caller's callback. Every
 * command method checks the connection, takes the next number from seq, registers the callback in
 * callbacks under that number, builds the JSON and hands it to send. Incoming text messages, and
 * gzip-compressed binary ones, go through invokeCallback: replies are routed by seq, and
 * server-pushed events are routed by tag to the AsyncListener. When the connection closes, every
 * pending callback fails with code 300, the table is emptied and numbering restarts at 0. The
 * wsClient field is guarded by wsClientLock, the callback table by its own monitor, and a listener
 * built in connect is honoured only while its client is still the current one.
 */
package jp.co.obbetec.konnect;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * KONNCT接続クラス
 */
class KONNECTClient {

    public static final String TAG = "KONNECTClient";

    /**
     * Process-wide switches shared by every instance; they are atomic so any thread can flip them
     * while messages are being sent or received.
     */
    private static AtomicBoolean isOutputSndRcvLog = new AtomicBoolean(false);
    private static AtomicBoolean outputSndRcvLogToAndroidLogcat = new AtomicBoolean(false);
    private static AtomicBoolean isSupportGzip = new AtomicBoolean(false);

    /**
     * Passed unchanged to the WebSocketClient constructor as its timeout argument in connect.
     */
    private static final int CONNECT_TIMEOUT = 5000;

    /**
     * SNR RCVログ出力フラグ
     * - Android Log Level Verbose, Tag "KONNECTClient"
     * - default: false
     */
    public static boolean isOutputSndRcvLog() {
        return isOutputSndRcvLog.get();
    }
    /**
     * Read in send and onTextMessage for each message, so a change applies from the next message
     * on.
     */
    public static void setOutputSndRcvLog(boolean enableOutput) {
        isOutputSndRcvLog.set(enableOutput);
    }

    /**
     * android logcat にSNR RCVログ出力フラグ
     * - default: false
     */
    public static boolean isOutputSndRcvLogToAndroidLogcat() {
        return outputSndRcvLogToAndroidLogcat.get();
    }
    public static void setOutputSndRcvLogToAndroidLogcat(boolean outputSndRcvLogToAndroidLogcat) {
        KONNECTClient.outputSndRcvLogToAndroidLogcat.set(outputSndRcvLogToAndroidLogcat);
    }

    /**
     * gzip対応フラグ
     * - メッセージのGZIP圧縮をサポートするかのフラグ
     * - default: false
     */
    public static boolean isSupportGzip() { return isSupportGzip.get(); }
    /**
     * Read only in login: when set, the login request carries acceptEncoding "gzip", and
     * gzip-compressed binary frames are decoded by onBinaryMessage.
     */
    public static void setSupportGzip(boolean supportGzip) { KONNECTClient.isSupportGzip.set(supportGzip); }

    /**
     * Receives onWrite, onRead, onOpen and onClose notifications from this class; it is built in
     * the constructor with the heartBeat flag.
     */
    private NetworkMonitor netmon;

    /**
     * Optional app name, sent with login only when no cookie token is given; null leaves the key
     * out.
     */
    private String app;
    private String wsUri;

    /**
     * Guards wsClient across connect, disconnect, isConnected, checkWsClient, send and onClose.
     */
    private final Object wsClientLock = new Object();
    /**
     * The current connection, or null after onClose. connect replaces it, and checkWsClient
     * compares listeners against it to drop events from older clients.
     */
    private WebSocketClient wsClient;

    /**
     * Next request number. getAndIncrement hands out 0, 1, 2… per connection, and onClose resets
     * it to 0 only once the pending table is empty, so a number never collides with a live entry.
     */
    private AtomicInteger seq = new AtomicInteger();

    /**
     * Pending requests keyed by seq. An entry is added before sending and removed when its reply
     * arrives, when send finds no client, or when onClose fails them all; every access
     * synchronizes on this object.
     */
    private final SparseArray<KcBaseCallback> callbacks = new SparseArray<>();

    /**
     * Receives open and close notices and server-pushed events; it is dereferenced without a null
     * check, so it must be non-null.
     */
    private AsyncListener asyncListener;

    /**
     * コンストラクタ
     * - validateSSLCertificate:
     *     false　→　自己証明書、wildcard証明書などの検証無しで接続可能
     *     true　→　正規の証明書のみで接続可能
     * - heartBeat: ハートビートを実装するかのフラグ
     * - asyncListener: 非同期イベントのリスナー
     * - wsUri: 接続先のWebSocket URI
     */
    public KONNECTClient(String app, String wsUri, AsyncListener asyncListener, boolean heartBeat, boolean validateSSLCertificate) {
        this.app = app;
        if (!validateSSLCertificate) {
            setTrustManagers();
        }
        this.wsUri = wsUri;
        this.asyncListener = asyncListener;
        // The URI and listener are only stored here; nothing touches the network until connect is
        // called.
        netmon = new NetworkMonitor(heartBeat);
    }

    /**
     * サーバに接続する。
     * connect()は内部でdisconnect()を呼ぶので、一回以上呼ばれる心配をしなくてもいい。
     */
    public void connect() {
        Log.d(TAG, "connect");

        // Closing the previous client first matters: once wsClient points at the new client, the
        // old listener's later events fail checkWsClient, so a stale close cannot wipe the new
        // connection's pending requests.
        disconnect();

        synchronized (wsClientLock) {
            // Each connect call builds one listener, and that listener's identity ties its events
            // to the client created alongside it.
            WebSocketClient.Listener wsHandler = new WebSocketClient.Listener() {

                // Per-listener flag, set once this connection opens, so a close that arrives
                // before then counts as a failed connect attempt.
                AtomicBoolean connected = new AtomicBoolean(false);

                @Override
                public void onConnect() {
                    // Events are acted on only while this listener belongs to the current
                    // wsClient; checkWsClient logs and drops all others.
                    if (checkWsClient(this, "onConnect")) {
                        connected.set(true);
                        KONNECTClient.this.onOpen();
                    }
                }

                @Override
                public void onMessage(String payload) {
                    // Text and binary frames from a stale client are dropped the same way.
                    if (checkWsClient(this, "onMessage")) {
                        KONNECTClient.this.onTextMessage(payload);
                    }
                }

                @Override
                public void onMessage(byte[] data) {
                    if (checkWsClient(this, "onMessage")) {
                        KONNECTClient.this.onBinaryMessage(data);
                    }
                }

                @Override
                public void onDisconnect(int code, String reason) {
                    if (checkWsClient(this, "onDisconnect")) {
                        // onClose runs first, so pending callbacks have already failed before any
                        // connect error is tracked.
                        KONNECTClient.this.onClose(code, reason);

                        // A close with no prior onConnect is tracked as "connect_error" with the
                        // close code; for example, code 1006 becomes {"code":1006}.
                        if (!connected.get()) {
                            Map<String, Integer> js = new HashMap<>();
                            js.put("code", code);
                            KONNECTMixpanel.getInstance().track("connect_error", new JSONObject(js));
                        }
                    }
                }
            };
            // The new client is created and started while the lock is held, so no other thread
            // sees wsClient between its assignment and connect.
            wsClient = new WebSocketClient(wsUri, wsHandler, CONNECT_TIMEOUT);
            wsClient.connect();
        }
    }

    /**
     * サーバとの接続を切る。接続していない場合は何もしない。
     */
    public void disconnect() {
        // Does not null wsClient; that happens only in onClose, when the listener's onDisconnect
        // arrives.
        synchronized (wsClientLock) {
            if (wsClient != null) {
                Log.d(TAG, "disconnect");
                wsClient.disconnect();
            }
        }
    }

    public boolean isConnected() {
        synchronized (wsClientLock) {
            // True only when a client exists and reports itself connected; every command checks
            // this first.
            return wsClient != null && wsClient.isConnected();
        }
    }

    /**
     * Identity comparison: returns true only if listener is the one attached to the current
     * wsClient, and a null wsClient after onClose also gives false.
     */
    private boolean checkWsClient(WebSocketClient.Listener listener, String comment) {
        synchronized (wsClientLock) {
            boolean result;
            if (wsClient != null && wsClient.getListener() == listener) {
                result = true;
            } else {
                Log.e(TAG, "wsClient is not correct: " + comment);
                result = false;
            }
            return result;
        }
    }

    // コマンド処理 ------------------------------------------------------------------ {{{

    /**
     * バージョンチェック
     * - tag：version
     */
    public void checkVersion(KcCheckVersionCallback callback) {
        // Every command starts like this: when not connected, the callback gets onNG(300) at once
        // on the caller's thread, and nothing is registered or sent.
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        // The callback is registered before sending, so a reply that arrives immediately already
        // finds it in the table.
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "version");
            obj.put("seq", s);
            obj.put("sdk", "1.1.${81da699}");
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            // On a JSONException nothing is sent and the error is only logged; the registered
            // callback is then failed by the next onClose.
            Log.e(TAG, "version", e);
        }
    }

    /**
     * ログイン
     * - tag：login
     * - tenantId: テナントID (必須)
     * - userId: ユーザID (必須)
     * - password: 空文字列も可 (必須)
     * - cookie：前回の処理中に取得したcookie文字列 (無ければ null を指定)
     *   + 無ければ、以下を送信
     *     * sdk
     *     * platform: Android/os-version
     *     * device: 端末名
     * - clearHistoryRoomIds: データを消したいプライベートルームIDリスト
     * - clearHistoryLastMsgIds: プライベートルームIDごとに、指定のメッセージIDより前のメッセージを削除する。
     * - unsubscribeRoomIds: 購読をキャンセルしたいプライベートルームIDリスト
     * - clearClientUnreadCountRoomIds: 未読数も削除したい、メッセージID以前の未読カウントをクリアするプライベートルームIDリスト
     * - clearClientUnreadCountLastMsgIds: プライベートルームIDごとに、指定のメッセージID以前の未読カウントをクリアする
     */
    public void login(String token, final String userId, String password, String tenantId, KcLoginCallback callback, List<String> clearHistoryRoomIds, List<String> clearHistoryLastMsgIds, List<String> unsubscribeRoomIds, List<String> clearUnreadCountRoomIds, List<String> clearUnreadCountMsgIds) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "login");
            obj.put("seq", s);
            obj.put("tenantId", tenantId);
            obj.put("userId", userId);
            obj.put("password", password);
            // A saved cookie replaces the device details. With a token only the cookie is sent;
            // without one, the request carries sdk, platform such as "Android/" plus the OS
            // release, the device model and, if set, app.
            if (token != null) {
                obj.put("cookie", token);
            } else {
                obj.put("sdk", "1.1.${81da699}");
                obj.put("platform", "Android/" + String.valueOf(Build.VERSION.RELEASE));
                obj.put("device", getDevice());
                if (app != null) {
                    obj.put("app", app);
                }
            }

            // gzip対応スペック実装対応
            if (isSupportGzip()) {
                // Advertised only while the static gzip flag is on.
                obj.put("acceptEncoding", "gzip");
            }

            // Room IDs and their last message IDs travel as two comma-joined strings. Both are
            // sent only when both lists exist, are non-empty and have equal length: rooms [r1,r2]
            // with ids [m1,m2] send "r1,r2" and "m1,m2", while [r1,r2] with [m1] sends neither.
            if (clearHistoryRoomIds != null && clearHistoryLastMsgIds != null) {
                int s1 = clearHistoryRoomIds.size();
                int s2 = clearHistoryLastMsgIds.size();
                if (s1 > 0 && s1 == s2) {
                    obj.put("clearHistoryRoomIds", Util.join(clearHistoryRoomIds, ","));
                    obj.put("clearHistoryLastMsgIds", Util.join(clearHistoryLastMsgIds, ","));
                }
            }
            // Sent on its own; a null or empty list leaves the key out.
            if (unsubscribeRoomIds != null && unsubscribeRoomIds.size() > 0) {
                obj.put("unsubscribeRoomIds", Util.join(unsubscribeRoomIds, ","));
            }
            // Follows the same pairing rule as the clear-history lists: both fields or neither.
            if (clearUnreadCountRoomIds != null && clearUnreadCountMsgIds != null) {
                int s1 = clearUnreadCountRoomIds.size();
                int s2 = clearUnreadCountMsgIds.size();
                if (s1 > 0 && s1 == s2) {
                    obj.put("clearClientUnreadCountRoomIds", Util.join(clearUnreadCountRoomIds, ","));
                    obj.put("clearClientUnreadCountLastMsgIds", Util.join(clearUnreadCountMsgIds, ","));
                }
            }
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "login", e);
        }
    }

    /**
     * パブリックトークルームを購読開始する。
     * - tag：enableChat
     */
    public void enableChat(KcCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "enableChat");
            obj.put("seq", s);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "enableChat", e);
        }
    }

    /**
     * パブリックトークルームを購読停止する。
     * - tag：disableChat
     */
    public void disableChat(KcCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "disableChat");
            obj.put("seq", s);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "disableChat", e);
        }
    }

    /**
     * ユーザをブロックする。
     * - tag：blockUser
     */
    public void blockUser(String otherUserId, KcCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "blockUser");
            obj.put("seq", s);
            // userId here is the other user being blocked, not the logged-in user.
            obj.put("userId", otherUserId);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "blockUser", e);
        }
    }

    /**
     * ユーザをアンブロックする。
     * - tag：unblockUser
     */
    public void unblockUser(String otherUserId, KcCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "unblockUser");
            obj.put("seq", s);
            obj.put("userId", otherUserId);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "unblockUser", e);
        }
    }

    /**
     * プッシュトークンを登録。
     * - tag：registerPushToken
     * - deviceType: 0 (Android)
     * - tokenはBase64エンコードして送信する。
     */
    public void registerPushToken(String token, KcCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            // The token's bytes are Base64-encoded with the DEFAULT flags, which wrap long output
            // and end it with a newline; the encoded string is what goes on the wire.
            String tokenBase64 = Base64.encodeToString(token.getBytes(), Base64.DEFAULT);
            JSONObject obj = new JSONObject();
            obj.put("tag", "registerPushToken");
            obj.put("seq", s);
            obj.put("deviceType", 0);
            obj.put("token", tokenBase64);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "registerPushToken", e);
        }
    }

    /**
     * プッシュの有効化
     * - tag：enablePush
     */
    public void enablePush(KcCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "enablePush");
            obj.put("seq", s);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "enablePush", e);
        }
    }

    /**
     * プッシュの無効化
     * - tag：disablePush
     */
    public void disablePush(KcCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }
        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "disablePush");
            obj.put("seq", s);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "disablePush", e);
        }
    }

    /**
     * コンフィグ読み出し
     * - tag：getAccountConfig
     */
    public void getAccountConfig(KcGetAccountConfigCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }
        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "getAccountConfig");
            obj.put("seq", s);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "getAccountConfig", e);
        }
    }

    /**
     * コンフィグ書き込み
     * - tag：setAccountConfig
     */
    public void setAccountConfig(AccountConfig accountConfig, KcCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }
        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "setAccountConfig");
            obj.put("seq", s);
            // AccountConfig writes its own fields into the same request object, beside tag and
            // seq.
            accountConfig.toJson(obj);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "setAccountConfig", e);
        }
    }

    /**
     * プライベートルームの購読キャンセル
     * - tag：unsubscribe
     * - roomId: private room id
     */
    public void unsubscribe(String roomId, KcCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "unsubscribe");
            obj.put("seq", s);
            obj.put("roomId", roomId);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "unsubscribe", e);
        }
    }

    /**
     * プライベートルームのプッシュ状態変更
     * - tag：setSubscriptionStatus
     */
    public void setSubscriptionStatus(String roomId, Room.PushOption status, KcCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "setSubscriptionStatus");
            obj.put("seq", s);
            obj.put("roomId", roomId);
            // The enum's mCode is what goes on the wire, not the enum's name.
            obj.put("pushStatus", status.mCode);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "setSubscriptionStatus", e);
        }
    }

    /**
     * プライベートルームのプッシュ状態返信
     * - tag：getSubscriptionStatus
     */
    public void getSubscriptionStatus(String[] roomIds, KcGetPushOptionCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "getSubscriptionStatus");
            obj.put("seq", s);
            // Room IDs are comma-joined, so {"a","b"} becomes "a,b", and an empty array gives an
            // empty string.
            obj.put("roomIds", TextUtils.join(",", roomIds));
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "getSubscriptionStatus", e);
        }
    }

    /**
     * 個人間プライベートルーム作成
     * - tag：create11PrivateRoom
     */
    public void create11PrivateRoom(String world, String otherUserId, RoomInfo roomInfo, KcCreate11PrivateRoomCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "create11PrivateRoom");
            obj.put("seq", s);
            obj.put("userId", otherUserId);
            obj.put("world", world);
            // RoomInfo adds its own fields into the request beside userId and world.
            roomInfo.putTo(obj);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "create11PrivateRoom", e);
        }
    }

    /**
     * 複数人用プライベートルーム作成
     * - tag：createGroupPrivateRoom
     * - hidden: 非表示にする場合はtrue, そうでないなら省かれる
     */
    public void createGroupPrivateRoom(String world, List<String> otherUserIds, boolean hidden, RoomInfo roomInfo, KcCreateGroupPrivateRoomCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "createGroupPrivateRoom");
            obj.put("seq", s);
            obj.put("userIds", Util.join(otherUserIds, ","));
            obj.put("world", world);
            // Sent as the string "true", not a JSON boolean; false leaves the key out altogether.
            if (hidden) {
                obj.put("hidden", "true");
            }
            roomInfo.putTo(obj);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "createGroupPrivateRoom", e);
        }
    }

    /**
     * パブリック・ルーム検索
     * - tag：findPublicRooms
     * - world: optional
     * - fromTime: optional (秒単位で送信)
     * - toTime: optional (秒単位で送信)
     * - limit: optional
     * - skipNum: optional
     * - sortAsc: optional
     */
    public void findPublicRooms(String world, RoomInfo roomInfo, Date fromTime, Date toTime, Integer limit, Integer skipNum, Boolean sortAsc, KcFindPublicRoomsCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "findPublicRooms");
            obj.put("seq", s);
            // Each optional filter is added only when non-null, so the server sees just the keys
            // the caller supplied.
            if (world != null) {
                obj.put("world", world);
            }
            if (roomInfo != null) {
                roomInfo.putTo(obj);
            }
            if (fromTime != null) {
                // Milliseconds are divided down to whole seconds, truncating: a Date 90500 ms
                // after the epoch is sent as 90.
                obj.put("fromTime", fromTime.getTime() / 1000);
            }
            if (toTime != null) {
                obj.put("toTime", toTime.getTime() / 1000);
            }
            if (limit != null) {
                obj.put("limit", limit);
            }
            if (skipNum != null) {
                obj.put("skipNum", skipNum);
            }
            if (sortAsc != null) {
                obj.put("sortAsc", sortAsc);
            }
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "findPublicRooms", e);
        }
    }

    /**
     * パブリックルームを購読するため
     * - tag：subscribePublicRoom
     */
    public void subscribePublicRoom(String roomId, KcCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "subscribePublicRoom");
            obj.put("seq", s);
            obj.put("roomId", roomId);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "subscribePublicRoom", e);
        }
    }

    /**
     * 複数人用プライベートルームを非表示に
     * - tag：hideGroupPrivateRoom
     * - roomId: private room id
     */
    public void hideGroupPrivateRoom(String roomId, KcCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }
        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "hideGroupPrivateRoom");
            obj.put("seq", s);
            obj.put("roomId", roomId);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "hideGroupPrivateRoom", e);
        }
    }

    /**
     * 複数人用プライベートルームの非表示を解除
     * - tag：unhideGroupPrivateRoom
     * - roomId: private room id
     */
    public void unhideGroupPrivateRoom(String roomId, KcCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }
        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "unhideGroupPrivateRoom");
            obj.put("seq", s);
            obj.put("roomId", roomId);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "unhideGroupPrivateRoom", e);
        }
    }

    /**
     * プライベートルーム情報（ルーム名、アイコン等）を更新
     * - tag：setRoomInfo
     */
    public void setRoomInfo(String roomId, RoomInfo roomInfo, KcCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }
        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "setRoomInfo");
            obj.put("seq", s);
            obj.put("roomId", roomId);
            roomInfo.putTo(obj);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "setRoomInfo", e);
        }
    }

    /**
     * プライベートルーム情報を読み出し
     * - tag：getRoomsInfo
     * - roomIds: プライベートルームIDごとに、プライベートルームの情報取得
     */
    public void getRoomsInfo(String[] roomIds, KcGetRoomsInfoCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }
        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "getRoomsInfo");
            obj.put("seq", s);
            obj.put("roomIds", TextUtils.join(",", roomIds));
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "setRoomInfo", e);
        }
    }

    /**
     * ユーザをプライベートルームに招待
     * - tag：addUsersToGroupPrivateRoom
     * - 招待するユーザIDカンマ区切りの文字列
     */
    public void addUsersToGroupPrivateRoom(String roomId, String[] otherUserIds, KcInviteCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "addUsersToGroupPrivateRoom");
            obj.put("seq", s);
            obj.put("roomId", roomId);
            // Invitees are comma-joined into a single userIds string, as in the other array-taking
            // commands.
            obj.put("userIds", TextUtils.join(",", otherUserIds));
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "addUsersToGroupPrivateRoom", e);
        }
    }

    /**
     * メッセージをサーバへ送信
     * - tag：chat
     * - body: nullの場合は空文字列を送信
     * - type: optional
     * - data: optional, メッセージの詳記、ファイル情報など
     * - toUsers: optional, プッシュ通知の配信先ユーザIDカンマ区切りの文字列
     * - pushFrom: プッシュ通知の送信元 optional
     * - extra: optional
     */
    public void chat(String roomId, String body, String type, String data, String[] toUsers, String pushFrom, String extra, final KcChatCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "chat");
            obj.put("seq", s);
            obj.put("roomId", roomId);
            // A null body becomes "", so the key is always present.
            obj.put("body", (body != null) ? body : "");
            if (type != null) {
                obj.put("type", type);
            }
            if (data != null) {
                obj.put("data", data);
            }
            if (toUsers != null) {
                obj.put("toUsers", TextUtils.join(",", toUsers));
            }
            if (pushFrom != null) {
                obj.put("pushFrom", pushFrom);
            }
            if (extra != null) {
                obj.put("extra", extra);
            }
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "chat", e);
        }
    }

    /**
     * サーバにあるメッセージを変更
     * - tag：modifyMsg
     * - parameter body mandatory (only empty string is allowed.)
     * - toUsers: optional, プッシュ通知の配信先ユーザIDカンマ区切りの文字列
     * - extra: optional
     */
    public void modifyMsg(String msgId, String roomId, String body, String type, String data, String[] toUsers, String extra, KcCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }
        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "modifyMsg");
            obj.put("seq", s);
            obj.put("roomId", roomId);
            obj.put("msgId", msgId);
            // Unlike chat, body is put as given; org.json drops a key when its value is null, so a
            // null body leaves the field out.
            obj.put("body", body);
            if (type != null) {
                obj.put("type", type);
            }
            if (data != null) {
                obj.put("data", data);
            }
            if (toUsers != null) {
                obj.put("toUsers", TextUtils.join(",", toUsers));
            }
            if (extra != null) {
                obj.put("extra", extra);
            }
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "modifyMsg", e);
        }
    }

    /**
     * メッセージの削除
     * - tag：deleteMsg
     */
    public void deleteMsg(String roomId, String msgId, KcCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "deleteMsg");
            obj.put("seq", s);
            obj.put("roomId", roomId);
            obj.put("msgId", msgId);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "deleteMsg", e);
        }
    }

    /**
     * チャットを既読にする
     * - tag：read
     */
    public void read(String roomId, String[] msgId, KcCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "read");
            obj.put("seq", s);
            obj.put("roomId", roomId);
            // All message IDs go into one msgId field, joined by commas: {"m1","m2"} becomes
            // "m1,m2".
            obj.put("msgId", TextUtils.join(",", msgId));
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "read", e);
        }
    }

    /**
     * 指定のルームの未読カウントをクリア
     * - tag：clearUnreadCount
     */
    public void clearUnreadCount(String roomId, KcCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }
        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "clearUnreadCount");
            obj.put("seq", s);
            obj.put("roomId", roomId);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "clearUnreadCount", e);
        }
    }

    /**
     * メッセージ（自分自身また他のユーザから）を既読にした人ユーザIDと時間を取得
     * - tag：msgReadMembers
     */
    public void getMsgReadMembers(String roomId, List<String> messageIds, KcGetMsgReadMembersCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "msgReadMembers");
            obj.put("seq", s);
            obj.put("roomId", roomId);
            // TextUtils.join takes any Iterable, so the list is joined the same way the arrays are
            // in other commands.
            obj.put("msgIds", TextUtils.join(",", messageIds));
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "msgReadMembers", e);
        }
    }

    /**
     * 最新メッセージ取得
     * - tag：latestMsgs
     * - limit: optional フェッチするメッセージ数の指定
     * -  olderThanId: optional 指定した msgId より古いメッセージのフェッチにする
     */
    public void getLatestMsgs(String roomId, int limit, String olderThanId, KcGetLatestMsgsCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        // The room is stored on the callback before it is registered, so the callback carries the
        // room ID when invoked, even though the reply is matched only by seq.
        callback.roomId = roomId;
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "latestMsgs");
            obj.put("seq", s);
            obj.put("roomId", roomId);
            // A limit of 0 or less leaves the field out, so the server picks the count.
            if (limit > 0) {
                obj.put("limit", limit);
            }
            if (olderThanId != null) {
                obj.put("olderThanId", olderThanId);
            }
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "getLatestMsgs", e);
        }
    }

    /**
     * 履歴削除
     * - tag：clearHistory
     */
    public void clearHistory(String roomId, KcCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }
        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "clearHistory");
            obj.put("seq", s);
            obj.put("roomId", roomId);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "clearHistory", e);
        }
    }

    /**
     * 他のユーザ情報取得
     * - tag：otherUserInfo
     * - userIds: ユーザ詳報を受信するユーザID
     */
    public void otherUserInfo(String[] userIds, KcOtherUserInfoCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }

        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "otherUserInfo");
            obj.put("seq", s);
            obj.put("userIds", TextUtils.join(",", userIds));
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "otherUserInfo", e);
        }
    }

    /**
     * closeContractコマンドを送信
     * - tag：closeContract
     */
    public void closeContract(KcCallback callback) {
        if (!isConnected()) {
            callback.onNG(300);
            return;
        }
        int s = seq.getAndIncrement();
        putToCallbacks(s, callback);
        try {
            JSONObject obj = new JSONObject();
            obj.put("tag", "closeContract");
            obj.put("seq", s);
            send(obj.toString(), s, callback);
        } catch (JSONException e) {
            Log.e(TAG, "closeContract", e);
        }
    }

    // }}}

    private void putToCallbacks(int s, KcBaseCallback callback) {
        // Commands can add entries from any thread while invokeCallback and onClose remove them;
        // this monitor serializes every change to the table.
        synchronized (callbacks) {
            callbacks.put(s, callback);
        }
    }

    // websocket handler ----------------------------------------------- {{{

    /**
     * websocketエラーの受信
     */
    public void onError(Exception e) {
        // An error is handled as a close with code 0 and no reason, so pending callbacks fail
        // exactly as on a normal close.
        Log.e(TAG, "onError", e);
        onClose(0, null);
    }

    /**
     * websocketクローズの受信
     */
    public void onClose(int code, String reason) {
        // Nulling wsClient under the lock makes the rest run at most once per connection: a second
        // call finds null and returns, and later events from the old listener fail checkWsClient.
        synchronized (wsClientLock) {
            if (wsClient == null) {
                return;
            }
            wsClient = null;
        }

        Log.d(TAG, "onClose");
        netmon.onClose();

        // Callbacks are copied and the table cleared under its lock, then invoked after the lock
        // is released, so user code never runs while the table lock is held.
        List<KcBaseCallback> callbacksCopy = new ArrayList<>();
        synchronized (callbacks) {
            for (int i = 0; i < callbacks.size(); i++) {
                callbacksCopy.add(callbacks.valueAt(i));
            }
            callbacks.clear();
            // Reset together with the clear, so fresh numbering starts from an empty table.
            seq.set(0);
        }

        for (KcBaseCallback callback : callbacksCopy) {
            try {
                JSONObject obj = new JSONObject();
                // Each request still waiting gets code 300 with an empty JSON object, the same
                // code used when a command finds no connection.
                callback.invoke(300, obj);
            } catch (JSONException e) {
                Log.e(TAG, "callback.invoke", e);
            }
        }

        // The async listener hears of the close only after every pending callback has been failed.
        asyncListener.onClose();
    }

    /**
     * websocketオープンの受信
     */
    public void onOpen() {
        Log.d(TAG, "onOpen");

        // The monitor receives the newly opened client.
        netmon.onOpen(wsClient);
        asyncListener.onOpen();
    }

    /**
     * 文字列メッセージの受信
     */
    public void onTextMessage(final String message) {
        synchronized (wsClientLock) {
            if (isOutputSndRcvLog()) {
                if (isOutputSndRcvLogToAndroidLogcat()) {
                    android.util.Log.v(TAG, "onTextMessage: " + message);
                } else {
                    Log.v(TAG, "onTextMessage: " + message);
                }
            }
        }
        // Each inbound text message counts as a read for the monitor before parsing, including
        // messages that later fail to parse.
        netmon.onRead();
        invokeCallback(message);
    }

    private void invokeCallback(String message) {
        try {
            JSONObject obj = new JSONObject(message);
            // A message with seq is a reply and must also carry an integer error. getInt throws
            // otherwise, and the whole message is logged and dropped before any lookup.
            if (obj.has("seq")) {
                int s = obj.getInt("seq");
                int error = obj.getInt("error");

                KcBaseCallback callback;
                synchronized (callbacks) {
                    callback = callbacks.get(s);
                }
                // A seq that is not in the table, such as one already answered or issued before
                // the last onClose reset, is only logged.
                if (callback == null) {
                    Log.w(TAG, "onTextMessage, unknown seq: " + message);
                } else {
                    synchronized (callbacks) {
                        // The entry is removed before the callback is invoked, so each
                        // registration fires at most once, and a duplicate reply with the same seq
                        // falls into the unknown-seq branch.
                        callbacks.delete(s);
                    }
                    // Invoked outside the table lock, with the server's error code and the full
                    // reply object.
                    callback.invoke(error, obj);
                }
            } else {
                // A message without seq is a server-pushed event, dispatched by tag; a missing tag
                // throws and lands in the catch below.
                String tag = obj.getString("tag");
                switch (tag) {
                    // Async Notification -------------------------------------------------------------------- //
                    case "onChat":
                        onChat(obj);
                        break;
                    case "onPrivateRoomUserAdded":
                        onPrivateRoomUserAdded(obj);
                        break;
                    case "onPrivateRoomMeAdded":
                        onPrivateRoomMeAdded(obj);
                        break;
                    case "onPrivateRoomUserRemoved":
                        onPrivateRoomUserRemoved(obj);
                        break;
                    case "onPrivateRoomUserOnline":
                        onPrivateRoomUserOnline(obj);
                        break;
                    case "onPrivateRoomUserOffline":
                        onPrivateRoomUserOffline(obj);
                        break;
                    case "onRoomInfoUpdated":
                        onRoomInfoUpdated(obj);
                        break;
                    case "onMsgReadMembersChanged":
                        onMsgReadMembersChanged(obj);
                        break;

                    default:
                        Log.w(TAG, "onTextMessage, unknown async event message: " + message);
                        break;
                }
            }
        } catch (Exception e) {
            // Exceptions from parsing, from the handlers and from callback code are all logged
            // here together with the raw message.
            Log.e(TAG, "onTextMessage error when processing message: " + message, e);
        }
    }


    /**
     * バイナリーメッセージの受信(Zippedメッセージ処理を対応)
     */
    public void onBinaryMessage(final byte[] bytes) {
        try {
            // Binary frames are treated as gzip data; any other content throws IOException, and
            // the frame is logged and dropped.
            GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(bytes));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies one byte at a time until read returns -1 at the end of the stream.
            while (true) {
                int b = gz.read();
                if (b >= 0) {
                    out.write(b);
                } else {
                    break;
                }
            }
            byte[] textBytes = out.toByteArray();
            Log.v(TAG, "receive zipped message: zip.size = " + bytes.length + ", text.size = " + textBytes.length);

            // The text is decoded as UTF-8 and passed through onTextMessage, so logging, monitor
            // notification and dispatch match a plain text frame.
            onTextMessage(new String(textBytes, "UTF-8"));

            gz.close();
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "onBinaryMessage error when processing message: bytes.len = " + bytes.length, e);
        }
    }
    // }}}

    // Async Notification -------------------------------------------------------------------- {{{

    protected void onChat(JSONObject obj) throws JSONException {
        // msgId and roomId are required, since getString throws and invokeCallback then drops the
        // event; the other fields default to "" or 0 when missing.
        String id = obj.getString("msgId");
        String roomId = obj.getString("roomId");
        String userId = obj.optString("userId");
        String body = obj.optString("body");
        String type = obj.optString("type");
        String data = obj.optString("data");
        // toUsers is split on commas into the message's recipient list; a missing field gives "".
        String toUsers = obj.optString("toUsers", "");
        int system = obj.optInt("system");
        int read = obj.optInt("read");
        String originMsg = obj.optString("originMsg");
        String extra = obj.optString("extra");

        asyncListener.onChat(Msg.createMsg(id, roomId, userId, body, type, data, Util.split(toUsers, ","), system, read, originMsg, 0, extra));
    }

    protected void onPrivateRoomUserAdded(JSONObject obj) throws JSONException {
        String roomId = obj.getString("roomId");
        String userId = obj.getString("userId");
        // online is required here, so an event without a boolean online is dropped.
        boolean online = obj.getBoolean("online");
        String adderUserId = obj.optString("adderUserId");

        asyncListener.onPrivateRoomUserAdded(roomId, userId, online, adderUserId);
    }

    protected void onPrivateRoomMeAdded(JSONObject obj) throws JSONException {
        String roomId = obj.getString("roomId");
        boolean isPrivate = obj.getBoolean("private");
        boolean oneToOne = obj.getBoolean("oneToOne");
        String world = obj.optString("world");
        String domainId = obj.optString("domainId");
        // Both arrays are required and converted separately; their lengths are not compared here.
        List<String> otherUserIds = Util.convertJSONStringArray(obj.getJSONArray("otherUserIds"));
        List<Boolean> otherUserOnlines = Util.convertJSONBooleanArray(obj.getJSONArray("otherUserOnlines"));
        String adderUserId = obj.optString("adderUserId");

        asyncListener.onPrivateRoomMeAdded(roomId, isPrivate, oneToOne, world, domainId, otherUserIds, otherUserOnlines, adderUserId);
    }

    protected void onPrivateRoomUserRemoved(JSONObject obj) throws JSONException {
        String roomId = obj.getString("roomId");
        String userId = obj.getString("userId");

        asyncListener.onPrivateRoomUserRemoved(roomId, userId);
    }

    protected void onPrivateRoomUserOnline(JSONObject obj) throws JSONException {
        String roomId = obj.getString("roomId");
        String userId = obj.getString("userId");

        asyncListener.onPrivateRoomUserOnline(roomId, userId);
    }

    protected void onPrivateRoomUserOffline(JSONObject obj) throws JSONException {
        String roomId = obj.getString("roomId");
        String userId = obj.getString("userId");

        asyncListener.onPrivateRoomUserOffline(roomId, userId);
    }

    protected void onRoomInfoUpdated(JSONObject obj) throws JSONException {
        String roomId = obj.getString("roomId");
        // RoomInfo is built from the whole event object, not from a nested field.
        RoomInfo roomInfo = new RoomInfo(obj);
        asyncListener.onPrivateRoomInfoUpdated(roomId, roomInfo);
    }

    protected void onMsgReadMembersChanged(JSONObject obj) throws JSONException {
        String roomId = obj.optString("roomId");
        String readUpdateId = obj.optString("readUpdateId");
        String msgId = obj.optString("msgId");
        // Unlike getJSONArray, a missing array returns null here and routes to the error log below
        // instead of throwing.
        JSONArray userIdsAndTimestamps = obj.optJSONArray("userIdsAndTimestamps");

        if (roomId != null && readUpdateId != null && msgId != null && userIdsAndTimestamps != null) {
            List<Pair<String, Date>> maUsers= new ArrayList<>();
            for (int i = 0; i < userIdsAndTimestamps.length(); ++i) {
                // An entry that is not a JSON object throws, and invokeCallback's catch abandons
                // the whole event.
                JSONObject userIdAndTimestamp = userIdsAndTimestamps.getJSONObject(i);
                // Each entry needs both a userId and a numeric timestamp; a missing timestamp
                // falls back to Long.MAX_VALUE, which marks the entry to be skipped.
                String userIdVal = userIdAndTimestamp.optString("userId", null);
                long timestampNum = userIdAndTimestamp.optLong("timestamp", Long.MAX_VALUE);
                if (userIdVal != null && timestampNum != Long.MAX_VALUE) {
                    // The timestamp goes into Date unchanged, meaning milliseconds since the
                    // epoch, unlike findPublicRooms, which sends seconds.
                    maUsers.add(new Pair<>(userIdVal, new Date(timestampNum)));
                }
            }

            // Note the argument order: msgId is passed before readUpdateId, the reverse of the
            // order they were read.
            asyncListener.onMsgReadMembersChanged(roomId, msgId, readUpdateId, maUsers);
        } else {
            Log.e(TAG, "ERROR: onMsgReadMembersChanged: invalid data");
        }
    }

    // }}}

    // Misc functions -------------------------------------------------------------------- {{{

    private String getDevice() {
        // The model name reported as device in a login without a cookie.
        return Build.MODEL;
    }

    private void setTrustManagers() {
        TrustManager tm = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };
        WebSocketClient.setTrustManagers(new TrustManager[] { tm });
    }

    /**
     * テキストメッセージをサーバへ送信
     */
    private void send(String data, int seq, KcBaseCallback callback) {
        // The monitor is told of the write before the client check, so it sees the attempt even
        // when no client exists.
        netmon.onWrite();

        boolean sendSuccess = true;
        synchronized (wsClientLock) {
            if (wsClient != null) {
                if (isOutputSndRcvLog()) {
                    if (isOutputSndRcvLogToAndroidLogcat()) {
                        android.util.Log.v(TAG, "send: " + data);
                    } else {
                        Log.v(TAG, "send: " + data);
                    }
                }
                // The frame is sent while wsClientLock is held, so onClose cannot null the client
                // mid-send.
                wsClient.send(data);
            } else {
                sendSuccess = false;
            }
        }
        // With no client, the request registered just before this call is removed from the table
        // and failed with 300 outside the client lock.
        if (!sendSuccess) {
            synchronized (callbacks) {
                callbacks.delete(seq);
            }
            callback.onNG(300);
        }
    }

    // }}}

}
