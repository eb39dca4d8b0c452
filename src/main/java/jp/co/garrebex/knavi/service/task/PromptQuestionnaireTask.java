/*
 * Reminds the user about a questionnaire once a day, at a configured clock time, until the server
 * reports that it has been answered. initialize declines to schedule anything if an answer is
 * already on record. Otherwise it schedules the first run at today's configured time, or
 * tomorrow's if that time has passed, and repeats every 24 hours. Each run asks an HTTP endpoint
 * for the answer status. The status is passed to the callbacks, and a true answer is stored in
 * configuration.
 */
package jp.co.garrebex.knavi.service.task;

import android.content.Context;

import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;

import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.service.DataManager;
import jp.co.garrebex.knavi.service.Util;
import jp.co.garrebex.knavi.service.transport.HttpClientExt;
import jp.co.garrebex.knavi.service.transport.HttpsClientExt;

import org.json.JSONException;
import org.json.JSONObject;

public class PromptQuestionnaireTask extends BaseTask {
	public static final String TAG = "[Prompt(H)]";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms.
	 */
	private static final long MSEC_24_HOUR = 1000 * 60 * 60 * 24;
	/**
	 * Static, so all instances share one formatter; initialize sets its time zone before parsing.
	 */
	private static DateFormat DATE_FORMAT_WITH_TIMEZONE = new SimpleDateFormat("yyyy-MM-dd HH:mmZ", Locale.JAPAN);

	private String mPromptQuestionnaireTime;

	//通信
	private HttpClientExt mHttpClient;
	@SuppressWarnings("unused")
	private HttpsClientExt mHttpsClient;

	@Override
	public boolean initialize(Context context, Timer timer, BaseTask.Callbacks callbacks, int action) {
		d(TAG, "initialize : start");

		super.initialize(context, timer, callbacks, action);

		// Returns false without scheduling when an answer is already stored.
		if (ConfigurationManager.isQuestionnaireExists()) {
			d(TAG, "initialize : alredy exists");
			d(TAG, "initialize : end");
			return false;
		}

		// 初回は「ｈｈ：ｍｍ」指定時刻、以降２４時間毎
		DATE_FORMAT_WITH_TIMEZONE.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		String today = Util.getDateStringLong();
		mPromptQuestionnaireTime = ConfigurationManager.getPromptQuestionnaireTime();
		try {
			// The parse expects the date part in yyyy-MM-dd form and the time in HH:mm. For
			// example, with a configured time of "09:00" the string becomes that date followed by
			// " 09:00+0900".
			String dateString = today + " " + mPromptQuestionnaireTime + "+0900";
			Date startDate = DATE_FORMAT_WITH_TIMEZONE.parse(dateString);
			long start = startDate.getTime();
			d(TAG, "initialize : start at " + dateString);
			// If the configured time has already passed today, one day is added. For example, at
			// 10:00 a "09:00" setting first fires at 09:00 tomorrow.
			if (DataManager.currentTimeMillis() > start) {
				d(TAG, "initialize : + 24h");
				startDate.setTime(start + MSEC_24_HOUR);
			}
			// Starts at the computed date and then repeats at a fixed 24-hour rate.
			mTimer.scheduleAtFixedRate(this, startDate, MSEC_24_HOUR);
		} catch (ParseException e) {
			e.printStackTrace();
			d(TAG, "initialize : end");
			return false;
		}

		d(TAG, "initialize : end");

		return true;
	}

	public String getPromptQuestionnaireTime() {
		return mPromptQuestionnaireTime;
	}

	@Override
	public void run() {
		d(TAG, "run : start");

		URI uri = null;
		try {
			//アンケート回答有無取得
			uri = new URI(ConfigurationManager.getUrlQuestionnaireExistsStatusHttp() + "?user_id=" + ConfigurationManager.getUserId());
		} catch (Exception e) {
			e.printStackTrace();
			// A bad URL skips this tick; the timer keeps the task scheduled.
			return;
		}

		mHttpClient = new HttpClientExt(mHttpClientExtCallbacks);
		// The response is handled in mHttpClientExtCallbacks rather than returned here.
		mHttpClient.getJson(uri.toString());

		d(TAG, "run : end");
	}

	private HttpClientExt.Callbacks mHttpClientExtCallbacks = new HttpClientExt.Callbacks() {
		@Override
		public void onExternalFileReceived(String jsonStr) {
			d(TAG, "onExternalFileReceived : start");

			try {
				JSONObject rootJson = new JSONObject(jsonStr);
				//アンケート回答フラグ
				if (rootJson.has("answer_status")) {
					// getBoolean throws if the value is not a boolean; that is caught below and
					// only logged.
					boolean answerStatus = rootJson.getBoolean("answer_status");
					if (mCallbacks != null) {
						if (answerStatus) {
							// Only true is stored, and only when callbacks are set. Once stored, a
							// later initialize call returns false and does not schedule the task.
							ConfigurationManager.setQuestionnaireExists(true);
						}
						((Callbacks)mCallbacks).onQuestionnarieExists(answerStatus);
					}
				} else {
					d(TAG, "onExternalFileReceived : answer_status not found.");
				}
			} catch (JSONException e) {
				e(TAG, e.getMessage(), e);
			}

			d(TAG, "onExternalFileReceived : end");
		}

		@Override
		public void onHttpError() {
			d(TAG, "onHttpError : start");

			// アンケート取得失敗時は何もしない
			d(TAG, "onHttpError : end");
		}
	};

	public interface Callbacks extends BaseTask.Callbacks {
		void onQuestionnarieExists(boolean answerStatus);
	}
}
