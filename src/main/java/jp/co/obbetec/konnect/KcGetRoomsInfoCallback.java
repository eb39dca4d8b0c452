/*
 * On status 0 each element of the roomsInfo array becomes a RoomInfo through its JSON constructor,
 * in array order, and the results reach onOK as an array. An empty array gives an empty one, and
 * other statuses go to onNG.
 */
package jp.co.obbetec.konnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ルームの一覧を取得するAPIを呼び出すときに使用するコールバックです。
 */
abstract class KcGetRoomsInfoCallback implements KcBaseCallback {
	@Override
	public void invoke(int errorCode, JSONObject data) throws JSONException {
		if (errorCode == 0) {
			List<RoomInfo> list = new ArrayList<RoomInfo>();
			JSONArray array = data.getJSONArray("roomsInfo"); //$NON-NLS-1$
			for (int i = 0; i < array.length(); i++) {
				JSONObject elm = array.getJSONObject(i);
				list.add(new RoomInfo(elm));
			}
			onOK(list.toArray(new RoomInfo[list.size()]));
		} else {
			onNG(errorCode);
		}
	}

	/**
	 * ルームの情報を取得したときに呼び出されます。
	 * 
	 * @param roomsInfo
	 * 存在するルーム一覧
	 */
	public abstract void onOK(RoomInfo[] roomsInfo);
}
