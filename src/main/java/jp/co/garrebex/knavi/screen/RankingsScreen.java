/*
 * Shows two ranking tabs, each a ListView with its own RankingAdapter, and switches between them
 * by toggling visibility. reload fetches the overall rankings starting at mOffset, plus the
 * current user's rankings, which it scrolls to the user's row. When the overall list is scrolled
 * to its end and comes to rest, one more page is requested from mOffset. The scroll callbacks
 * share mCheckLoadmore and mLoadmoreFinish so that only one request runs at a time. onCreate also
 * records a screen transition log off the main thread.
 */
package jp.co.garrebex.knavi.screen;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.util.MblUtils;

import java.util.List;
import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.RankingAdapter;
import jp.co.garrebex.knavi.model.AppLog;
import jp.co.garrebex.knavi.model.Ranking;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.ScreenUtil;
import jp.co.garrebex.knavi.util.ViewUtil;

public class RankingsScreen extends BaseScreen implements AnalyticsEnabled {

    public static final String TAG = RankingsScreen.class.getSimpleName();
    public static final String SCREEN_NAME = "順位";

    private ListView mListView;
    private RankingAdapter mAdapter;
    private ListView mMyRankingListView;
    private RankingAdapter mMyRankingAdapter;

    /**
     * Number of overall ranking rows received so far, used as the start offset of the next
     * request. For example, two pages of 20 rows bring it to 40.
     */
    private int mOffset = 0;
    /**
     * False while a load-more request is in flight; both of its callbacks set it back to true.
     */
    private boolean mLoadmoreFinish = true;
    /**
     * Set by onScroll when the last item is on screen; read when scrolling stops.
     */
    private boolean mCheckLoadmore = false;

    private ProgressDialog mProgressDialog;

    public RankingsScreen(Context context, MblCarrier carrier,
            Map<String, Object> extras) {
        super(context, carrier, extras);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.screen_rankings);
        Log.d(TAG, "onCreate called");

        // navbar
        ViewUtil.setNavBarTitle(this, getContext().getString(R.string.rankings));
        ViewUtil.setNavBarBackButton(this);

        // real rankings tab
        mListView = (ListView) findViewById(R.id.list);
        mListView.setAdapter(mAdapter = new RankingAdapter(this));

        // my ranking tab
        mMyRankingListView = (ListView) findViewById(R.id.my_ranking_list);
        mMyRankingListView.setAdapter(mMyRankingAdapter = new RankingAdapter(
                this));

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                    // A state of 0 is SCROLL_STATE_IDLE, so a page is requested only when
                    // scrolling has stopped at the bottom and no other request is pending.
                    if (scrollState == 0 && mCheckLoadmore && mLoadmoreFinish) {
                        // The flag is cleared before the request starts, so further idle events
                        // are ignored until a callback sets it back.
                        mLoadmoreFinish = false;
                        mProgressDialog = ProgressDialog.show(getContext(),
                                "", "");
                        SpotServerApi.getInstance().getAllRankings(mOffset,
                                new SpotServerApi.GetManyRankingsCallback() {

                                    @Override
                                    public void onSuccess(List<Ranking> rankings) {
                                        if (rankings != null) {
                                            // A null result leaves the offset unchanged, but it is
                                            // still passed to the adapter.
                                            mOffset += rankings.size();
                                        }
                                        mAdapter.appendDataLoadmore(rankings);
                                        mLoadmoreFinish = true;
                                        mProgressDialog.dismiss();
                                    }

                                    @Override
                                    public void onError(String errorMessage) {
                                        ScreenUtil
                                                .getDialogEngine()
                                                .showToast(
                                                        R.string.disconnected_cannot_retrieve,
                                                        null);
                                        mLoadmoreFinish = true;
                                        mProgressDialog.dismiss();
                                    }
                                });
                    }

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem,
                                     int visibleItemCount,
                                     int totalItemCount) {
                    // Example: first visible 10, 5 visible, 15 in total gives 15 >= 15, so it is
                    // true. The totalItemCount > 0 check keeps an empty list from counting as
                    // being at its end.
                    mCheckLoadmore = totalItemCount > 0
                            && (firstVisibleItem + visibleItemCount)
                            >= totalItemCount;
                }
            });

        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click on the tab that is already selected does nothing. Otherwise only the
                // clicked button among its siblings becomes selected, and its list is shown.
                if (!v.isSelected()) {
                    ViewGroup parent = (ViewGroup) v.getParent();
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View child = parent.getChildAt(i);
                        child.setSelected(child == v);
                    }
                    switch (v.getId()) {
                        case R.id.rankings_tab_button:
                            mListView.setVisibility(View.VISIBLE);
                            mMyRankingListView.setVisibility(View.GONE);
                            break;
                        case R.id.my_ranking_tab_button:
                            mListView.setVisibility(View.GONE);
                            mMyRankingListView.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        };
        findViewById(R.id.rankings_tab_button).setOnClickListener(onClick);
        findViewById(R.id.my_ranking_tab_button).setOnClickListener(onClick);
        // The overall rankings tab is selected on start, which also sets both lists' visibility.
        findViewById(R.id.rankings_tab_button).performClick();

        // The transition log is written on a background thread so that onCreate does not wait for
        // it.
        MblUtils.executeOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "saveScreenTransitionLog(screen_ranking) called");
                AppLog.saveScreenTransitionLog("ランキング");
            }
        });
    }

    @Override
    public void reload() {
        // load real rankings
        SpotServerApi.getInstance().getAllRankings(mOffset,
                new SpotServerApi.GetManyRankingsCallback() {

                    @Override
                    public void onSuccess(List<Ranking> rankings) {
                        if (rankings != null) {
                            mOffset += rankings.size();
                        }
                        mAdapter.changeDataForRankings(rankings);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        ScreenUtil.getDialogEngine().showToast(
                                R.string.disconnected_cannot_retrieve, null);
                        // If either initial load fails, a toast is shown and the screen closes.
                        finish();
                    }
                });

        // load my ranking
        SpotServerApi.getInstance().getRankings(
                SpotServerApi.getInstance().getUserId(),
                new SpotServerApi.GetManyRankingsCallback() {
                    @Override
                    public void onSuccess(List<Ranking> rankings) {
                        mMyRankingAdapter.changeDataForRankings(rankings);
                        // Finds the index of the first row marked as the user's own. The list is
                        // then scrolled so that up to two rows above it stay visible. For example,
                        // index 7 selects row 5, and index 1 selects row 0.
                        int myIndex = -1;
                        for (Ranking r : rankings) {
                            if (r.isMine()) {
                                myIndex = rankings.indexOf(r);
                                break;
                            }
                        }
                        if (myIndex >= 0) {
                            mMyRankingListView.setSelection(Math.max(0,
                                    myIndex - 2));
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        ScreenUtil.getDialogEngine().showToast(
                                R.string.disconnected_cannot_retrieve, null);
                        finish();
                    }
                });
    }

    @Override
    public void refresh() {
        // Only redraws the data the adapters already hold; nothing is fetched again.
        mAdapter.notifyDataSetChanged();
        mMyRankingAdapter.notifyDataSetChanged();
    }

    @Override
    public String getAnalyticsScreenName() {
        return "ランキング";
    }

    @Override
    public String getAnalyticsOtherInfo() {
        return null;
    }

}
