/*
 * Shows the stops of one route in order. start passes the Route under the "route" key, and
 * onCreate reads it back, creates the adapter and subscribes to ROUTE_DELETED. reload splits the
 * route's order into DLSpot and Spot ids, loads both kinds off the main thread and indexes them by
 * id. It then hands the route, both maps and the current user to the adapter on the main thread.
 * Any ROUTE_DELETED event closes the screen.
 */
package jp.co.garrebex.knavi.screen;

import android.content.Context;
import android.widget.ListView;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.RouteDetailAdapter;
import jp.co.garrebex.knavi.model.DLSpot;
import jp.co.garrebex.knavi.model.Route;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ViewUtil;

public class RouteDetailScreen extends BaseScreen implements AnalyticsEnabled {

    /**
     * Shared key linking start and onCreate, so the route survives the screen transition.
     */
    private static final String ROUTE = "route";

    private RouteDetailAdapter mAdapter;
    private Route mRoute;
    private ListView mListView;

    public RouteDetailScreen(Context context, MblCarrier carrier, Map<String, Object> config) {
        super(context, carrier, config);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.screen_route_detail);
        // Null if the screen was opened without the extra, and reload and getAnalyticsOtherInfo
        // both dereference it, so start is the expected way in.
        mRoute = (Route) getExtra(ROUTE, null);

        ViewUtil.setNavBarBackButton(this);
        ViewUtil.setNavBarTitle(this, getContext().getString(R.string.route_guide_detail));

        mListView = (ListView) findViewById(R.id.list);
        mListView.setAdapter(mAdapter = new RouteDetailAdapter());

        MblEventCenter.addListener(this, new String[] { Event.ROUTE_DELETED });
    }

    @Override
    public void refresh() {
    }

    @Override
    public void reload() {
        MblUtils.executeOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                List<String> dlSpotIds  = new ArrayList<String>();
                List<String> spotIds = new ArrayList<String>();
                // Each entry is sorted by runtime type, e.g. an order of DLSpotId "a" then SpotId
                // "b" gives dlSpotIds [a] and spotIds [b]; entries of neither type are skipped.
                for (Route.PlaceId pid : mRoute.getOrder()) {
                    if (pid instanceof Route.DLSpotId) {
                        dlSpotIds.add(pid.getId());
                    }
                    if (pid instanceof Route.SpotId) {
                        spotIds.add(pid.getId());
                    }
                }
                List<Spot> spots = Spot.get(spotIds, false);
                // Keyed by id so the adapter can resolve each order entry; repeated ids collapse
                // into a single map entry.
                final Map<String, Spot> spotMap = new HashMap<String, Spot>();
                for (Spot s : spots) {
                    spotMap.put(s.getId(), s);
                }
                List<DLSpot> dlSpots = DLSpot.get(dlSpotIds);
                final Map<String, DLSpot> dlSpotMap = new HashMap<String, DLSpot>();
                for (DLSpot dls : dlSpots) {
                    dlSpotMap.put(dls.getId(), dls);
                }
                MblUtils.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked before the update, so the jump to position 1 happens only on the
                        // first fill and later reloads keep the scroll position.
                        boolean firstLoad = mAdapter.getCount() == 0;
                        mAdapter.changeDataForRouteDetail(mRoute, spotMap, dlSpotMap, User.getMe());
                        if (firstLoad) {
                            mListView.setSelection(1);
                        }
                    }
                });
            }
        });

    }

    @Override
    public void onEvent(Object sender, String name, Object... objects) {
        super.onEvent(sender, name, objects);
        // The event payload is not inspected, so any route deletion closes this screen.
        if (name == Event.ROUTE_DELETED) {
            finish();
        }
    }

    public static void start(BaseScreen parent, Route route) {
        parent.startInterceptor(RouteDetailScreen.class, null, ROUTE, route);
    }

    @Override
    public String getAnalyticsScreenName() {
        return "ルート詳細画面";
    }

    /**
     * Reports the label of the route being shown alongside the fixed screen name.
     */
    @Override public String getAnalyticsOtherInfo() {
        return mRoute.getLabel();
    }
}
