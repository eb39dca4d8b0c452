/*
 * Parses a group private room response. On status 0 it takes roomId, splits the comma-joined
 * userIds string with Util.split, converts the onlines array with Util.convertJSONBooleanArray and
 * passes all three to onOK; other statuses go to onNG.
 */
package jp.co.obbetec.konnect;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 複数対象とのプライベートルームを作るAPIを呼び出すときに使用するコールバックです。
 */
abstract class KcCreateGroupPrivateRoomCallback implements KcBaseCallback {
	@Override
	public void invoke(int errorCode, JSONObject data) throws JSONException {
		if (errorCode == 0) {
			final String roomId = data.getString("roomId");
			// Arrays.asList gives a fixed-size list, so callers cannot add or remove IDs.
			final List<String> validOtherUserIds = Arrays.asList(Util.split(data.getString("userIds"), ","));
			final List<Boolean> onlines = Util.convertJSONBooleanArray(data.getJSONArray("onlines"));
			onOK(roomId, validOtherUserIds, onlines);
		} else {
			onNG(errorCode);
		}
	}

	/**
	 * プライベートルームの新規作成に成功したときに呼び出されます。
	 * 
	 * @param newRoomId 新規作成されたルームのID
	 * @param validOtherUserIds 有効な他ユーザーID
	 * @param otherUserOnlines 対象となる他ユーザーがそれぞれオンラインかどうか
	 */
	public abstract void onOK(String newRoomId, List<String> validOtherUserIds, List<Boolean> otherUserOnlines);
}
