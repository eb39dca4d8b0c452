/*
 * Shows an area map with three tabs held as interceptors in a nested sliding carrier, plus a
 * keyword search that suggests spots. Typing is debounced: each text change cancels the pending
 * search and schedules a new one one second later. The search runs Spot.search on a background
 * thread and posts the results to the suggestion list on the main thread. Picking a suggestion
 * fills the field, shows a clear button and filters the all-spots tab to that spot's id; clearing
 * or touching the field removes the filter. Tab switches reuse cached tab instances and log a
 * screen transition asynchronously.
 */
package jp.co.garrebex.knavi.screen;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.datdo.mobilib.base.MblBaseAdapter;
import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.carrier.MblSlidingCarrier;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;
import com.datdo.mobilib.util.MblViewUtil;

import java.util.List;
import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.engine.ApplicationModeEngine;
import jp.co.garrebex.knavi.model.AppLog;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.screen.map.tab.AllSpotsMapTab;
import jp.co.garrebex.knavi.screen.map.tab.FootPrintMapTab;
import jp.co.garrebex.knavi.screen.map.tab.FreePhotoMapTab;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ViewUtil;

public class MapScreen extends BaseScreen {

    public static final String TAG = MapScreen.class.getSimpleName();

    public static final String SCREEN_NAME = "エリアマップ";
    public static final String EVENT_MAP = "マップ表示(マップタブ）";

    /**
     * Debounce delay in milliseconds: a search runs only after 1000 ms pass with no further text
     * change in the keyword field.
     */
    private static final long AUTOCOMPLETE_PENDING_TIME = 1000;

    private MblCarrier mCarrier;

    private View mSearchKeywordLayout;
    private View mSearchLayout;
    private ListView mAutocompleteListView;
    private SpotAdapter mAutocompleteAdapter;
    private EditText mKeywordEdit;
    /**
     * Set just before this screen changes mKeywordEdit's text itself. The next afterTextChanged
     * call then consumes it and returns, so text set by code does not start an autocomplete
     * search.
     */
    private boolean mIgnoreKeywordTextChangedOnce;
    /**
     * Pending debounced search posted to the main-thread handler; null when no search is waiting.
     */
    private Runnable mAutocompleteSearchAction;
    private View mClearKeywordButton;
    
    /**
     * Each tab is null until first opened. The search listeners call mAllSpotsMapTab directly, and
     * it is set by the simulated all-spots click at the end of onCreate.
     */
    private AllSpotsMapTab mAllSpotsMapTab;
    private FreePhotoMapTab mFreePhotoMapTab;
    private FootPrintMapTab mFootPrintMapTab;

    public MapScreen(Context context, MblCarrier carrier, Map<String, Object> extras) {
        super(context, carrier, extras);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.screen_map);
        mCarrier = new MblSlidingCarrier(getContext().getApplicationContext(), (FrameLayout) findViewById(R.id.carrier), null);
        // Once the trial is over the route icon is hidden; otherwise it is shown.
        if (ApplicationModeEngine.getInstance().isTrialOver()) {
            ViewUtil.hideNavBarRouteIcon(this);
        } else {
            ViewUtil.setNavBarRouteIcon(this);
        	
        }
        ViewUtil.setNavBarTitle(this, getContext().getString(R.string.area_map));

        mSearchLayout = findViewById(R.id.search_layout);
        mSearchKeywordLayout = findViewById(R.id.search_keyword_layout);
        mAutocompleteListView = (ListView) findViewById(R.id.autocomplete_list);
        mAutocompleteListView.setAdapter(mAutocompleteAdapter = new SpotAdapter());
        
        mKeywordEdit = (EditText) findViewById(R.id.keyword_edit);
        // Touching the field hides the clear button, runs a search at once on the current text and
        // removes any spot filter. Returning false lets the EditText still handle the touch
        // itself.
        mKeywordEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mClearKeywordButton.setVisibility(View.GONE);
                searchAutocomplete();
                mAllSpotsMapTab.filterSpot(null);
                return false;
            }
        });
        mKeywordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // One programmatic change consumes the flag. For example, choosing a suggestion
                // sets the field's text without queuing a search, and the next typed character
                // schedules one as usual.
                if (mIgnoreKeywordTextChangedOnce) {
                    mIgnoreKeywordTextChangedOnce = false;
                    return;
                }
                // Typing "abc" quickly cancels the searches queued for "a" and "ab", so only one
                // search runs, for "abc", 1000 ms after the last key.
                if (mAutocompleteSearchAction != null) {
                    MblUtils.getMainThreadHandler().removeCallbacks(mAutocompleteSearchAction);
                }
                mAutocompleteSearchAction = new Runnable() {

                    @Override
                    public void run() {
                        // Cleared on the main thread before searching, so no handle to an
                        // already-run search is kept.
                        mAutocompleteSearchAction = null;
                        searchAutocomplete();
                    }
                };
                MblUtils.getMainThreadHandler().postDelayed(mAutocompleteSearchAction, AUTOCOMPLETE_PENDING_TIME);
            }
        });
        mClearKeywordButton = findViewById(R.id.clear_keyword_button);
        mClearKeywordButton.setVisibility(View.GONE);
        mClearKeywordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The flag is raised before setText(null) so that clearing the field does not
                // schedule a search.
                mIgnoreKeywordTextChangedOnce = true;
                mKeywordEdit.setText(null);
                mClearKeywordButton.setVisibility(View.GONE);
                mAllSpotsMapTab.filterSpot(null);
            }
        });
        findViewById(R.id.close_search_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Closing the search hides the keyword row and suggestions, drops the keyboard and
                // re-enables the route icon layout.
                mSearchKeywordLayout.setVisibility(View.GONE);
                mAutocompleteListView.setVisibility(View.GONE);
                MblUtils.hideKeyboard();
                ViewUtil.getRouteIconLayout().setEnabled(true);
            }
        });
        // Takes focus off every view on entry, so the keyword field does not start focused.
        MblUtils.focusNothing((Activity) MblUtils.getCurrentContext());

        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Re-tapping the selected tab skips both the switch and the transition log.
                if (view.isSelected()) {
                    return;
                }
                ViewGroup parent = (ViewGroup) view.getParent();
                // Selection is set on every sibling, so only the tapped tab button stays selected.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    child.setSelected(child == view);
                }
                MblCarrier.Options options = new MblCarrier.Options().noAnimation();
                switch (view.getId()) {
                    case R.id.all_spots_tab_button: {
                        if (mAllSpotsMapTab == null) {
                            // The "screen" extra passes this MapScreen to the tab as a key/value
                            // pair.
                            mAllSpotsMapTab = (AllSpotsMapTab) mCarrier.startInterceptor(AllSpotsMapTab.class, options, "screen", MapScreen.this);
                        } else {
                            mCarrier.bringToFront(mAllSpotsMapTab);
                        }
                        Log.d(TAG, "saveScreenTransitionLog(map_spots) called");
                        // Logged on each switch to this tab, including the first simulated click
                        // from onCreate.
                        saveScreenTransitionLog("マップ画面・スポット");
                        break;
                    }
                    case R.id.free_photo_tab_button: {
                        if (mFreePhotoMapTab == null) {
                            mFreePhotoMapTab = (FreePhotoMapTab) mCarrier.startInterceptor(FreePhotoMapTab.class, options, "screen", MapScreen.this);
                        } else {
                            mCarrier.bringToFront(mFreePhotoMapTab);
                        }
                        saveScreenTransitionLog("マップ画面・フリー写真");
                        Log.d(TAG, "saveScreenTransitionLog(map_free_photo) called");
                        break;
                    }
                    case R.id.foot_print_tab_button: {
                        if (mFootPrintMapTab == null) {
                            mFootPrintMapTab = (FootPrintMapTab) mCarrier.startInterceptor(FootPrintMapTab.class, options, "screen", MapScreen.this);
                        } else {
                            mCarrier.bringToFront(mFootPrintMapTab);
                        }
                        saveScreenTransitionLog("マップ画面・移動履歴");
                        Log.d(TAG, "saveScreenTransitionLog(map_footprits) called");
                        break;
                    }
                }
                // Reapplied after every tab switch.
                ViewUtil.setNavBarQuestionIcon(MapScreen.this);
            }
        };
        findViewById(R.id.all_spots_tab_button).setOnClickListener(onClickListener);
        findViewById(R.id.free_photo_tab_button).setOnClickListener(onClickListener);
        findViewById(R.id.foot_print_tab_button).setOnClickListener(onClickListener);
        
        // Opens the all-spots tab at start; this is also what makes mAllSpotsMapTab non-null for
        // the search handlers.
        findViewById(R.id.all_spots_tab_button).performClick();
        MblEventCenter.addListener(this, new String[]{
            Event.UI_DOUBLE_TAP_MAP_TAB,
            Event.APP_MODE_TRIAL_OVER
        });
    }

    /**
     * Queues the log write on a background thread so the click handler does not wait for it.
     */
    private synchronized void saveScreenTransitionLog(final String screenName) {
        MblUtils.executeOnAsyncThread(new Runnable() {

            @Override
            public void run() {
                AppLog.saveScreenTransitionLog(screenName);
            }
        });
    }
    
    /**
     * Checks only the keyword row, not the outer search layout or the suggestion list.
     */
    public boolean isSearchLayoutVisible() {
        return mSearchKeywordLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void reload() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onResume() {
        super.onResume();
        mCarrier.onResume();
        // Every resume records a location log tagged "view_map" off the main thread.
        MblUtils.executeOnAsyncThread(new Runnable() {

            @Override
            public void run() {
                AppLog.saveLocationLog(MblUtils.getCurrentContext(), "view_map");
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mCarrier.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCarrier.onDestroy();
    }

    /**
     * The keyword is read and Spot.search runs on a background thread. The result is then applied
     * on the main thread, because the list and adapter are views.
     */
    private void searchAutocomplete() {
        MblUtils.executeOnAsyncThread(new Runnable() {

            @Override
            public void run() {
                final List<Spot> spots = Spot.search(MblViewUtil.extractText(mKeywordEdit));
                MblUtils.executeOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        // An empty result hides the suggestion list instead of showing an empty
                        // one; the adapter still receives the result below.
                        if (!MblUtils.isEmpty(spots)) {
                            mAutocompleteListView.setVisibility(View.VISIBLE);
                        } else {
                            mAutocompleteListView.setVisibility(View.GONE);
                        }
                        mAutocompleteAdapter.changeData(spots);
                        // Scrolls the list so that its last suggestion is in view.
                        MblUtils.scrollListViewToBottom(mAutocompleteListView);
                    }
                });
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while the search layout is visible and either the keyword row or
        // the suggestion list is showing. In that case both are hidden and true is returned, so
        // the screen stays open; otherwise the base handling runs.
        if (mSearchLayout.getVisibility() == View.VISIBLE && (mSearchKeywordLayout.getVisibility() == View.VISIBLE || mAutocompleteListView.getVisibility() == View.VISIBLE)) {
            mSearchKeywordLayout.setVisibility(View.GONE);
            mAutocompleteListView.setVisibility(View.GONE);
            ViewUtil.getRouteIconLayout().setEnabled(true);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onEvent(Object sender, String name, Object... params) {
        super.onEvent(sender, name, params);
        // Selects the all-spots tab (a no-op if it is already selected, because the click listener
        // returns early) and then moves its map to the first location.
        if (name == Event.UI_DOUBLE_TAP_MAP_TAB) {
            findViewById(R.id.all_spots_tab_button).performClick();
            mAllSpotsMapTab.navigateToFirstLocation();
        }
        if (name == Event.APP_MODE_TRIAL_OVER) {
        }
    }

    /**
     * Supplies the rows of the suggestion list.
     */
    private class SpotAdapter extends MblBaseAdapter<Spot> {

        /**
         * One listener is shared by every row; each row's Spot is read back from the tag that
         * getView sets.
         */
        private View.OnClickListener mOnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Spot spot = (Spot) view.getTag();
                mAutocompleteListView.setVisibility(View.GONE);
                // Raised before setText, so putting the spot's name into the field does not start
                // another search.
                mIgnoreKeywordTextChangedOnce = true;
                mKeywordEdit.setText(spot.getName());
                mClearKeywordButton.setVisibility(View.VISIBLE);
                MblUtils.focusNothing((Activity) MblUtils.getCurrentContext());
                MblUtils.hideKeyboard();
                // Filters the all-spots tab to the chosen spot by its id.
                mAllSpotsMapTab.filterSpot(spot.getId());
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Spot spot = (Spot) getItem(position);
            View view;
            // A recycled convertView is reused, but its tag, listener and name are reset every
            // time, because it may have shown another spot before.
            if (convertView == null) {
                view = MblUtils.getLayoutInflater().inflate(R.layout.cell_spot_autocomplete, null);
            } else {
                view = convertView;
            }
            view.setTag(spot);
            view.setOnClickListener(mOnClickListener);
            TextView nameText = (TextView) view.findViewById(R.id.name_text);
            nameText.setText(spot.getName());
            return view;
        }
    }
}
