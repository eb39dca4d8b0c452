/*
 * Parses an invite response. On status 0 it splits the comma-joined userIds string with
 * Util.split, copies the onlines JSON array into a boolean array and passes both to onOK; other
 * statuses go to onNG.
 */
package jp.co.obbetec.konnect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 招待APIを呼び出すときに使用するコールバックです。
 */
abstract class KcInviteCallback implements KcBaseCallback {
	@Override
	public void invoke(int errorCode, JSONObject data) throws JSONException {
		if (errorCode == 0) {
			String[] userIds = Util.split(data.getString("userIds"), ","); //$NON-NLS-1$
			JSONArray jarrOnlines = data.getJSONArray("onlines"); //$NON-NLS-1$
			boolean[] onlines = new boolean[jarrOnlines.length()]; 
			for (int i = 0; i < jarrOnlines.length(); i++) {
				// getBoolean throws JSONException for an element that cannot be read as a boolean.
				onlines[i] = jarrOnlines.getBoolean(i);
			}
			onOK(userIds, onlines);
		} else {
			onNG(errorCode);
		}
	}

	/**
	 * 招待に成功したときに呼び出されます。
	 * 
	 * @param userIds
	 * 招待した対象ユーザーのIDのリスト。
	 * @param onlines
	 * 対象となる他ユーザーがそれぞれオンラインかどうか
	 */
	public abstract void onOK(String[] userIds, boolean[] onlines);
}
