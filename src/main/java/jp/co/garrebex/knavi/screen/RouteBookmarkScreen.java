/*
 * Lists bookmarked routes: onCreate sets up the navigation bar and a RouteAdapter, and reload
 * fills that adapter with Route.getBookmarkedRoutes().
 */
package jp.co.garrebex.knavi.screen;

import android.content.Context;
import android.widget.ListView;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.util.MblUtils;

import java.util.List;
import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.RouteAdapter;
import jp.co.garrebex.knavi.model.Route;
import jp.co.garrebex.knavi.util.ViewUtil;

public class RouteBookmarkScreen extends BaseScreen {

    private RouteAdapter mAdapter;

    public RouteBookmarkScreen(Context context, MblCarrier carrier, Map<String, Object> config) {
        super(context, carrier, config);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.screen_route_bookmark);
        ViewUtil.setNavBarBackButton(this);
        ViewUtil.setNavBarTitle(this, getContext().getString(R.string.favourite_routes));
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(mAdapter = new RouteAdapter());
    }

    @Override
    public void refresh() {
    }

    @Override
    public void reload() {
        // Requires onCreate to have created mAdapter first; the query and the adapter update both
        // run on the background thread, with no switch to the main thread here.
        MblUtils.executeOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                List<Route> routes = Route.getBookmarkedRoutes();
                mAdapter.changeDataForRouteBookmark(routes);
            }
        });
    }

}
