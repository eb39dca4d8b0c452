/*
 * Fetches a text document over HTTP on a background thread and reports it through Callbacks.
 * getJson starts a new thread running Getter, which calls getExternalFile and passes the body, or
 * null on any failure, to onExternalFileReceived, followed by onHttpError when it was null.
 * Callbacks therefore run on that worker thread, not on the caller's. postSynthesisVoice is a
 * separate synchronous POST kept in the shared mHttpURLConnection field.
 */
package jp.co.garrebex.knavi.service.transport;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class HttpClientExt {

    /**
     * Uses the literal class, so subclasses also log under "HttpClientExt".
     */
    protected final String TAG = HttpClientExt.class.getSimpleName();

    // HTTP接続
    protected HttpURLConnection mHttpURLConnection = null;

    // コールバック
    protected Callbacks mCallbacks = null;

    //**** コンストラクタ ****

    /** コンストラクタ */
    public HttpClientExt(Callbacks i_callbacks){
        // コードバック保持
        mCallbacks = i_callbacks;
    }

    //**** コールバック・インターフェース ****

    /**
     * コールバック用インターフェース定義
     */
    public interface Callbacks {

        /**
         * 外部 json取得完了<br>
         * （注）取得に失敗した場合は引数に null が設定される。
         *
         * @param i_filePath 取得した文字列
         */
        abstract public void onExternalFileReceived(String i_filePath);

        /** 取得に失敗した場合に呼ばれる */
        abstract public void onHttpError();
    }

    //**** インナークラス ****

    /** 外部ファイル取得用スレッド */
    public class Getter implements Runnable {

    	/** URL */
    	protected String mUrlString = null;

        /**
         * コンストラクタ
         * @param   i_urlString
         */
        public Getter(String i_urlString) {
            mUrlString = i_urlString;
        }

        /**
         * 取得処理
         */
        @Override
        public void run(){
            // Http通信で取得する
            String jsonString = getExternalFile(mUrlString);
            // 結果をコールバックで通知する
            if (mCallbacks != null) {
                // The result is delivered even when null, so on failure both callbacks fire, in
                // this order.
                mCallbacks.onExternalFileReceived(jsonString);
                if (jsonString == null) {
                    mCallbacks.onHttpError();
                }
            }
        }
    }

    //**** パブリック・メソッド ****

    /**
     * JSON取得要求<br>
     * なお、本メソッドで起動した処理は、callback interface の
     * {@link Callbacks#onExternalFileReceived(String)} で結果が返却されることに注意。
     * @param i_url
     */
    public void getJson(String i_url) {
        // Each call starts its own unpooled thread and keeps no reference to it, so a request
        // cannot be cancelled or joined.
        Thread thread = new Thread(new Getter(i_url));
        thread.start();
    }

    //**** プロテクテッド・メソッド ****

    /**
     * 外部ファイル取得<br>
     * サーバへ取得要求を HttpUrlConnection を使って送信する。<br>
     * @param i_urlString  取得要求を送るURL
     */
    private String getExternalFile(String i_urlString) {
        Log.d(TAG, "GET : " + i_urlString);
        try{
            URL url = new URL(i_urlString);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            // Only the connect timeout is set; the read timeout stays at the default of 0 (no
            // limit), so a stalled read blocks this thread.
            connection.setConnectTimeout(5 * 1000);	//TODO: タイムアウト時間定数化
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept-Language", "jp");

            // 送信
            connection.connect();

            int responseCode = connection.getResponseCode();
            // A non-200 code is only logged; for codes of 400 or more getInputStream then throws
            // IOException and the method returns null.
            if (responseCode != 200) {
                Log.e(TAG, "error : " + responseCode);
            }

            // 受信データ処理
            // InputStreamを読み込む
            InputStream inputSteam = connection.getInputStream();
            // InputStreamReader with no charset uses the platform default charset.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputSteam));
            StringBuffer stringBuffer = new StringBuffer();
            // 受信データを格納する
            String receivedString;
            // readLine drops line breaks, so the lines are joined with nothing between them;
            // "{\n\"a\":1\n}" becomes "{\"a\":1}".
            while ((receivedString = bufferedReader.readLine()) != null) {
                stringBuffer.append(receivedString);
            }
            Log.w(TAG, "Data received(txt) : " + stringBuffer.toString()); // jsonData
            return stringBuffer.toString();
        } catch (ProtocolException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // Reached only through a caught exception, so every failure appears to the caller as null.
        return null;
    }

    /** サーバへ音声合成用のデータを、HttpUrlConnection を使って送信する。 */
    protected String postSynthesisVoice(String i_urlString, String i_wording) {

        try {
            URL url = new URL(i_urlString);
            // The connection is stored in the shared field, so a call overlapping another replaces
            // its reference.
            mHttpURLConnection = (HttpURLConnection)url.openConnection();
            mHttpURLConnection.setRequestMethod("POST");
            mHttpURLConnection.setDoOutput(true);

            //Bodyにpost用データを作成
            String parameterString = new String("TextData=" + "あああ");

            PrintWriter printWriter = new PrintWriter(mHttpURLConnection.getOutputStream());

            printWriter.print(parameterString);

            // Closing the writer completes the body before getResponseCode sends the request and
            // waits.
            printWriter.close();

            Log.d(TAG, "postSynthesisVoice : "+i_wording);

            int responseCode = mHttpURLConnection.getResponseCode();
            if (responseCode != 200) {
                Log.e(TAG, "error : " + responseCode);

                // On a non-200 code the error body is read and joined into one line only for
                // logging.
                InputStream errorStream = mHttpURLConnection.getErrorStream();
                BufferedReader errorReader = new BufferedReader(new InputStreamReader(errorStream));
                StringBuffer errorBuffer = new StringBuffer();
                String errorString;
                while ((errorString = errorReader.readLine()) != null) {
                    errorBuffer.append(errorString);
                }
                Log.e(TAG, "Error received(txt) : " + errorBuffer.toString());
                return null;
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }


}
