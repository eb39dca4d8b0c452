/*
 * Parses a public room search: on status 0 the roomIds array becomes a list of strings for onOK,
 * and a missing roomIds key throws JSONException; other statuses go to onNG.
 */
package jp.co.obbetec.konnect;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * パブリックルームを検索するAPIを呼び出すときに使用するコールバックです。
 */
abstract class KcFindPublicRoomsCallback implements KcBaseCallback {
	@Override
	public void invoke(int errorCode, JSONObject data) throws JSONException {
		if (errorCode == 0) {
			final List<String> roomIds = Util.convertJSONStringArray(data.getJSONArray("roomIds"));
			onOK(roomIds);
		} else {
			onNG(errorCode);
		}
	}

	/**
	 * 登録されているパブリックルームが見つかったときに呼び出されます。
	 * 
	 * @param roomIds 見つかったパブリックルームのID一覧
	 */
	public abstract void onOK(List<String> roomIds);
}
