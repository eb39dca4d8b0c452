/*
 * Uploads collected lifelog database files to a WebSocket server on a timer, one file at a time.
 * Each run may first refresh the database. It then queues every .sqlite file in the wait directory
 * as an entry carrying a JSON request message, and connects asynchronously. The adapter then
 * drives the exchange. On connect, the head entry's request is sent. A log_upload_ack sends that
 * file's bytes. A log_upload_successful reply removes the head and, on success, moves the file to
 * the exists directory. Once the queue is empty, the exists directory is cleared, the socket
 * closes and onUploadComplete fires. The queue is shared by run and the socket callbacks, and only
 * its first entry is ever acted on.
 */
package jp.co.garrebex.knavi.service.task;

import android.content.Context;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.service.DataManager;
import jp.co.garrebex.knavi.service.Util;

import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.zip.ZipUtil;

/**
 * 収集LifeLogのアップロードタスク.
 */
public class UploadLogDataTask extends BaseTask {
    /**
     * Prefix passed as the tag of every log line written by this task.
     */
    public static final String TAG = "[Upload]";

    /**
     * アップロード履歴情報.
     */
    public class UploadFaileInfo {

        /** アクティブ管理フラグ. */
        public boolean mActive = false;

        /** アップロード完了フラグ */
        public boolean mUploaded = false;

        /** リクエストID */
        public String mRequestId = null;

        /** 対象ファイル */
        public File mFile;

        /** リクエストメッセージ */
        public JSONObject mRequestMessage;

        /**
         * コンストラクタ
         * @param file 対象ファイル
         * @param requestId リクエストID
         */
        public UploadFaileInfo(File file, String requestId, String dataType) {
            // Captures the file and request id, then builds the request text that sendRequest
            // later sends unchanged.
            try {
                mFile = file;
                mRequestId = requestId;

                // リクエストメッセージ文字列
                mRequestMessage = new JSONObject();
                mRequestMessage.put("message_type", "log_upload_request");
                mRequestMessage.put("request_id", mRequestId);
                mRequestMessage.put("user_id", ConfigurationManager.getUserId());
                mRequestMessage.put("time", DataManager.currentTimeMillis());
                // data_length is read from file.length() when the entry is built, which is before
                // sendData reads the bytes.
                mRequestMessage.put("data_length", file.length());
                mRequestMessage.put("data_type", dataType);
            } catch (JSONException e) {
                // A JSONException is only logged, so mRequestMessage may be left with only the
                // keys put before the failure.
                e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * 呼び出し先インターフェース.
     */
    public interface Callbacks extends BaseTask.Callbacks {

        /**
         * アップロード完了.
         */
        public void onUploadComplete();
    }

    /**
     * Upload queue: rebuilt at the start of each upload, and shortened from the front by
     * sendComplete or by an error reply.
     */
    private List<UploadFaileInfo> mUploadWaitList = new ArrayList<UploadFaileInfo>();
    private WebSocketFactory mWebSocketFactory;
    /**
     * One adapter instance is added to every socket created in uploadAllLogDataFiles, so all
     * sockets share this queue through it.
     */
    private WebSocketAdapter mWebSocketAdapter = new WebSocketAdapter() {

        // A text message arrived from the server.
        @Override
        public void onTextMessage(WebSocket websocket, String stringData) throws Exception {
            i(TAG, "onTextMessage : " + stringData);
            // A reply that is not valid JSON throws out of this callback and nothing further is
            // sent.
            JSONObject receiveMessage = new JSONObject(stringData);

            if (!receiveMessage.has("message_type")) {
                e(TAG, "message_type tag must not be null.");
            }
            String messageType = receiveMessage.getString("message_type");
            d(TAG, "message_type = " + messageType);

            // Only the two upload message types advance the exchange; any other type is ignored.
            switch (messageType) {
            case "log_upload_ack":
                // The ack answers the request for the head entry, so the bytes sent next belong to
                // that same entry.
                sendData(websocket);
                break;
            case "log_upload_successful":
                // Error defaults to empty, so a reply with no error key counts as a success.
                String error = "";
                if (receiveMessage.has("error")) {
                    error = receiveMessage.getString("error");
                }
                d(TAG, "Upload complete. [" + error + "]");
                
                // sendComplete removes the head only if it is active and its file still exists;
                // otherwise the same entry is requested again below.
                if (error == null || "".equals(error)){
                    // 送信完了ファイル更新
                    sendComplete();
                } else if (mUploadWaitList.size() > 0) {
                    // 失敗ファイルは待機ディレクトリに残し、次回実行時に再送
                    mUploadWaitList.remove(0);
                }

                // 次のデータ送信
                if (!sendRequest(websocket)) {

                    // 正常完了したら、過去ログの削除
                    deleteAllExistFiles();

                    // 切断
                    Log.i(TAG, "disconnect");
                    websocket.disconnect();

                    // The listener is notified only after the queue is drained, after the exists
                    // directory has been cleared, including files moved there during this run.
                    if (mCallbacks != null) {
                        ((Callbacks) mCallbacks).onUploadComplete();
                    }
                }
                break;
            default:
                break;
            }
        }

        // Connected to the server.
        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers)
                throws Exception {
            // The first request goes out as soon as the connection is up; each later request
            // follows a log_upload_successful reply.
            i(TAG, "onConnected : ");

            // データリクエスト送信
            sendRequest(websocket);
        }

        // Only logs; entries left in the queue stay until the next upload clears and rebuilds it.
        @Override
        public void onDisconnected(WebSocket websocket,
                WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
                boolean closedByServer) throws Exception {
            d(TAG, "UploadLogDataTask : onDisconnected");
        }

        // Errors are logged without a retry; the next timer run starts a fresh upload.
        @Override
        public void onError(WebSocket websocket, WebSocketException cause)
                throws Exception {
            e(TAG, "UploadLogDataTask : onError " + cause.getMessage());
        }

        @Override
        public void onStateChanged(WebSocket websocket, WebSocketState newState) {
            d(TAG, "UploadLogDataTask : onStateChanged [" + newState.toString() + "]");
        }

    };

    /**
     * 初期化.
     *
     * @param context コンテキスト
     * @param timer Timer
     * @param callbacks コールバック
     * @param action アクション
     * @return 初期化完了時はtrue
     */
    @Override
    public boolean initialize(Context context, Timer timer, BaseTask.Callbacks callbacks, int action) {
        d(TAG, "initialize : start");
        super.initialize(context, timer, callbacks, action);

        // Timer登録
        i(TAG, "@test[12] : start : action=" + action + ", delay=" + ConfigurationManager.getDefaultDelay() + ", interval=" + ConfigurationManager.getIntervalUploadLogData());
        d(TAG, "initialize : action=" + action + ", delay=" + ConfigurationManager.getDefaultDelay() + ", interval=" + ConfigurationManager.getIntervalUploadLogData());
        // Timer delays are in milliseconds: the first run comes after the default delay, then one
        // run every upload interval; a task instance can be scheduled only once.
        mTimer.scheduleAtFixedRate(this, ConfigurationManager.getDefaultDelay(), ConfigurationManager.getIntervalUploadLogData());

        d(TAG, "initialize : end");
        return true;
    }

    /**
     * 実行.
     */
    @Override
    public void run() {
        d(TAG, "run : start");
        i(TAG, "@test[12] : start");

        // sqliteの最新化
        if (ConfigurationManager.isCurrentDbWritten()) {
            // The flag is reset before refreshing, so the refresh runs only when the flag has been
            // set again since the last refresh.
            ConfigurationManager.setCurrentDbWritten(false);
            d(TAG, "run : refleshDb");
            DataManager.refleshDb();
        } else {
            d(TAG, "run : refleshDb cancel (record 0)");
        }

        // 全ログ送信
        uploadAllLogDataFiles();

        d(TAG, "run : end");
    }

    /**
     * アップロード完了済みの全てのデータファイルを削除.
     */
    protected void deleteAllExistFiles() {

        // Removes all .sqlite files in the exists directory, which holds the files sendComplete
        // moved there; the returned count is only logged.
        e(TAG, "delete exists data file.");

        // 送信済みのデータを削除
        int ret = Util.deleteFiles(ConfigurationManager.getDbExistsPath(),
                ".sqlite");
        d(TAG, "deleteAllExistFiles : Sent file has been deleted[" + ret + "]");
    }

    /**
     * デバッグモード時のログファイル圧縮と転送.
     */
    protected void packingDebugLogFiles() {

        // The archive is named log_<prefix>.zip, using the same prefix helper as the upload
        // request ids.
        String prefix = Util.getRequestIdPrefix();
        String fileName = File.separator + "log_" + prefix + ".zip";
        d(TAG, "packingDebugLogFiles : start [" + fileName + "]");

        File logWaitFolder = new File(ConfigurationManager.getLogWaitPath());

        // listFiles returns null when the folder is missing or is not a directory, so both cases
        // end here like an empty folder.
        if (logWaitFolder.listFiles() == null
                || logWaitFolder.listFiles().length == 0) {
            i(TAG, "packingDebugLogFiles : log empty.");
            return;
        }

        try {
            // 圧縮
            File archiveFile = new File(ConfigurationManager.getLogExistsPath() + fileName);
            // The whole log folder is zipped into the log exists directory. The archive is then
            // copied into the database wait directory, and the temporary archive is deleted.
            ZipUtil.pack(logWaitFolder, archiveFile);
            i(TAG, "packingDebugLogFiles : log archived. [" + archiveFile + "]");

            // コピー（アップロード対象ディレクトリへ移動）
            String dstFilePath = ConfigurationManager.getDbWaitPath() + fileName;

            Util.copyTransfer(archiveFile.getPath(), dstFilePath);
            i(TAG, "packingDebugLogFiles : archive copied. [" + dstFilePath + "]");

            // 一時ファイル削除
            archiveFile.delete();
            i(TAG, "packingDebugLogFiles : archive deleted. [" + archiveFile.getPath() + "]");

            // ログファイル削除
            int ret = Util.deleteFiles(logWaitFolder.getPath(), ".txt");

            // Only .txt files were removed, so other files in the log folder are still there for
            // the next archive.
            i(TAG, "packingDebugLogFiles : log deleted. [" + ret + "]");
        } catch (Exception e) {
            // Any failure skips the remaining steps; for example, if the copy fails, the archive
            // stays in the log exists directory.
            e(TAG, e.getMessage(), e);
        }

        d(TAG, "packingDebugLogFiles : end");
    }

    /**
     * 全データファイルのアップロードをリクエストする。
     */
    protected void uploadAllLogDataFiles() {
        d(TAG, "uploadAllLogDataFiles : start");

        try {
            String prefix = Util.getRequestIdPrefix();
            // Per-upload counter for request ids: with prefix P, the files get ids P_000, P_001,
            // P_002 in listing order.
            int i = 0;

            // 送信管理リストのリセット
            mUploadWaitList.clear();

            // 既存ファイルのリストを構築
            File[] waitDbFiles = Util.getFileList(ConfigurationManager.getDbWaitPath(),
                    ".sqlite");
            // A null listing, such as when the directory is missing, is treated the same as an
            // empty one.
            if (waitDbFiles != null && waitDbFiles.length > 0) {
                for (File file : waitDbFiles) {
                    UploadFaileInfo uploadFaileInfo = new UploadFaileInfo(file, prefix + "_"
                            + String.format("%03d", i++), "lifelog");
                    mUploadWaitList.add(uploadFaileInfo);
                }
            }

            // アップロード待ちファイルリストが0件の場合、処理を終了
            if (mUploadWaitList.size() == 0) {
                d(TAG, "uploadAllLogDataFiles : cancel waitfile=0");
                return;
            }

            // データ転送先（WebSocket サーバー）に接続
            String url = ConfigurationManager.getUrlUploadLogDataWebSocket();
            // A malformed URL throws URISyntaxException, which is caught below, leaving the queue
            // filled but with no socket to consume it.
            URI uri = new URI(url);

            i(TAG, "uploadAllLogDataFiles : connect to " + url);

            // Create a WebSocketFactory instance.
            mWebSocketFactory = new WebSocketFactory();

            // Set the timeout value for the socket connection.
            mWebSocketFactory.setConnectionTimeout(10000);

            // Create a WebSocket. The scheme part can be one of
            // ws, wss, http and https (case-insensitive).
            WebSocket webSocket = mWebSocketFactory.createSocket(uri);

            // The listener must be added before connecting so that onConnected is delivered and
            // starts the first request.
            webSocket.addListener(mWebSocketAdapter);

            // Connect to the server asynchronously.
            webSocket.connectAsynchronously();
        } catch (URISyntaxException e) {
            e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            e(TAG, e.getMessage(), e);
        }

        d(TAG, "uploadAllLogDataFiles : end");
        return;
    }

    /**
     * Websocketサービスへのリクエスト送信
     * @return 送信対象が存在する場合はtrue
     */
    private boolean sendRequest(WebSocket webSocket) {
        // Sends only the request text; the file bytes follow in sendData after the server's ack.
        d(TAG, "sendRequest : start");

        // Returning false tells onTextMessage that every entry has been handled, which triggers
        // cleanup and disconnect.
        if (mUploadWaitList.size() <= 0) {
            d(TAG, "sendRequest : end(0)");
            return false;
        }

        // リクエスト送信
        UploadFaileInfo uploadFaileInfo = mUploadWaitList.get(0);
        // Marks the head as requested; sendData and sendComplete do nothing for a head that is not
        // marked.
        uploadFaileInfo.mActive = true;

        d(TAG, "sendRequest : " + uploadFaileInfo.mRequestMessage.toString());
        webSocket.sendText(uploadFaileInfo.mRequestMessage.toString());

        d(TAG, "sendRequest : end");

        return true;
    }

    /**
     * Websocketサービスへのデータ送信
     * @return 送信対象が存在する場合はtrue
     */
    private boolean sendData(WebSocket webSocket) {
        // Sends the head entry's whole file as one binary frame; the return value is ignored by
        // the ack handler.
        d(TAG, "sendData : start");

        if (mUploadWaitList.size() <= 0) {
            d(TAG, "sendData : end(0)");
            return false;
        }

        UploadFaileInfo uploadFaileInfo = mUploadWaitList.get(0);

        // An ack that arrives before any request has been sent for the head is ignored.
        if (!uploadFaileInfo.mActive ) {
            d(TAG, "sendData : Status unmatch. [" + uploadFaileInfo.mFile.getPath() + "]");
            return false;
        }

        if (!uploadFaileInfo.mFile.exists()) {
            d(TAG, "sendData : File not found. [" + uploadFaileInfo.mFile.getPath() + "]");
            return false;
        }

        try {

            /* ファイルを読み込む */
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            // The whole file is buffered in memory before sending, so memory use grows with the
            // file size.
            DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(uploadFaileInfo.mFile.getPath())));
            byte [] buffer = new byte[4096];
            int readByte = 0;
            while (true) {
              // Reads in 4096-byte chunks: a 10000-byte file reads 4096, 4096, 1808, then -1 ends
              // the loop.
              readByte = dataInputStream.read(buffer);
              if (readByte == -1) break;
              byteArrayOutputStream.write(buffer, 0, readByte);
              d(TAG, "sendData : read " + readByte + " bytes");
            }
            dataInputStream.close();

            webSocket.sendBinary(byteArrayOutputStream.toByteArray());

        } catch (FileNotFoundException e) {
            e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            e(TAG, e.getMessage(), e);
        }

        d(TAG, "sendData : end");

        return true;
    }

    /**
     * Handles a successful reply by moving the head file out of the wait directory and dropping it
     * from the queue.
     */
    private boolean sendComplete() {
        d(TAG, "sendComplete : start");

        if (mUploadWaitList.size() <= 0) {
            d(TAG, "sendComplete : end(0)");
            return false;
        }

        // アップロード結果受信
        UploadFaileInfo uploadFaileInfo = mUploadWaitList.get(0);

        if (!uploadFaileInfo.mActive ) {
            d(TAG, "sendComplete : Status unmatch. [" + uploadFaileInfo.mFile.getPath() + "]");
            return false;
        }

        if (!uploadFaileInfo.mFile.exists()) {
            d(TAG, "sendComplete : File not found. [" + uploadFaileInfo.mFile.getPath() + "]");
            return false;
        }

        // 送信済みディレクトリに移動
        File dstFile = new File(ConfigurationManager.getDbExistsPath() + File.separator
                + uploadFaileInfo.mFile.getName());
        // The file keeps its name in the exists directory, where deleteAllExistFiles removes it
        // once the queue is empty.
        uploadFaileInfo.mFile.renameTo(dstFile);

        // リストから削除
        mUploadWaitList.remove(0);

        d(TAG, "sendComplete : end");

        return true;
    }

}
