package jp.co.obbetec.konnect;

/**
 * KONNECTライブラリの内部メソッドを他のJARからも呼び出せるようにするためのスタブクラス。
 * 
 * 本クラスは通常のSDK利用では使いません。
 */
public class KONNECTStub {

	/**
	 * KONNECTライブラリの内部用メソッドです。
	 * 
	 * 通常のSDK利用では使用しないでください。
	 * 
	 * @return KONNECTライブラリの認証情報
	 */
	public static String getKONNECTAuth() {
		// This returns null when the library is not initialised or no user is logged in.
		if (KONNECT.getInstance() != null) {
			User user = KONNECT.getInstance().getMe();
			if (user != null) {
				// The value starts with a comma, for example ",u1,tk" for user u1 with token tk.
				return ("," + user.getId() + "," + user.getToken()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return null;
	}

	/**
	 * メール表示用のKONNECTの認証情報を返します。
	 * 
	 * @return KONNECTの認証情報
	 */
	public static String getKONNECTAuthToSendEmail() {
		if (KONNECT.getInstance() != null) {
			User user = KONNECT.getInstance().getMe();
			if (user != null) {
				return "User ID: " + user.getId() + "\n" + "Token: " + user.getToken(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
		}
		// This never returns null; a fixed message stands in when no user is available.
		return "Authentication data is not available."; //$NON-NLS-1$
	}
	
	/**
	 * @param msg
	 * @return メッセージに渡されているデータ
	 */
	public static String getData(Msg msg) {
		return msg.getData();
	}
}
