/*
 * On status 0 the whole response object goes to AccountConfig.fromJson and the result to onOK;
 * other statuses go to onNG.
 */
package jp.co.obbetec.konnect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アカウント設定を取得するAPIを呼び出すときに使用するコールバックです。
 */
abstract class KcGetAccountConfigCallback implements KcBaseCallback {
	@Override
	public void invoke(int errorCode, JSONObject data) throws JSONException {
		if (errorCode == 0) {
			onOK(AccountConfig.fromJson(data));
		} else {
			onNG(errorCode);
		}
	}

	/**
	 * アカウント設定を取得したときに呼び出されます。
	 * 
	 * @param accountConfig 取得したアカウント設定
	 */
	public abstract void onOK(AccountConfig accountConfig);
}
