/*
 * Reduces a response to success or failure: status 0 calls onOK, any other value calls onNG, and
 * the JSON is ignored.
 */
package jp.co.obbetec.konnect;

import org.json.JSONObject;

/**
 * 成功・失敗のみを受け取るコールバックです。
 */
abstract class KcCallback implements KcBaseCallback {
	@Override
	public void invoke(int errorCode, JSONObject ignored) {
		if (errorCode == 0) {
			onOK();
		} else {
			onNG(errorCode);
		}
	}

	public abstract void onOK();
}
