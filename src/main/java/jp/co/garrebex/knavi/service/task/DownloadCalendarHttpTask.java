/*
 * Periodically fetches calendar schedule data over HTTP and reports the result to the caller's
 * callbacks. initialize schedules this task on the given timer at a fixed rate, and each run
 * builds the request address, creates a new HttpClientExt with the shared callback object and
 * calls getJson. The client's callbacks relay received data to onDownloadCompleted and errors to
 * onDownloadFailed.
 */
package jp.co.garrebex.knavi.service.task;

import android.content.Context;

import java.net.URI;
import java.util.Timer;

import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.service.transport.HttpClientExt;
import jp.co.garrebex.knavi.service.transport.HttpsClientExt;

/*
 * カレンダーダウンロード処理タイマータスククラス
 */
public class DownloadCalendarHttpTask extends BaseTask {
    public static final String TAG = "[Calendar(H)]";

    // コールバックインターフェース
    public interface Callbacks extends BaseTask.Callbacks {
        void onDownloadCompleted(String data);
        void onDownloadFailed();
    }

    private HttpClientExt mHttpClient;
    private HttpsClientExt mHttpsClient;

	@Override
	public boolean initialize(Context context, Timer timer, BaseTask.Callbacks callbacks,
								int action) {
        d(TAG, "initialize : start");
		super.initialize(context, timer, callbacks, action);
		
        // A TimerTask can be scheduled only once, so calling initialize twice on one instance
        // throws IllegalStateException; the timer passed in must be non-null.
        mTimer.scheduleAtFixedRate(this,
				ConfigurationManager.getDefaultDelay(),
				ConfigurationManager.getIntervalDownloadCalendar() );

        d(TAG, "initialize : end");
        return true;
	}

    @Override
	public void run() {
        d(TAG, "run : start");

        URI uri = null;

        // If the address cannot be parsed, this run ends without notifying the callbacks.
        try {
            uri = new URI("https://www2.calendar.example/ku-dcs/web/schedule");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // A fresh client per run replaces the previous reference, while one callbacks object
        // serves every run.
        mHttpClient = new HttpClientExt(mHttpClientExtCallbacks);
        mHttpClient.getJson(uri.toString());

         d(TAG, "run : end");
	}

    /**
     * Callers must pass a DownloadCalendarHttpTask.Callbacks, since both handlers cast mCallbacks
     * to it.
     */
    private HttpClientExt.Callbacks mHttpClientExtCallbacks = new HttpClientExt.Callbacks() {
        @Override
        public void onExternalFileReceived(String data){
            d(TAG, "onExternalFileReceived : start");
            if( mCallbacks != null ) {
                ((Callbacks) mCallbacks).onDownloadCompleted(data);
            }
            d(TAG, "onExternalFileReceived : end");
        }
        @Override
        public void onHttpError(){
            d(TAG, "onHttpError : start");
            if( mCallbacks != null ) {
                ((Callbacks) mCallbacks).onDownloadFailed();
            }
            d(TAG, "onHttpError : end");
        }
    };

}
