/*
 * Downloads a file into a caller-supplied stream on a background thread, serving it from a copy in
 * the app cache directory when one exists. On a cache miss it fetches the URL with httpParams
 * appended as query parameters. Each chunk goes to both the cache file and the output, so the next
 * request with the same key is served locally. The caller's output stream is closed here, and the
 * callback, when given, ends with onSuccess or onError.
 */
package jp.co.obbetec.konnect;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import junit.framework.Assert;

class DownloadEngine {
	private static final String TAG = DownloadEngine.class.getSimpleName();
	
	public static void download(final Context context, final String fileCacheKey, final OutputStream output, final String downloadUrl, final Map<String, String> httpParams, final boolean validateSSLCertificate, final KONNECT.DownloadCallback callback) {
		Assert.assertNotNull(output);
		Assert.assertNotNull(fileCacheKey);
		FileLoadUtils.executeOnAsyncThread(new Runnable() {
			
			@Override
			public void run() {
				
				// The cache file name depends only on fileCacheKey, so the same key returns cached
				// bytes even if downloadUrl or httpParams differ. An empty file counts as a miss.
				File cacheFile = new File(context.getCacheDir(), getCacheFilename(fileCacheKey));
				if(cacheFile.exists() && cacheFile.length() > 0) {
					FileInputStream input = null;
					try {
						input = new FileInputStream(cacheFile);
						byte[] buffer = new byte[1024];
						int count;
						while((count = input.read(buffer)) != -1)
							output.write(buffer, 0, count);
						release(input, output, null, null);
						if(callback != null)
							callback.onSuccess();
						return;
					} catch(IOException e) {
						android.util.Log.e(TAG, "Failed to read data from cache", e);
						release(input, output, null, null);
					}
				}
				
				Uri.Builder builder = Uri.parse(downloadUrl).buildUpon();
				for(String key : httpParams.keySet())
					builder.appendQueryParameter(key, httpParams.get(key));
				String fullUrl = builder.build().toString();
				
				InputStream input = null;
				OutputStream cacheFileOutput = null;
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(fullUrl).openConnection();
					if (SSLCertificateUtils.isHttpsUrl(fullUrl) && !validateSSLCertificate) {
						((HttpsURLConnection) connection).setSSLSocketFactory(SSLCertificateUtils.getSSLSocketFactoryIgnoreSSLCertificate());
						((HttpsURLConnection) connection).setHostnameVerifier(SSLCertificateUtils.getHostnameVerifierIgnoreSSLCertificate());
					}
					connection.connect();
					
					// Any status other than 200 ends with onError before the cache file is opened,
					// so no cache entry is created.
					if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						release(null, output, null, connection);
						if(callback != null)
							callback.onError();
						return;
					}
					
					input = connection.getInputStream();
					cacheFileOutput = new FileOutputStream(cacheFile);
					
					byte[] buffer = new byte[1024];
					int count;
					long total = 0;
					// getContentLength returns -1 when the length is unknown, and progress is then
					// skipped. For example, 512 of 2048 bytes gives 512 * 100 / 2048 = 25 percent;
					// total is a long so the product does not overflow on large files.
					int fileLength = connection.getContentLength();
					while((count = input.read(buffer)) != -1) {
						cacheFileOutput.write(buffer, 0, count);
						output.write(buffer, 0, count);
						
						total += count;
						if(fileLength > 0 && callback != null)
							callback.onProgress((int) (total * 100 / fileLength));
					}
					release(input, output, cacheFileOutput, connection);
					if(callback != null)
						callback.onSuccess();
				} catch(Exception e) {
					android.util.Log.e(TAG, "Failed to download file with id: " + fileCacheKey, e);
					release(input, output, cacheFileOutput, connection);
					// Removing the partly written file keeps a truncated download from being
					// served as a cache hit next time.
					cacheFile.delete();
					if(callback != null)
						callback.onError();
				}
			}
			
			
			// Closes whichever resources are non-null, including the caller's output stream, and
			// ignores any IOException raised while closing.
			private void release(InputStream input, OutputStream output, OutputStream cacheFileOutput, HttpURLConnection connection) {
				try {
					if(output != null) {
						output.flush();
						output.close();
					}
					
					if(cacheFileOutput != null) {
						cacheFileOutput.flush();
						cacheFileOutput.close();
					}
					
					if(input != null)
						input.close();
					
					if(connection != null)
						connection.disconnect();
				} catch(IOException e) { }
			}
			
		});
	}
	
	/**
	 * For example, key abc maps to the file name konnect_abc.
	 */
	private static String getCacheFilename(String id) {
		return "konnect_" + id;
	}
}
