/*
 * Shows the medal list for one user, whose id arrives as the "user_id" extra that start passes in.
 * onCreate builds the list and logs the screen transition on a background thread. reload loads the
 * user off the main thread and passes all medals with the user's medal ids to the adapter, or
 * finishes the screen if no user is found. refresh only redraws the existing adapter data, and the
 * screen reports its name for analytics.
 */
package jp.co.garrebex.knavi.screen;

import android.content.Context;
import android.util.Log;
import android.widget.ListView;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.util.MblUtils;

import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.MedalAdapter;
import jp.co.garrebex.knavi.model.AppLog;
import jp.co.garrebex.knavi.model.Medal;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.util.ViewUtil;

public class MedalListScreen extends BaseScreen implements AnalyticsEnabled {

    public static final String TAG = MedalListScreen.class.getSimpleName();

    public static final String SCREEN_NAME = "メダル";

    private MedalAdapter mAdapter;
    private String mUserId;

    public MedalListScreen(Context context, MblCarrier carrier, Map<String, Object> extras) {
        super(context, carrier, extras);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.screen_medal_list);

        Log.d(TAG, "onCreate called");

        // Read back from the extra that start supplies; it is null when the extra is absent.
        mUserId = (String) getExtra("user_id", null);

        ViewUtil.setNavBarBackButton(this);
        ViewUtil.setNavBarTitle(this, getContext().getString(R.string.medals));
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(mAdapter = new MedalAdapter());

        MblUtils.executeOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "saveScreenTransitionLog(screen_medal) called");
                AppLog.saveScreenTransitionLog("メダル");
            }
        });
    }

    @Override
    public void reload() {
        MblUtils.executeOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                final User user = User.get(mUserId);
                if (user == null) {
                    // If no user matches mUserId, the screen closes instead of showing the list.
                    finish();
                } else {
                    // All medals are passed together with the ids of the medals this user has, so
                    // the adapter can relate the two.
                    mAdapter.changeDataForMedalList(Medal.getAll(), user.getMedalIds());
                }
            }
        });
    }

    @Override
    public void refresh() {
        // Redraws the current rows without reloading any data.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Opens this screen from another screen, storing userId under the "user_id" key that onCreate
     * reads.
     */
    public static void start(BaseScreen from, String userId) {
        from.startInterceptor(MedalListScreen.class, null, "user_id", userId);
    }

    @Override
    public String getAnalyticsScreenName() {
        return SCREEN_NAME;
    }

    @Override
    public String getAnalyticsOtherInfo() {
        // This screen reports no analytics data beyond its screen name.
        return null;
    }
}
