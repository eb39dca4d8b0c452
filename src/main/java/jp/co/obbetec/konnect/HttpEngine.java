/*
 * Runs one HTTP request on a background thread and passes the whole response body, decoded with
 * the platform default charset, to the callback. httpParams are appended to the URL as query
 * parameters for every method, not sent as a request body.
 */
package jp.co.obbetec.konnect;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

class HttpEngine {
	private static final String TAG = HttpEngine.class.getSimpleName();
	
	public static void execute(final String method, final String urlString, final Map<String, String> httpParams, final boolean validateSSLCertificate, final KONNECT.HttpCallback callback) {
		FileLoadUtils.executeOnAsyncThread(new Runnable() {
			public void run() {
				Uri.Builder builder = Uri.parse(urlString).buildUpon();
				for(String key : httpParams.keySet())
					builder.appendQueryParameter(key, httpParams.get(key));
				String fullUrlString = builder.build().toString();
				try {
					URL url = new URL(fullUrlString);
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod(method);
					if (SSLCertificateUtils.isHttpsUrl(fullUrlString) && !validateSSLCertificate) {
						((HttpsURLConnection) connection).setSSLSocketFactory(SSLCertificateUtils.getSSLSocketFactoryIgnoreSSLCertificate());
						((HttpsURLConnection) connection).setHostnameVerifier(SSLCertificateUtils.getHostnameVerifierIgnoreSSLCertificate());
					}
					connection.connect();
					// HttpURLConnection throws from getInputStream for status 400 and above, so
					// those responses reach onError and onSuccess only sees codes below 400.
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					while(true) {
						byte[] buff = new byte[1024];
						int ret = in.read(buff);
						if(ret < 0) break;
						out.write(buff, 0, ret);
					}
					// callback must be non-null, and it runs on the background thread, not the
					// caller's thread.
					callback.onSuccess(connection.getResponseCode(), new String(out.toByteArray()));
				} catch(IOException e) {
					Log.e(TAG, e.getMessage(), e);
					callback.onError();
				}
			}
		});
	}

}
