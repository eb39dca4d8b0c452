/*
 * Lists stamps through StampAdapter, built from every spot, with an info popup behind the nav bar
 * icon. reload reads every Spot on a background thread and hands the list to the adapter. refresh
 * only asks the adapter to redraw the data it already holds. Photo and beacon events call refresh,
 * not reload, so they never refetch the spot list.
 */
package jp.co.garrebex.knavi.screen;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;

import java.util.List;
import java.util.Map;

import jp.co.garrebex.dialogs.DialogUI;
import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.StampAdapter;
import jp.co.garrebex.knavi.model.AppLog;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;
import jp.co.garrebex.knavi.util.ViewUtil;

public class StampNoteScreen extends BaseScreen implements
		AnalyticsEnabled {
    public static final String SCREEN_NAME = "スタンプ帳";
    public static final String TAG = StampNoteScreen.class.getSimpleName();
	private StampAdapter mAdapter;

	public StampNoteScreen(Context context, MblCarrier carrier,
			Map<String, Object> extras) {
		super(context, carrier, extras);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setContentView(R.layout.screen_stamp_note);
		Log.d(TAG,"onCreate called");

		// nav bar
		ViewUtil.setNavBarBackButton(this);
		ViewUtil.setNavBarTitle(this, getContext().getString(R.string.stamp_note));
		ViewUtil.showNavBarInfoIcon(this, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showInfoPopup();
			}
		});
		
		
		// スタンプリスト
		ListView listView = (ListView) findViewById(R.id.list);
		// The adapter is kept in mAdapter because both reload and refresh work on it.
		listView.setAdapter(mAdapter = new StampAdapter(this));
		
		
		// These four events are exactly the ones onEvent turns into a refresh.
		MblEventCenter.addListener(this, new String[] { Event.PHOTO_CREATED, Event.PHOTO_DELETED, Event.BEACON_NEW_CHECKIN, Event.BEACON_NEW_STAY });
		
		MblUtils.executeOnAsyncThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "saveScreenTransitionLog(stamp) called");
				
				AppLog.saveScreenTransitionLog("スタンプ");
			}
		});
	}

	@Override
	public void reload() {
		MblUtils.executeOnAsyncThread(new Runnable() {
			@Override
			public void run() {
				// Spot.getAll runs off the main thread, and changeDataForStampNote is called from
				// that same background thread.
				List<Spot> spots = Spot.getAll();
				mAdapter.changeDataForStampNote(spots);
			}
		});
	}

	@Override
	public void refresh() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onEvent(Object sender, String name, Object... args) {
		super.onEvent(sender, name, args);
		if (name == Event.PHOTO_CREATED
				|| name == Event.PHOTO_DELETED
				|| name == Event.BEACON_NEW_CHECKIN
				|| name == Event.BEACON_NEW_STAY) {
			refresh();
		}
	}

	private void showInfoPopup() {
		View v = MblUtils.getLayoutInflater().inflate(
				R.layout.popup_stamp_info, null);
		// The popup layout is inflated without a parent and shown through the shared dialog engine
		// at CRITICAL priority.
		ScreenUtil.getDialogEngine().getDialogUI()
				.show(v, -1L, true, true, DialogUI.Priority.CRITICAL, new int[1], null);
	}

	@Override
	public String getAnalyticsScreenName() {
		return "スタンプ";
	}

	@Override
	public String getAnalyticsOtherInfo() {
		return null;
	}
}
