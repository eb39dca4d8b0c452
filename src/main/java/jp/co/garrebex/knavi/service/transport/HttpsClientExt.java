/*
 * Makes blocking HTTPS calls: a GET that returns the response body as one string, and two POSTs
 * that each send the literal body "{}". The POST target URLs are static, set through the static
 * setters and shared by every instance, so they must be set before postMessage or
 * postAndReceiveMessage is called. Each call opens its connection into the one mHttpsURLConnection
 * field. Failures are logged, never thrown; the GET returns null and the POSTs return nothing.
 */
package jp.co.garrebex.knavi.service.transport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jp.co.garrebex.knavi.service.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpsClientExt {

    /**
     * Uses the literal class, so subclasses also log under "HttpsClientExt".
     */
    protected final String TAG = HttpsClientExt.class.getSimpleName();

    /**
     * Overwritten by each request, so overlapping calls on one instance replace each other's
     * connection.
     */
    protected HttpsURLConnection mHttpsURLConnection = null;

    // コールバック
    protected Callbacks mCallbacks = null;

    /**
     * Static, so one setter call changes the target URL for every instance.
     */
    protected static String mReceptionUrl = null;
    protected static String mUserInfoSetUrl = null;

    //**** コンストラクタ ****

    /** コンストラクタ */
    public HttpsClientExt(Callbacks i_callbacks){
        // コードバック保持
        mCallbacks = i_callbacks;
    }

    public static void setReceptionUrl(String i_url) {
        mReceptionUrl = i_url;
    }
    public static void setUserInfoSetUrl(String i_url) {
        mUserInfoSetUrl = i_url;
    }

    /**
     * 設定されている受信用URLを取得する。<br>
     */
    public static String getLastReceptionUrl() {
        // Returns the last value passed to setReceptionUrl, or null if it was never set.
        return mReceptionUrl;
    }

    //**** コールバック・インターフェース ****

    /**
     * コールバック用インターフェース定義
     */
    public interface Callbacks {
    }

    //**** パブリック・メソッド ****

    /**
     * Json取得リクエスト<br>
     */
    public String getExternalJsonFile(String i_url) {

        String jsonData;

        try{
            URL url = new URL(i_url);
            // The URL must use https, since the connection is cast to HttpsURLConnection.
            mHttpsURLConnection = (HttpsURLConnection)url.openConnection();
            mHttpsURLConnection.setRequestMethod("GET");
            mHttpsURLConnection.setInstanceFollowRedirects(false);
            mHttpsURLConnection.setRequestProperty("Accept-Language", "jp");
            // No connect or read timeout is set here, so the calling thread waits as long as the
            // platform defaults allow.
            mHttpsURLConnection.connect(); // 接続と同時に送信

            // 受信データ処理
            // InputStreamを読み込む
            InputStream inputSteam = mHttpsURLConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputSteam));
            StringBuffer stringBuffer = new StringBuffer();
            // 受信データを格納する
            String receivedString;
            // readLine drops line breaks, so multi-line JSON is joined into one line with nothing
            // between the lines.
            while ((receivedString = bufferedReader.readLine()) != null) {
                stringBuffer.append(receivedString);
            }
            jsonData = stringBuffer.toString();

            return jsonData;

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Returned for any IOException, including codes of 400 or more, where getInputStream
        // throws.
        return null;
    }



    public void postMessage() {
        try {
            // If the URL was never set, new URL(null) throws MalformedURLException, which is
            // logged by the IOException handler.
            URL url = new URL(mUserInfoSetUrl);
            mHttpsURLConnection = (HttpsURLConnection)url.openConnection();
            mHttpsURLConnection.setRequestMethod("POST");
            mHttpsURLConnection.setDoOutput(true);

            OutputStreamWriter osw = new OutputStreamWriter(mHttpsURLConnection.getOutputStream());
            // The body is always the empty JSON object, sent with no Content-Type header set here.
            osw.write("{}");
            osw.flush();
            // The writer is closed before getResponseCode so the body is complete when the request
            // goes out.
            osw.close();

            int responseCode = mHttpsURLConnection.getResponseCode();
            // On 200 nothing is read or returned; only non-200 codes lead to further work.
            if (responseCode != 200) {
                Log.e(TAG, "error : " + responseCode);

                InputStream errorStream = mHttpsURLConnection.getErrorStream();
                // With no error body there is nothing to log, so the method returns quietly.
                if (errorStream == null) {
                    return;
                }
                BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorStream));
                StringBuffer errorBuffer = new StringBuffer();
                String errorString;
                while ((errorString = errorReader.readLine()) != null) {
                    errorBuffer.append(errorString);
                }
                Log.e(TAG, "Error received(txt) : " + errorBuffer.toString());
                return;
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void postAndReceiveMessage() {
        try {
            // If the reception URL was never set, this throws MalformedURLException, which the
            // IOException handler logs.
            URL url = new URL(mReceptionUrl);
            mHttpsURLConnection = (HttpsURLConnection)url.openConnection();
            mHttpsURLConnection.setRequestMethod("POST");
            mHttpsURLConnection.setDoOutput(true);

            OutputStreamWriter osw = new OutputStreamWriter(mHttpsURLConnection.getOutputStream());
            osw.write("{}");
            osw.flush();
            osw.close();

            int responseCode = mHttpsURLConnection.getResponseCode();
            // After the error body is logged, execution falls through to getInputStream, which
            // throws for codes of 400 or more.
            if (responseCode != 200) {
                Log.e(TAG, "error : " + responseCode);

                InputStream errorStream = mHttpsURLConnection.getErrorStream();
                BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorStream));
                StringBuffer errorBuffer = new StringBuffer();
                String errorString;
                while ((errorString = errorReader.readLine()) != null) {
                    errorBuffer.append(errorString);
                }
                Log.e(TAG, "Error received(txt) : " + errorBuffer.toString());
            }

            // 受信データ処理
            // InputStreamを読み込む
            InputStream inputSteam = mHttpsURLConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputSteam));
            StringBuffer stringBuffer = new StringBuffer();
            // 受信データを格納する
            String receivedString;
            while ((receivedString = bufferedReader.readLine()) != null) {
                stringBuffer.append(receivedString);
            }

            // 受信JSONの形式確認
            new JSONObject(stringBuffer.toString());

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch(JSONException e) {
            Log.e(TAG, "Illegal data received ?");
            Log.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            // Catches anything else, such as a null error stream, so this method never throws.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * NoCheckSSLFactory の取得
     */
    private static SSLSocketFactory createNoCheckSSLFactory() throws Exception {
        TrustManager[] trustAllCerts = new TrustManager[] { new NoCheckX509TrustManager() };

        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, new SecureRandom());

        return sc.getSocketFactory();
    }


    /**
     * TrustManager
     */
    private static class NoCheckX509TrustManager implements X509TrustManager {
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
        public void checkClientTrusted(X509Certificate[] certs, String authType) {
        }
        public void checkServerTrusted(X509Certificate[] certs, String authType) {
        }
    }

    /**
     * HostnameVerifier
     */
    private static class NoCheckHostnameVerifier implements HostnameVerifier {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }
}
