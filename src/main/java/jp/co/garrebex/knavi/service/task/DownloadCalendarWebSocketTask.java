/*
 * Periodically downloads calendar data over a WebSocket and then registers this device's details
 * with the server. On each timer tick, run opens a new socket without blocking. The adapter then
 * drives the exchange: once connected it sends a calendar request. A calendar result is passed to
 * the callbacks and answered with the device info message. A registration confirmation is reported
 * and then the socket is closed. Connection errors are reported as download failures.
 */
package jp.co.garrebex.knavi.service.task;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.service.DataManager;
import jp.co.garrebex.knavi.service.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a repeating timer job; initialize must be called once so the task is scheduled on the
 * given Timer.
 */
public class DownloadCalendarWebSocketTask extends BaseTask {
	public static final String TAG = "[Calendar(W)]";

	

	/**
	 * A new factory is made on every connect, so this field only holds the factory from the latest
	 * tick.
	 */
	private WebSocketFactory mWebSocketFactory;


	@Override
	public boolean initialize(Context context, Timer timer, BaseTask.Callbacks callbacks, int action) {
		d(TAG, "initialize : start");

		super.initialize(context, timer, callbacks, action);

		d(TAG, "initialize : action=" + action + ", delay=" + ConfigurationManager.getDefaultDelay() + ", interval=" + ConfigurationManager.getIntervalDownloadCalendar());

		// Fixed-rate scheduling keeps the ticks on the configured interval. Each tick only starts
		// an asynchronous connect, so run itself returns quickly.
		mTimer.scheduleAtFixedRate(this, ConfigurationManager.getDefaultDelay(), ConfigurationManager.getIntervalDownloadCalendar());

		d(TAG, "initialize : end");

		return true;
	}

	@Override
	public void run() {
		d(TAG, "run : start");

		connect();

		d(TAG, "run : end");
	}


	/**
	 * Always returns true, even when the URL is malformed or socket creation throws; those
	 * failures are only logged. Success or failure of the actual connection is reported later
	 * through mWebSocketAdapter.
	 */
	protected boolean connect() {
		d(TAG, "connect : start");

		try {
			String url = ConfigurationManager.getUrlDownloadCalendarWebsocket();
			
			URI uri = new URI(url);
			mWebSocketFactory = new WebSocketFactory();
			// The timeout is given in milliseconds, so 10*1000 is ten seconds.
			mWebSocketFactory.setConnectionTimeout(10*1000);

			com.neovisionaries.ws.client.WebSocket websocket = mWebSocketFactory.createSocket(uri);
			websocket.addListener(mWebSocketAdapter);
			// Returns at once; the handshake completes on a library thread, which then calls the
			// listener methods below.
			websocket.connectAsynchronously();
		} catch (URISyntaxException e) {
			e(TAG, e.getMessage(), e);
		} catch (Exception e) {
			e(TAG, e.getMessage(), e);
		}

		d(TAG, "connect : end");
		return true;
	}

	/**
	 * Holds the message sequence: onConnected sends calendar_request, calendar_result triggers
	 * register_device_info, and register_device_successful closes the socket.
	 */
	private WebSocketAdapter mWebSocketAdapter = new WebSocketAdapter() {

		@Override
		public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
			i(TAG, "onConnected : start");
			// The first message on a fresh connection is always the calendar request.
			sendCalendarRequest(websocket);
			i(TAG, "onConnected : end");
		}

		@Override
		public void onTextMessage(WebSocket websocket, String stringData) throws Exception {
			i(TAG, "onTextMessage : " + stringData);
			//テキストデータ：JSON
			JSONObject receiveMessage = new JSONObject(stringData);

			//メッセージタイプ
			if(!receiveMessage.has("message_type")){
				//必須項目チェック
				e(TAG, "message_type tag must not be null.");
			}
			String messageType = receiveMessage.getString("message_type");

			d(TAG, "message_type = " + messageType);
			
			//メッセージタイプ毎に処理を分岐
			switch (messageType) {
			    // Both result types get the same handling, and the callback receives the raw
			    // message text rather than the parsed object.
			    case "calendar_result":
			    case "debug_calendar_result" : //カレンダー
			    	//画面に通知
					if (mCallbacks != null) {
						((Callbacks)mCallbacks).onDownloadCompleted(stringData);
					}
					// Device info is sent only after a calendar result arrives on the same socket.
					sendTerminalInfo(websocket);
					break;
			    case "register_device_successful" : //ターミナル情報登録完了
					// 端末情報通知
					d(TAG, "send device info  complete.");
					if (mCallbacks != null) {
						((Callbacks)mCallbacks).onSendDeviceInfoComplete();
					}
					Log.i(TAG, "disconnect");
					// The client closes the socket only at this point, after the server confirms
					// registration.
					websocket.disconnect();
					break;
			    // Any other message type is ignored and the socket stays open.
			    default :
			        // その他
			}
		}

		@Override
		public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
			d(TAG, "UploadLogDataTask : onDisconnected");
		}

		@Override
		public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
			// Errors are reported as onDownloadFailed, including errors that occur after the
			// calendar has already been delivered.
			e(TAG, "UploadLogDataTask : onError " + cause.getMessage());

			//画面に通知
			if (mCallbacks != null) {
				((Callbacks)mCallbacks).onDownloadFailed();
			}
		}

		@Override
		public void onStateChanged(WebSocket websocket, WebSocketState newState) {
			d(TAG, "UploadLogDataTask : onStateChanged [" + newState.toString() + "]");
		}

	};

	/**
	 * Returns false, without sending anything, if building the JSON fails. The request_id comes
	 * from the current time.
	 */
	private boolean sendCalendarRequest(WebSocket websocket) {
		d(TAG, "sendCalendarRequest : start");

		JSONObject root = new JSONObject();
		try {
			//メッセージタイプ
			root.put("message_type", "calendar_request");

			//リクエストID（一意）
		    root.put("request_id", Util.getDateTimeStringShort());

		    //ユーザーID
		    root.put("user_id", ConfigurationManager.getUserId());
		} catch (JSONException e) {
			e(TAG, e.getMessage(), e);
			return false;
		}

		String data = root.toString();
		d(TAG, "sendCalendarRequest : " + data);

		// Web Socketでテキストデータ送信
		websocket.sendText(data);

		d(TAG, "sendCalendarRequest : end");
		return true;
	}
	/**
	 * Builds the registration message from device fields and the stored configuration and calendar
	 * versions. Returns false, without sending, if the JSON cannot be built.
	 */
	private boolean sendTerminalInfo(WebSocket websocket) {
		d(TAG, "sendTerminalInfo : start");

		JSONObject root = new JSONObject();
		try {
			//メッセージタイプ
			root.put("message_type", "register_device_info");

			//リクエストID（一意）
		    root.put("request_id", Util.getDateTimeStringShort());

		    //ユーザーID
		    root.put("user_id", ConfigurationManager.getUserId());

		    //デバイス情報
			JSONObject deviceInfo = new JSONObject();
			deviceInfo.put("model", Build.MODEL);
			deviceInfo.put("api_level", Build.VERSION.SDK_INT);
			deviceInfo.put("lang", Util.getLocaleId());
			deviceInfo.put("apk_version", "1.2.3");
			deviceInfo.put("registered",  ConfigurationManager.getRegistrationDateTime());

			//アクティベーション日時配列（空の配列で上書きして送信）
			deviceInfo.put("activated", DataManager.getActivatedDateTimes());
			JSONArray activated = new JSONArray();
			// Putting the same key again replaces the earlier value, so the message carries an
			// empty activated array.
			deviceInfo.put("activated", activated);

			//デバイス情報(root)
			root.put("device_info", deviceInfo);

			//コンフィグレーションバージョン
		    root.put("config_version",  ConfigurationManager.getCurrentConfigurationVersion());

		    //カレンダーバージョン
		    root.put("calendar_version",  ConfigurationManager.getCurrentCalendarVersion());
		} catch (JSONException e) {
			e(TAG, e.getMessage(), e);
			return false;
		}

		String data = root.toString();
		d(TAG, "sendTerminalInfo : " + data);

		// Web Socketでテキストデータ送信
		websocket.sendText(data);

		d(TAG, "sendTerminalInfo : end");
		return true;
	}
	
	public interface Callbacks extends BaseTask.Callbacks {
		void onDownloadCompleted(String jsonStr);

		void onDownloadFailed();

		void onSendDeviceInfoComplete();
	}

    
}
