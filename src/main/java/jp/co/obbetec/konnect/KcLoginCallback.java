/*
 * Parses a login response into the arguments of onOK, turning the privateRooms array into
 * PrivateRoom objects; other statuses go to onNG.
 */
package jp.co.obbetec.konnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログインのAPIを呼び出すときに使用するコールバックです。
 */
abstract class KcLoginCallback implements KcBaseCallback {
	@Override
	public void invoke(int errorCode, JSONObject data) throws JSONException {
		if (errorCode == 0) {
			// version and domainId are optional and become "" when absent, and permitLevel
			// defaults to 0. cookie, chatEnabled, pushEnabled, blockeeIds and privateRooms are
			// required, and a missing one throws JSONException before onOK runs.
			final String serverVersion = data.optString("version"); //$NON-NLS-1$
			// The session token is read from the cookie key.
			final String token = data.getString("cookie"); //$NON-NLS-1$
			final boolean chatEnabled = data.getBoolean("chatEnabled"); //$NON-NLS-1$
			final boolean pushEnabled = data.getBoolean("pushEnabled"); //$NON-NLS-1$
			final String domainId = data.optString("domainId"); //$NON-NLS-1$
			final int permitLevel = data.optInt("permitLevel", 0); //$NON-NLS-1$
			final List<String> blockeeIds = Util.convertJSONStringArray(data.getJSONArray("blockeeIds")); //$NON-NLS-1$
			final List<PrivateRoom> privateRooms = convertPrivateRooms(data.getJSONArray("privateRooms")); //$NON-NLS-1$
			onOK(serverVersion, token, chatEnabled, pushEnabled, domainId, permitLevel, blockeeIds, privateRooms);
		} else {
			onNG(errorCode);
		}
	}

	/**
	 * Builds one PrivateRoom per array element through its JSON constructor, keeping array order;
	 * an empty array gives an empty list.
	 */
	private static List<PrivateRoom> convertPrivateRooms(JSONArray ja) throws JSONException {
		List<PrivateRoom> ret = new ArrayList<PrivateRoom>();
		for (int i = 0; i < ja.length(); i++) {
			ret.add(new PrivateRoom(ja.getJSONObject(i)));
		}
		return ret;
	}

	@Override
	public abstract void onNG(int errorCode);

	/**
	 * ログインに成功したときに呼び出されます。
	 * 
	 * @param serverVersion サーバーのバージョン
	 * @param token トークン
	 * @param isChatEnabled チャットできるかどうか
	 * @param isPushEnabled プッシュ通知を受け取るかどうか
	 * @param domainId ドメインID
	 * @param permitLevel 権限レベル
	 * @param blockeeUserIds ブロック対象のユーザーID一覧
	 * @param privateRooms 既存のプライベートルームの一覧
	 */
	public abstract void onOK(String serverVersion, String token, boolean isChatEnabled, boolean isPushEnabled, String domainId, int permitLevel, List<String> blockeeUserIds, List<PrivateRoom> privateRooms);
}
