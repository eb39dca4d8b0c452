/*
 * Contract for API responses: invoke receives the status and parsed result, and onNG receives a
 * failure code.
 */
package jp.co.obbetec.konnect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基本コールバックです。
 */
interface KcBaseCallback {
	void invoke(int status, JSONObject result) throws JSONException;
	void onNG(int errorCode);
}
