/*
 * Shows a spot's area map inside a nested sliding carrier and writes location logs while the
 * screen is visible. onCreate starts SpotLocationInterceptor with the spot id from the extras,
 * then logs the transition and one location on a background thread. onResume creates the Handler
 * and starts a self-rescheduling logger. onPause removes it and clears both the handler and the
 * logger, so the next onResume builds a fresh one.
 */
package jp.co.garrebex.knavi.screen;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.carrier.MblSlidingCarrier;
import com.datdo.mobilib.util.MblUtils;

import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.engine.LocationEngine;
import jp.co.garrebex.knavi.model.AppLog;
import jp.co.garrebex.knavi.screen.map.subscreen.SpotLocationInterceptor;
import jp.co.garrebex.knavi.util.ViewUtil;

public class SpotLocationScreen extends BaseScreen {
	/**
	 * Minimum gap between two periodic location logs, in milliseconds.
	 */
	protected static final long MIN_INTERVAL_SAVE_LOG = 30 * 1000; // 30秒 
	public static final String SCREEN_NAME = "エリアマップ（スポット情報）";
	public static final String TAG = SpotLocationScreen.class.getSimpleName();
	
	private MblCarrier mCarrier;
	private Handler mHandler;
	
	private boolean mLogging = false;
	private Runnable mLocationLogger;

	public SpotLocationScreen(Context context, MblCarrier carrier,
			Map<String, Object> extras) {
		super(context, carrier, extras);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setContentView(R.layout.screen_location);
		Log.d(TAG,"onCreate called");
		
		String spotId = (String) getExtra("spot_id", null);


		ViewUtil.setNavBarBackButton(this);
		ViewUtil.setNavBarTitle(this, getContext().getString(R.string.area_map));
		// The child carrier is built on the application context and fills the carrier frame of
		// screen_location.
		mCarrier = new MblSlidingCarrier(getContext().getApplicationContext(), (FrameLayout) findViewById(R.id.carrier),
				null);
		SpotLocationInterceptor.start(mCarrier, spotId);
		
		
		MblUtils.executeOnAsyncThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "saveScreenTransitionLog(map_from_spot_detail) caled");
				
				AppLog.saveScreenTransitionLog("マップ画面・地図で表示", spotId);
				// マップ遷移時に位置ロギングを行う 
				AppLog.saveLocationLog(MblUtils.getCurrentContext(), "view_map");
			}
		});
	}
	
	
	private void startLog(){
		mLogging = true;

		if (mLocationLogger == null) {

			mLocationLogger = new Runnable() {
				private boolean mFirstLoop = true;

				@Override
				public void run() {
					// Once mLogging is false, a run that is already queued or in flight does
					// nothing more.
					if (mLogging) {
						// 位置取得はメインスレッド外で行う
						if (Looper.myLooper() == Looper.getMainLooper()) {
							new Thread(this).start();
							return;
						}

						long deltaTime = 0;
						// 最初のループは位置取得を行わず次のループまで待つ
						if (!mFirstLoop) {

							long startTime = System.currentTimeMillis();
							android.location.Location location = LocationEngine.getInstance().getCurrentLocationJustOnce(MblUtils.getCurrentContext());
							
							if(location != null){
								AppLog.saveLocationLog(location, "view_map");
							}
							
							// deltaTime is how long the lookup and save took, and the next run
							// waits only for the rest of the 30 s. For example, 12000 ms taken
							// gives an 18000 ms delay, while 45000 ms gives 0.
							deltaTime = System.currentTimeMillis() - startTime;
							
							Log.d(TAG, "deltaTime is=" + deltaTime);
	
							// 30秒以内に終わったら残り時間だけ待つ
							long delayTime;
							
							if (deltaTime < MIN_INTERVAL_SAVE_LOG) {
								delayTime = MIN_INTERVAL_SAVE_LOG - deltaTime;
							} else {
								delayTime = 0;
							}
							
							Log.d(TAG, "delayTime is=" + delayTime);
							
							// mHandler is copied because stopLog may null it while this thread
							// runs. The identity check stops a logger that stopLog has already
							// dropped from scheduling itself again.
							Handler handler = mHandler;
							if (handler != null && this == mLocationLogger) {
								handler.postDelayed(this, delayTime);
							}

						} else {
							// The first run, started from a plain thread in startLog, does no
							// lookup and only queues the first real one 30 s later.
							mFirstLoop = false;
							mHandler.postDelayed(mLocationLogger,
									MIN_INTERVAL_SAVE_LOG);
						}
					}
				}
			};
		}
		
		// Starting on a new thread means the first run never takes the main-looper branch.
		new Thread(mLocationLogger).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// new Handler() binds to the looper of the thread calling onResume, and every later run is
		// posted there.
		if (mHandler == null) {
			mHandler = new Handler();
		}

		// mLogging prevents a second logger chain when onResume repeats without an onPause in
		// between.
		if (!mLogging) {
			Log.d(TAG, "start logging");
			startLog();
		};
		
	};
	
	
	@Override
	public void onPause() {
		super.onPause();
		stopLog();
	}


	private void stopLog() {
		if(mHandler != null) {
			Log.d(TAG, "stop logging");
			// Removing callbacks drops only queued runs. A run already executing on a worker
			// thread is stopped by the null handler and logger checks.
			mHandler.removeCallbacks(mLocationLogger);
			mLogging = false;
			mHandler = null;
			mLocationLogger = null;
		}
	}

	
	
	@Override
	public void reload() {
	}

	
	
	@Override
	public void refresh() {
	}
	
	

	/**
	 * Opens this screen with the given spot id under the "spot_id" extra that onCreate reads.
	 */
	public static final void start(BaseScreen baseScreen, String spotId) {
		baseScreen.startInterceptor(SpotLocationScreen.class, null,
				"spot_id", spotId);
	}
}
