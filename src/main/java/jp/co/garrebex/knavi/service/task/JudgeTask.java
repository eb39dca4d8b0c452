/*
 * Runs on a fixed-rate timer and, on each tick, checks service state, business-day group and
 * business day, detection area and riding, in that order. For the three yes-or-no states it keeps
 * the last value seen and fires a callback only when a value changes. Out-of-service and
 * outside-group are reported on every tick while they hold. Each tick ends with an NTP time
 * adjustment. That step starts a worker thread, is rate-limited by a configured interval, and
 * blocks the timer thread for five seconds while it waits for the result.
 */
package jp.co.garrebex.knavi.service.task;

import android.content.Context;

import java.util.Timer;

import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.service.DataManager;
import jp.co.garrebex.knavi.service.SntpClient;

public class JudgeTask extends BaseTask {
	public static final String TAG = "[Judge]";


	/**
	 * These start false, so on the first tick a callback fires only for a state that is currently
	 * true.
	 */
	private boolean mInDetectArea = false;
	private boolean mInBusinessDay = false;
	private boolean mRiding = false;
	/**
	 * Zero lets the first adjustTime call always proceed. The value is set only after a successful
	 * NTP reply, so a failed attempt is retried on the next tick.
	 */
	private long mLastExecutionTime = 0;
	/**
	 * Written by the worker thread in adjustTime and read by the timer thread after its sleep.
	 */
	protected boolean mAdjusted = false;

	@Override
	public boolean initialize(Context context, Timer timer, BaseTask.Callbacks callbacks, int action) {
		d(TAG, "initialize : start");

		super.initialize(context, timer, callbacks, action);

		i(TAG,  "@test[12] : start : action=" + action + ", delay=" + ConfigurationManager.getDefaultDelay() + ", interval=" + ConfigurationManager.getIntervalJudge());
		d(TAG, "initialize : delay=" + ConfigurationManager.getDefaultDelay() + ", interval=" + ConfigurationManager.getIntervalJudge());
		mTimer.scheduleAtFixedRate(this, ConfigurationManager.getDefaultDelay(), ConfigurationManager.getIntervalJudge());

		d(TAG, "initialize : end");

		return true;
	}

	@Override
	public void run() {
		d(TAG, "run : start");
		
		//運用中か？
		if (!DataManager.isInService()) {
			if (mCallbacks != null) {
				((Callbacks)mCallbacks).onOutOfService();
			}
		}

		//稼働日情報未取得か？
		if (ConfigurationManager.getBusinessDayGroupTag() == null || "".equals(ConfigurationManager.getBusinessDayGroupTag())) {
			if (DataManager.decideBusinessDayGroup()) {
				if (mCallbacks != null) {
					((Callbacks)mCallbacks).onOpenBusinessDayGroup();
				}
			}
		}
		//稼働日情報取集範囲内か？ 
		if (!DataManager.isInBusinessDayGroup()) {
			if (mCallbacks != null) {
				((Callbacks)mCallbacks).onCloseBusinessDayGroup();
			}
		}

		// 稼働日か？
		boolean inBusinessDay = DataManager.isInBusinessDay();
		// Edge-triggered: for example, the result going from false to true fires onOpenBusinessDay
		// once, and later ticks that stay true fire nothing.
		if (inBusinessDay != mInBusinessDay) {
			i(TAG, "@test[12] : inBusinessDay="+inBusinessDay);
			mInBusinessDay = inBusinessDay;
			if (mCallbacks != null) {
				if (inBusinessDay) {
					((Callbacks)mCallbacks).onOpenBusinessDay();
				} else {
					((Callbacks)mCallbacks).onCloseBusinessDay();
				}
			}
		}

		//地図表示エリア内か？
		boolean inDetectArea = DataManager.isStayInDetectArea();
		
		if (inDetectArea != mInDetectArea) {
			i(TAG, "@test[12] : inDetectArea="+inDetectArea);
			mInDetectArea = inDetectArea;
			if (mCallbacks != null) {
				if (inDetectArea) {
					((Callbacks)mCallbacks).onInDetectArea();
				} else {
					((Callbacks)mCallbacks).onOutDetectArea();
				}
			}
			mInDetectArea = inDetectArea;
		}

		//移動状況の判定（乗車中か徒歩中か）
		boolean riding = DataManager.isRiding();
		if (riding != mRiding) {
			i(TAG, "@test[10,11] : riding="+riding);
			mRiding = riding;
			if (mCallbacks != null) {
				if (riding) {
					((Callbacks)mCallbacks).onRiding();
				} else {
					((Callbacks)mCallbacks).onWalking();
				}
			}
		}
		// ---------- NTP時刻調整  ----------
		adjustTime();

		d(TAG, "run : end");
	}
	/**
	 * Skips the call while last success plus interval is still ahead of now. For example, with
	 * last 1,000,000, interval 3,600,000 and now 2,000,000, 4,600,000 is greater than 2,000,000,
	 * so it returns.
	 */
	public void adjustTime() {
		d(TAG, "adjustTime : start");

		if (mLastExecutionTime + ConfigurationManager.getIntervalAdjustTime() > DataManager.currentTimeMillis()) {
			d(TAG, "adjustTime : cancel ( < " + ConfigurationManager.getIntervalAdjustTime() + ")");
			return;
		}
		d(TAG, "adjustTime : execute [" + ConfigurationManager.getHostNameNtpServer() + "]");
		mAdjusted = false;

		new Thread(new Runnable() {
			public void run() {
				try {
					SntpClient sntpClient = new SntpClient();
					// The request uses a 3000 ms timeout, which is shorter than the 5000 ms wait
					// below.
					if (sntpClient.requestTime(ConfigurationManager.getHostNameNtpServer(), 3000)) {
						mLastExecutionTime = DataManager.currentTimeMillis();
						long ntpTime = sntpClient.getNtpTime();
						mAdjusted = true;
						if (mCallbacks != null) {
							((Callbacks)mCallbacks).onAdjustTimeComplete(ntpTime);
						}
					}
				} catch (Exception e) {
					i(TAG, e.getMessage());
				}
			}
		}).start();

		try {
			// Blocks the calling timer thread for five seconds. onAdjustTimeFailed fires if the
			// worker has not set mAdjusted by then, which also covers an exception or a false
			// reply.
			Thread.sleep(5000);
			// 時刻補正失敗
			if (!mAdjusted && mCallbacks != null) {
				((Callbacks)mCallbacks).onAdjustTimeFailed();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		d(TAG, "adjustTime : end");
	}

	public interface Callbacks extends BaseTask.Callbacks {
		void onOutOfService();
		void onOpenBusinessDayGroup();
		void onCloseBusinessDayGroup();
		void onOpenBusinessDay();
		void onCloseBusinessDay();
		void onInDetectArea();
		void onOutDetectArea();
		void onWalking();
		void onRiding();
		void onAdjustTimeComplete(long ntpTime);
		void onAdjustTimeFailed();
	}

}
