/*
 * Reads one push option per element of the rooms array, in array order, and passes them as an
 * array to onSuccess; other statuses go to onNG.
 */
package jp.co.obbetec.konnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザーのプッシュオプションを取得するAPIを呼び出すときに使用するコールバックです。
 */
abstract class KcGetPushOptionCallback implements KcBaseCallback {
	@Override
	public void invoke(int errorCode, JSONObject data) throws JSONException {
		if (errorCode == 0) {
			List<Room.PushOption> list = new ArrayList<Room.PushOption>();
			JSONArray array = data.getJSONArray("rooms"); //$NON-NLS-1$
			for (int i = 0; i < array.length(); i++) {
				JSONObject elm = array.getJSONObject(i);
				// A room without pushStatus is treated as DISABLE, and the code is then mapped by
				// Room.PushOption.fromCode.
				int code = elm.optInt("pushStatus", Room.PushOption.DISABLE.mCode); //$NON-NLS-1$

				list.add(Room.PushOption.fromCode(code));
			}
			onSuccess(list.toArray(new Room.PushOption[list.size()]));
		} else {
			onNG(errorCode);
		}
	}

	/**
	 * プッシュオプションの取得に成功したときに呼び出されます。
	 * 
	 * @param pushOptions
	 * ユーザーのプッシュオプション
	 */
	public abstract void onSuccess(Room.PushOption[] pushOptions);
}
