/*
 * Turns a version check response into one of three calls: status 0 passes the server's version to
 * onOK, WRONG_VERSION (201) passes it to onNG(String), and any other status goes to onNG(int).
 */
package jp.co.obbetec.konnect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * クライアントアプリ側のKONNECTのバージョンチェック結果を受け取るためのコールバックです。
 */
abstract class KcCheckVersionCallback implements KcBaseCallback {

	@Override
	public void invoke(int errorCode, JSONObject data) throws JSONException {
		if (errorCode == 0) {
			// 受理されました
			String serverVersion = data.getString("version"); //$NON-NLS-1$
			onOK(serverVersion);
		} else if (errorCode == KONNECTErrors.CommonError.WRONG_VERSION) {
			// 201エラーの場合、サーバ側のバージョンを渡す
			String serverVersion = data.getString("version"); //$NON-NLS-1$
			onNG(serverVersion);
		} else {
			// その他のエラー
			onNG(errorCode);
		}
	}

	/**
	 * バージョンチェックに成功したときに呼び出されます。
	 * @param serverVersion サーバ側のKONNECT Dataのバージョン
	 */
	public abstract void onOK(String serverVersion);
	
	/**
	 * バージョンチェックに失敗したときに呼び出されます。
	 * @param serverVersion サーバ側のKONNECT Dataのバージョン
	 */
	public abstract void onNG(String serverVersion);
}
