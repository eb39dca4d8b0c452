/*
 * Shows every stored route and, until a saved preference flag is set, downloads preset routes on
 * reload, stores them and bookmarks each one. searchRoutes asks the server for routes for a
 * position and a RouteLabel. It sends either a POST with the checked-in history or a GET by label,
 * stores the result, reloads the list and opens the first returned route. Database work runs on
 * background threads, and screen navigation happens on the main thread.
 */
package jp.co.garrebex.knavi.screen;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ListView;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;

import java.util.List;
import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.RouteAdapter;
import jp.co.garrebex.knavi.engine.HistoryEngine;
import jp.co.garrebex.knavi.model.DLSpot;
import jp.co.garrebex.knavi.model.Route;
import jp.co.garrebex.knavi.model.RouteLabel;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.server.route.RouteServerApi;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;
import jp.co.garrebex.knavi.util.ViewUtil;

public class RouteListScreen extends BaseScreen implements AnalyticsEnabled {

    public static final String TAG = RouteListScreen.class.getSimpleName();

    /**
     * Preference key that stays false until a preset download has been fully saved.
     */
    private static final String PREF_DID_LOAD_PRESET_ROUTES = "RouteListScreen.did_load_preset_routes";

    private RouteAdapter mAdapter;

    public RouteListScreen(Context context, MblCarrier carrier, Map<String, Object> config) {
        super(context, carrier, config);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.screen_route_list);

        ViewUtil.setNavBarTitle(this, getContext().getString(R.string.route_guide));
        ViewUtil.setNavBarBackButton(this);
        ViewUtil.setNavBarBookmarkIcon(this);

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(mAdapter = new RouteAdapter());

    }

    @Override
    public void refresh() {
    }

    @Override
    public void reload() {
        MblUtils.executeOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                // The adapter is given the full route list directly from the background thread.
                mAdapter.changeDataForRouteList(Route.getAll());
                // If the preset request fails the flag stays false, so the next reload tries
                // again.
                if (!MblUtils.getPrefs().getBoolean(PREF_DID_LOAD_PRESET_ROUTES, false)) {
                    loadPresetRoutes();
                }
            }
        });
    }

    private void loadPresetRoutes() {
        RouteServerApi.getInstance().getPresetRoutes(new RouteServerApi.GetManyRoutesCallback() {
            @Override
            public void onSuccess(final List<Route> routes, final List<DLSpot> dlSpots) {
                MblUtils.executeOnAsyncThread(new Runnable() {
                    @Override
                    public void run() {
                        // Presets are saved and then each is marked as a bookmark, so they also
                        // appear on the bookmark screen.
                        DLSpot.upsert(dlSpots);
                        Route.upsert(routes);
                        for (Route r : routes) {
                            Route.setBookmark(r.getId(), true);
                        }
                        mAdapter.changeDataForRouteList(Route.getAll());
                        // The flag is written last, only after the routes are stored and shown,
                        // and commit writes it synchronously on this background thread.
                        MblUtils.getPrefs().edit().putBoolean(PREF_DID_LOAD_PRESET_ROUTES, true).commit();
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, errorMessage);
            }
        });
    }

    private void searchRoutes(final double lat, final double lon, final RouteLabel label) {
        RouteServerApi.GetManyRoutesCallback callback = new RouteServerApi.GetManyRoutesCallback() {
            @Override
            public void onSuccess(final List<Route> routes, final List<DLSpot> dlSpots) {
                MblUtils.executeOnAsyncThread(new Runnable() {
                    @Override
                    public void run() {
                        // Save data into DB
                        DLSpot.upsert(dlSpots);
                        Route.upsert(routes);
                        // reload starts its own background task to re-read all routes into the
                        // adapter.
                        reload();

                        // An empty result only refreshes the list; otherwise the first route is
                        // opened and announced through ROUTE_DOWNLOADED.
                        if (!routes.isEmpty()) {
                            // Open the detail screen of the newly-created route
                            MblUtils.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    RouteDetailScreen.start(RouteListScreen.this, routes.get(0));
                                    MblEventCenter.postEvent(RouteListScreen.this, Event.ROUTE_DOWNLOADED, routes.get(0));
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                // Failure shows a toast asking the user to retry; nothing is stored.
                ScreenUtil.getDialogEngine().showToast(R.string.create_route_failed_plz_try_again, null);
            }
        };
        // The label decides the request: POST also sends the checked-in list and the coordinates,
        // GET sends only the label, and any other method sends nothing, so the callback never
        // runs.
        if (TextUtils.equals(label.getMethod(), "POST")) {
            RouteServerApi.getInstance().searchRoutesPost(HistoryEngine.getInstance().getCheckedInList(), lat, lon, label, callback);
        } else if (TextUtils.equals(label.getMethod(), "GET")) {
            RouteServerApi.getInstance().searchRoutesGet(label, callback);
        }
    }

    @Override
    public String getAnalyticsScreenName() {
        return "ルート案内画面";
    }

    @Override public String getAnalyticsOtherInfo() {
        return null;
    }
}
