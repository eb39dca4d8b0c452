package jp.co.obbetec.konnect;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;

class UploadEngine {
	private static final String TAG = UploadEngine.class.getSimpleName();

	/**
	 * multipart/form-dataでアップロードします。成功するとサーバの応答本文をonSuccess()に渡します
	 * @param executeNow trueならすぐにアップロードを開始する(falseなら返したControllerのexecute()で開始)
	 */
	public static KONNECT.Controller upload(final String uploadUrl, final Map<String, InputStreamBody> fileParams, final Map<String, String> stringParams, boolean executeNow, final boolean validateSSLCertificate, final KONNECT.UploadCallback callback) {
		// Every task built by generate() runs the same upload with the captured arguments.
		KONNECT.Controller controller = new KONNECT.Controller() {
			@Override
			protected ControllableAsyncTask generate() {
				return new ControllableAsyncTask() {
					@Override
					protected void doInBackground() {
						// The task itself is passed so the upload can poll its cancel flag.
						upload(this, uploadUrl, fileParams, stringParams, validateSSLCertificate, callback);
					}
				};
			}
		};
		if (executeNow)
			controller.execute();
		return controller;
	}

	private static void upload(final ControllableAsyncTask task, String uploadUrl, Map<String, InputStreamBody> fileParams, Map<String, String> stringParams, boolean validateSSLCertificate, final KONNECT.UploadCallback callback) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		// Both maps must be non-null; an empty map just adds no parts.
		for(String key : fileParams.keySet())
			builder.addPart(key, fileParams.get(key));
		for(String key : stringParams.keySet())
			builder.addTextBody(key, stringParams.get(key) == null ? "" : stringParams.get(key), ContentType.create("text/plain", StandardCharsets.UTF_8));
		HttpEntity entity = builder.build();

		HttpURLConnection connection = null;
		OutputStream output = null;
		InputStream input = null;
		try {
			// A task cancelled before it starts opens no connection, and the catch below reports
			// onCancel().
			if(task.isCancelled())
				throw new InterruptedIOException("cancelled");
			connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
			// The cast holds because openConnection() returns an HttpsURLConnection for an https
			// URL.
			if (SSLCertificateUtils.isHttpsUrl(uploadUrl) && !validateSSLCertificate) {
				((HttpsURLConnection) connection).setSSLSocketFactory(SSLCertificateUtils.getSSLSocketFactoryIgnoreSSLCertificate());
				((HttpsURLConnection) connection).setHostnameVerifier(SSLCertificateUtils.getHostnameVerifierIgnoreSSLCertificate());
			}
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Chunked mode with 0 uses the default chunk size, so the body is streamed without
			// computing Content-Length first.
			connection.setChunkedStreamingMode(0);
			// This value carries the multipart boundary chosen by the builder, which must match
			// what writeTo() emits.
			connection.setRequestProperty("Content-Type", entity.getContentType().getValue());

			// 書き込んだバイト数を通知しながら送信する。キャンセルされたら中断
			output = new FilterOutputStream(connection.getOutputStream()) {
				long transferred = 0;

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					// Cancellation is checked on every write, so the upload stops at the next
					// chunk the entity writes.
					if(task.isCancelled())
						throw new InterruptedIOException("cancelled");
					out.write(b, off, len);
					// The count is cumulative; three writes of 4096 bytes report 4096, 8192 and
					// 12288. No total is given.
					transferred += len;
					if(callback != null)
						callback.onProgress(transferred);
				}

				@Override
				public void write(int b) throws IOException {
					// Single bytes go through the array path so they are counted and checked for
					// cancellation too.
					write(new byte[] { (byte) b }, 0, 1);
				}
			};
			entity.writeTo(output);
			// Closing ends the chunked body; the response code is read only after that.
			output.close();

			// Any status but 200, other 2xx codes included, is reported as an error.
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "Failed to upload: http status code = " + connection.getResponseCode());
				// Output is already closed and no input was opened yet, so only the connection
				// needs releasing.
				release(null, null, connection);
				if(callback != null)
					callback.onError();
				return;
			}

			input = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// The whole reply is held in memory before being decoded as UTF-8.
			while((count = input.read(buffer)) != -1)
				reply.write(buffer, 0, count);
			release(input, output, connection);
			if(callback != null)
				callback.onSuccess(new String(reply.toByteArray(), StandardCharsets.UTF_8));
		} catch(IOException e) {
			// Cancellation is decided by the flag, not the exception type, so any I/O error after
			// cancel() is reported as onCancel().
			release(input, output, connection);
			if(task.isCancelled()) {
				Log.i(TAG, "Upload cancelled: " + uploadUrl);
				if(callback != null)
					callback.onCancel();
			} else {
				Log.e(TAG, "Failed to upload to " + uploadUrl, e);
				if(callback != null)
					callback.onError();
			}
		}
	}

	private static void release(InputStream input, OutputStream output, HttpURLConnection connection) {
		try {
			if(output != null)
				output.close();
			if(input != null)
				input.close();
		} catch(IOException e) { }
		if(connection != null)
			connection.disconnect();
	}
}
