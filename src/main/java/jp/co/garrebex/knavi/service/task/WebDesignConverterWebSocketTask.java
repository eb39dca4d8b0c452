/*
 * Sends spot-info requests and votes over a WebSocket, opening a new socket for each call. Both
 * request methods reuse one lazily created factory with a 3-second connect timeout, connect
 * asynchronously, and do their work in listener callbacks: on connect a JSON message is sent, and
 * on a text reply the Callbacks are notified. Votes are kept by request id in one synchronized map
 * shared by every socket. Each reply removes its id; when the map is empty the socket closes and
 * onVoteCompleted fires, otherwise another pending vote is sent on that socket. Spot-info errors
 * add to a shared retry counter that, at the configured limit, cancels mTimer and reports failure.
 */
package jp.co.garrebex.knavi.service.task;

import android.content.Context;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.service.Util;
import jp.co.garrebex.knavi.service.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * スポット情報取得・投票用WebSocketタスク
 */
public class WebDesignConverterWebSocketTask extends BaseTask {

    /** ログ出力用タグ */
    public static final String TAG = "WDC(W)";

    /** WebSocketファクトリー */
    private WebSocketFactory mWebSocketFactory = null;

    /** リトライカウント */
    private int mGetSpotInfoRetryCount = 0;

    //**** インナークラス ****

    /**
       投票情報保持クラス
     */
    private class VoteInfo {
        public String mSpotId;     /* スポットID */
        public String mType;       /* 選択メニュー種別 */
        public int mAnswer;        /* 選択肢 */
        public long mAnswered;     /* 実回答時刻 */
        public String mRequestId;  /* リクエストID */

        /**
         * Holds one vote until a reply carrying its request id removes it from mVoteInfoMap, so
         * the same data can be sent again in the meantime.
         */
        public VoteInfo(String i_spotId, String i_type, int i_answer, long i_answered, String i_requestId) {
            mSpotId = i_spotId;
            mType = i_type;
            mAnswer = i_answer;
            mAnswered = i_answered;
            mRequestId = i_requestId;
        }
    }

    /** 投票情報MAP */
    private Map<String, VoteInfo> mVoteInfoMap = new HashMap<String, VoteInfo>();

    //**** コールバック・インターフェース ****

    /** コールバック用インターフェース定義 */
    public interface Callbacks extends BaseTask.Callbacks {
        /**
         * スポット情報受信完了
         *
         * @param i_isSuccess 成功時はtrue
         * @param i_spotInfo スポット情報
         */
        public void onSpotInfoReceived(boolean i_isSuccess, String i_spotInfo);
        /**
         * 投票完了
         */
        public void onVoteCompleted();
    }


    //**** パブリック・メソッド ****
    /* (非 Javadoc)
     * @see jp.co.garrebex.knavi.service.task.BaseTask#initialize(android.content.Context, java.util.Timer, jp.co.garrebex.knavi.service.task.BaseTask.Callbacks, int)
     */
    @Override
    public boolean initialize(Context i_context, Timer i_timer, BaseTask.Callbacks i_callbacks, int i_delay) {
        Log.d(TAG, "initialize");
        super.initialize(i_context, i_timer, i_callbacks, i_delay);
        // Returns true whatever the base class did, so callers cannot detect a failed base
        // initialization here.
        return true;
    }

    /* (非 Javadoc)
     * @see jp.co.garrebex.knavi.service.task.BaseTask#run()
     */
    @Override
    public void run() {
        // Only logs; all network work is started from requestSpotInfo and vote, not from this
        // timer task.
        Log.d(TAG, "run : start");
    }

    /**
     * スポット情報取得
     * @param i_spotId スポットID
     * @param i_requestId リクエストID
     */
    public void requestSpotInfo(final String i_spotId, final String i_requestId) {

        URI uri;
        try {
            // The address is a constant, so the catch is for URI parsing; returning here fires no
            // callback.
            uri = new URI("wss://spot-service.example/ws/");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            // WebSocketファクトリー生成
            if (mWebSocketFactory == null) {
                // The factory is created once and shared by requestSpotInfo and vote; the null
                // check is not synchronized.
                mWebSocketFactory = new WebSocketFactory();
            }
            // The timeout is set again on every call and applies to sockets created afterwards by
            // this shared factory.
            mWebSocketFactory.setConnectionTimeout(3000);

            // No reference to the socket is kept outside its listener, so it can be closed only
            // from its own callbacks.
            final WebSocket webSocket = mWebSocketFactory.createSocket(uri);
            webSocket.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                    Log.i(TAG, "onConnected");
                    // スポット情報要求メッセージ送信
                    JSONObject requestCommand = new JSONObject();
                    // The request carries user, spot, request id, the default locale's language
                    // code (for example "ja") and the configured country.
                    requestCommand.put("message_type", "spot_info_request");
                    requestCommand.put("user_id", ConfigurationManager.getUserId());
                    requestCommand.put("spot_id", i_spotId);
                    requestCommand.put("request_id", i_requestId);
                    requestCommand.put("lang", Locale.getDefault().getLanguage());
                    requestCommand.put("country", ConfigurationManager.getCountry());
                    String stringData = requestCommand.toString();
                    // The request is sent as soon as the handshake completes, so no message is
                    // sent if the connection never opens.
                    websocket.sendText(stringData);
                }

                @Override
                public void onTextMessage(WebSocket websocket, String stringData) throws Exception {
                    Log.i(TAG, "onTextMessage");
                    // スポット情報受信完了コールバック
                    if (mCallbacks != null) {
                        ((Callbacks)mCallbacks).onSpotInfoReceived(true, stringData);
                    }
                    // Disconnecting right after the first reply means any later messages on this
                    // socket are not handled.
                    websocket.disconnect();
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                        WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                    Log.i(TAG, "onDisconnected");
                }

                public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
                    Log.i(TAG, "onError " + cause.getMessage());
                    // Pre-increment counts this error before the compare: with a limit of 3,
                    // errors one and two only log (count 1, 2), and the third gives 3 <= 3, so
                    // failure is reported and the count returns to 0. A limit of 0 or less reports
                    // on the first error. The count is reset only here, never on success, so
                    // errors from separate requests add up.
                    if (ConfigurationManager.getSpotInfoRetryCount() <= ++mGetSpotInfoRetryCount) {
                        // リトライ回数を超えた
                        Log.e(TAG, "retry over (" + mGetSpotInfoRetryCount + ")");
                        // タイマー停止
                        if (mTimer != null) {
                            // Timer.cancel stops every task scheduled on that shared timer, not
                            // only this one.
                            mTimer.cancel();
                        }
                        // リトライカウントのクリア
                        mGetSpotInfoRetryCount = 0;
                        // スポット情報受信完了コールバック
                        if (mCallbacks != null) {
                            ((Callbacks)mCallbacks).onSpotInfoReceived(false, null);
                        }
                    }
                };

                @Override
                public void onStateChanged(WebSocket websocket, WebSocketState newState) {
                    Log.i(TAG, "onStateChanged [" + newState.toString() + "]");
                    if (WebSocketState.CLOSED.toString().equals(newState.name())) {
                    }
                }
            });
            // WebSocket接続
            webSocket.connectAsynchronously();

        } catch (IOException e) {
            // A socket-creation failure is only printed; no callback fires, so the caller gets no
            // result for this request.
            e.printStackTrace();
        }
    }

    /**
     * 投票
     * @param i_spotId スポットID
     * @param i_type 選択メニュー種別
     * @param i_answer 選択肢
     * @param i_answered 実回答時刻
     */
    public void vote(final String i_spotId, final String i_type, final int i_answer, final long i_answered) {

        URI uri;
        try {
            uri = new URI("wss://spot-service.example/ws/");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            // WebSocketファクトリー生成
            if (mWebSocketFactory == null) {
                mWebSocketFactory = new WebSocketFactory();
            }
            mWebSocketFactory.setConnectionTimeout(3000);

            final WebSocket webSocket = mWebSocketFactory.createSocket(uri);
            webSocket.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                    // The vote is recorded only after connecting, so a connection that never opens
                    // leaves nothing in the map and fires no callback.
                    Log.i(TAG, "onConnected");

                    // request_id 作成
                    String requestId = Util.getDateTimeStringShort();
                    // VoteInfoの作成
                    VoteInfo voteInfo = new VoteInfo(i_spotId, i_type, i_answer, i_answered, requestId);
                    // map登録
                    synchronized(mVoteInfoMap){
                        // Keyed by request id, so if two votes get the same id string, the later
                        // one replaces the earlier.
                        mVoteInfoMap.put(requestId, voteInfo);
                    }

                    // 作成した投票を送信
                    sendVote(webSocket, voteInfo);
                }

                @Override
                public void onTextMessage(WebSocket websocket, String stringData) throws Exception {
                    Log.i(TAG, "onTextMessage");
                    // The map is shared by the sockets of all vote calls, so a reply on one socket
                    // can remove entries, or trigger a send, belonging to another call.
                    synchronized(mVoteInfoMap){
                        // mapに存在すべきrequest_idでない可能性もあるが
                        // 特に気にせず、投票済みとして削除する
                        JSONObject responseMessage = new JSONObject(stringData);
                        if (responseMessage.has("request_id")) {
                            String requestId = responseMessage.getString("request_id");
                            // Any id is removed as given; an id not in the map leaves it unchanged
                            // and still leads to the size check below.
                            mVoteInfoMap.remove(requestId);
                        }

                        // mapのサイズ確認し、全件送信完了時にはWebSocket切断
                        if (mVoteInfoMap.size() == 0) {
                            // An empty map means every recorded vote was answered, so this socket
                            // closes and completion is reported.
                            websocket.disconnect();
                            // 投票完了コールバック
                            if (mCallbacks != null) {
                                ((Callbacks)mCallbacks).onVoteCompleted();
                            }
                        // まだ未送信のデータが存在するので続けて送信
                        } else {
                            // HashMap order is arbitrary, so any pending vote may be picked. It
                            // stays in the map, so with votes A and B pending, a reply for A makes
                            // this socket send B even if B's own socket already sent it.
                            Map.Entry<String, VoteInfo> entry = mVoteInfoMap.entrySet().iterator().next();
                            sendVote(webSocket, entry.getValue());
                        }
                    }
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                        WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
                    Log.i(TAG, "onDisconnected");
                }

                // Errors are only logged; votes stay in the map and no retry or callback follows.
                public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
                    Log.i(TAG, "onError " + cause.getMessage());
                };

                @Override
                public void onStateChanged(WebSocket websocket, WebSocketState newState) {
                    Log.i(TAG, "onStateChanged [" + newState.toString() + "]");
                    if (WebSocketState.CLOSED.toString().equals(newState.name())) {
                    }
                }
            });
            // WebSocket接続
            webSocket.connectAsynchronously();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //**** プライベート・メソッド ****

    /**
     * 投票メッセージの送信
     * @param i_webSocket WebSocket
     * @param i_voteInfo 投票情報
     */
    private void sendVote(WebSocket i_webSocket, VoteInfo i_voteInfo) {
        Log.d(TAG, "sendVode : ");
        try {
            // 投票メッセージ送信
            JSONObject requestCommand = new JSONObject();
            // Builds the vote message from the stored VoteInfo, with the answer as an int and the
            // answer time as a long.
            requestCommand.put("message_type", "vote");
            requestCommand.put("user_id", ConfigurationManager.getUserId());
            requestCommand.put("spot_id", i_voteInfo.mSpotId);
            requestCommand.put("type", i_voteInfo.mType);
            requestCommand.put("answer", i_voteInfo.mAnswer);
            requestCommand.put("answered", i_voteInfo.mAnswered);
            requestCommand.put("request_id", i_voteInfo.mRequestId);

            String stringData = requestCommand.toString();
            i_webSocket.sendText(stringData);
        } catch (JSONException e) {
            // A JSON build failure is only logged; the vote stays in the map and can be picked
            // again by a later reply.
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
