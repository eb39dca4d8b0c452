/*
 * On status 0 each element of the users array becomes an OtherUserInfo through its JSON
 * constructor, and the list reaches onOK as an array in the same order. A missing users key throws
 * JSONException, and other statuses go to onNG.
 */
package jp.co.obbetec.konnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザー情報のAPIを呼び出すときに使用するコールバックです。
 */
abstract class KcOtherUserInfoCallback implements KcBaseCallback {
	@Override
	public void invoke(int errorCode, JSONObject data) throws JSONException {
		if (errorCode == 0) {
			List<OtherUserInfo> ret = new ArrayList<OtherUserInfo>();
			JSONArray infos = data.getJSONArray("users"); //$NON-NLS-1$
			for (int i = 0; i < infos.length(); i++) {
				ret.add(new OtherUserInfo(infos.getJSONObject(i)));
			}
			onOK(ret.toArray(new OtherUserInfo[ret.size()]));
		} else {
			onNG(errorCode);
		}
	}

	/**
	 * 登録されているユーザーが見つかったときに呼び出されます。
	 * 
	 * @param users
	 * 存在するユーザーのリスト。
	 */
	public abstract void onOK(OtherUserInfo[] users);
}
