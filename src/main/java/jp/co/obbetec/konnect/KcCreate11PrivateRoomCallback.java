/*
 * Parses a one-to-one private room response: on status 0 it requires roomId and the boolean online
 * and passes both to onOK. If either key is missing, getString or getBoolean throws JSONException.
 * Other statuses go to onNG.
 */
package jp.co.obbetec.konnect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 1対1のプライベートルームを作るAPIを呼び出すときに使用するコールバックです。
 */
abstract class KcCreate11PrivateRoomCallback implements KcBaseCallback {
	@Override
	public void invoke(int errorCode, JSONObject data) throws JSONException {
		if (errorCode == 0) {
			final String roomId = data.getString("roomId");
			final boolean otherUserOnline = data.getBoolean("online");
			onOK(roomId, otherUserOnline);
		} else {
			onNG(errorCode);
		}
	}

	/**
	 * 1対1のプライベートルームの新規作成に成功したときに呼び出されます。
	 * 
	 * @param newRoomId 新規作成されたルームのID
	 * @param isOtherUserOnline 対象となる他ユーザーがオンラインかどうか
	 */
	public abstract void onOK(String newRoomId, boolean isOtherUserOnline);
}
