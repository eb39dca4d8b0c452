package jp.co.obbetec.konnect;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL証明書の検証をしない接続(自己証明書のサーバ用)のためのユーティリティ
 */
class SSLCertificateUtils {

	private SSLCertificateUtils() {}

	static boolean isHttpsUrl(String url) {
		return url != null && url.toLowerCase().startsWith("https://");
	}

	/**
	 * どの証明書も信頼するSSLSocketFactoryを返します
	 */
	static SSLSocketFactory getSSLSocketFactoryIgnoreSSLCertificate() {
		TrustManager tm = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { tm }, new SecureRandom());
			return context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			// Checked errors are rethrown unchecked, so callers never get a null factory and need
			// no try block.
			throw new RuntimeException(e);
		}
	}

	/**
	 * どのホスト名も受け入れるHostnameVerifierを返します
	 */
	static HostnameVerifier getHostnameVerifierIgnoreSSLCertificate() {
		return new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};
	}
}
