/*
 * Downloads an image on a background thread, using If-None-Match with the previous ETag. getImage
 * starts a thread running Getter, which calls getExternalFile. On 200 the body is written to a new
 * file in the photo cache directory and onReceived gets the path with the ETag and Last-Modified
 * headers. A 304, any other code and any exception are only logged, so the callback fires only
 * after a successful download.
 */
package jp.co.garrebex.knavi.service.transport;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.service.Util;

/**
 * 外部HTTP画像取得
 */
public class HttpClientForImage {

    protected final String TAG = "[Photo]";

    // HTTP接続
    protected HttpURLConnection mHttpURLConnection = null;

    // コールバック
    protected Callbacks mCallbacks = null;

    //**** コンストラクタ ****

    /**
     * コンストラクタ。
     *
     * @param callbacks <p>写真取得用コールバックIF</p>
     */
    public HttpClientForImage(Callbacks callbacks){
        // コードバック保持
        mCallbacks = callbacks;
    }

    //**** コールバック・インターフェース ****

    /**
     * コールバック用インターフェース定義
     */
    public interface Callbacks {
        /**
         * 写真取得完了<br>
         * @param photoPath 保存した画像ファイルのパス
         * @param etag 受信したETag
         * @param lastModified 受信したLast-Modified
         */
        abstract public void onReceived(String photoPath, String etag, String lastModified);
    }

    //**** インナークラス ****

    /** 写真取得用スレッド */
    public class Getter implements Runnable {

    	/** URL */
    	protected String mUrlString = null;
        /**
         * The ETag from the previous download; null or empty makes the request unconditional.
         */
        protected String mEtag = null;

        /**
         * コンストラクタ
         * @param   urlString   メディアサーバーから写真を取得するためのURL
         * @param   etag        前回取得時のETag
         */
        public Getter(String urlString, String etag) {
            mUrlString = urlString;
            mEtag = etag;
        }

        /**
         * 取得処理
         */
        @Override
        public void run(){
            // Http通信で画像取得する
            HttpClientForImage.this.getExternalFile(mUrlString, mEtag);
        }
    }

    //**** パブリック・メソッド ****

    /**
     * 写真取得要求<br>
     * （注）準備ができ次第結果をコールバックで返却する点に注意。
     * @param urlString  取得要求を送るURL
     * @param etag       前回取得時のETag
     */
    public void getImage(String urlString, String etag) {
    	//Communicator for image
        Thread thread = new Thread(new Getter(urlString, etag));
        // A new thread is started for each request, so callbacks arrive on that thread and
        // concurrent downloads can overlap.
        thread.start();
    }
    
    //**** プロテクテッド・メソッド ****

    	
    /**
     * 写真取得<br>
     * サーバへ写真取得要求を HttpUrlConnection を使って送信する。<br>
     * @param urlString  取得要求を送るURL
     */
    private void getExternalFile(String urlString, String etag) {
        Log.d(TAG, "getExternalFile : url=" + urlString + ", etag=" + etag);
        try{
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5 * 1000);	//TODO: タイムアウト時間定数化
            connection.setRequestMethod("GET");
            connection.setAllowUserInteraction(false);
            connection.setInstanceFollowRedirects(false);
            // Allows the platform cache, if one is installed, to take part in this request.
            connection.setUseCaches(true);

            // etagを追加
            if (etag != null && !"".equals(etag)) {
                // With the ETag sent, an unchanged image gets 304 and no body.
                connection.setRequestProperty("If-None-Match", etag);
            }
            // 接続
            connection.connect();

            // レスポンスコードを取得
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                Log.d(TAG, "getExternalFile : OK");
                String suffix = Util.getSuffix(urlString);
                // The name is the timestamp string plus the URL suffix, e.g. timestamp T and
                // suffix "jpg" give "T.jpg"; two downloads that get the same timestamp and suffix
                // write to the same path.
                String fileName = Util.getDateTimeStringShort() + "." + suffix;
                String filePath = ConfigurationManager.getPhotoCachePath() + File.separator + fileName;

                // Last-Modified、ETagを取得
                String lastModified = connection.getHeaderField("Last-Modified");
                // getHeaderField returns null for a missing header, and such nulls are passed on
                // to the callback unchanged.
                String receiveEtag = connection.getHeaderField("ETag");

                // ストリームをファイルに書き出す
                writeStream(connection.getInputStream(), filePath);

                //コールバックを呼ぶ
                if (mCallbacks != null) {
                    Log.d(TAG, "getExternalFile : onReceived");
                    // Called only after the file is fully written and closed.
                    mCallbacks.onReceived(filePath, receiveEtag, lastModified);
                }
            } else if (responseCode == 304) {
                // Nothing is written and no callback fires, so the caller keeps its existing file
                // and ETag.
                Log.d(TAG, "getExternalFile : NOT MODIFIED");
            } else {
                Log.d(TAG, "getExternalFile : ERROR [" + responseCode + "]");
            }
        } catch (ProtocolException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            // Catches the plain Exception that writeStream declares, along with any other failure.
            e.printStackTrace();
        }
        Log.d(TAG, "getExternalFile : end");
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, then flushes and closes the
     * file.
     */
    private static void writeStream(InputStream in, String file) throws Exception {
        byte[] buffer = new byte[4096];

        try {
            DataInputStream datain = new DataInputStream(in);
            DataOutputStream dataout = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(file)));
            int len;

            while ((len = datain.read(buffer)) > 0) {
                dataout.write(buffer, 0, len);
            }

            dataout.flush();
            dataout.close();

        } catch (Exception e) {
            // The exception is rethrown unchanged for getExternalFile to log.
            throw e;
        }
    }

}
