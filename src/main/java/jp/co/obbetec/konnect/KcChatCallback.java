/*
 * Handles a chat send response: on status 0 it reads msgId and passes it to onOK together with a
 * timestamp that Util.extractUnixTimeFromMongoDbId derives from that ID; other statuses go to
 * onNG.
 */
package jp.co.obbetec.konnect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat APIを呼んだときの用のコールバックです。
 */
abstract class KcChatCallback implements KcBaseCallback {
	@Override
	public void invoke(int errorCode, JSONObject data) throws JSONException {
		if (errorCode == 0) {
			final String msgId = data.getString("msgId");
			onOK(msgId, Util.extractUnixTimeFromMongoDbId(msgId));
		} else {
			onNG(errorCode);
		}
	}

	/**
	 * 送信（差し込み）に成功したときに呼び出されます。
	 * 
	 * @param msgId メッセージID
	 * @param timestamp メッセージIDから取り出した時刻（UNIXタイムスタンプ）です。
	 */
	public abstract void onOK(String msgId, int timestamp);
}
