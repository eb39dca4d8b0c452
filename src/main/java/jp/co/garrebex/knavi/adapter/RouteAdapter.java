/*
 * Shows a list of routes, one RouteItem per Route, all sharing one route image loader, and removes
 * routes from the list when a route-deleted event arrives. The plain list and the bookmark list
 * are filled the same way, and the adapter registers for the event once, in its constructor.
 */
package jp.co.garrebex.knavi.adapter;

import android.text.TextUtils;

import com.datdo.mobilib.adapter.MblUniversalAdapter;
import com.datdo.mobilib.adapter.MblUniversalItem;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.garrebex.knavi.adapter.imageloader.RouteImageLoader;
import jp.co.garrebex.knavi.adapter.item.RouteItem;
import jp.co.garrebex.knavi.model.Route;
import jp.co.garrebex.knavi.util.Event;

public class RouteAdapter extends MblUniversalAdapter implements MblEventListener {
    private RouteImageLoader mImageLoader = new RouteImageLoader();

    public RouteAdapter() {
        super(MblUtils.getCurrentContext());
        MblEventCenter.addListener(this, Event.ROUTE_DELETED);
    }

    /**
     * A null list clears the adapter and leaves it empty instead of failing.
     */
    public void changeDataForRouteList(final List<Route> routes) {
        changeDataSafely(new Runnable() {
            @Override
            public void run() {
                getData().clear();
                if (routes != null) {
                    for (Route r : routes) {
                        getData().add(new RouteItem(r, mImageLoader));
                    }
                }
                RouteAdapter.this.notifyDataSetChanged();
            }
        });
    }

    public void changeDataForRouteBookmark(final List<Route> routes) {
        changeDataForRouteList(routes);
    }

    @Override
    public void onEvent(Object sender, String name, final Object... args) {
        if (name == Event.ROUTE_DELETED) {
            // args[0] carries the id of the deleted route.
            final String routeId = (String) args[0];
            changeDataSafely(new Runnable() {
                @Override
                public void run() {
                    // Matches are collected first and removed afterwards, because removing from
                    // getData() while this loop iterates it would break the iteration; items that
                    // are not RouteItems or hold no route are never removed.
                    List<MblUniversalItem> removedItems = new ArrayList<MblUniversalItem>();
                    for (MblUniversalItem item : getData()) {
                        if (item instanceof RouteItem) {
                            Route route = ((RouteItem) item).getRoute();
                            if (route != null && TextUtils.equals(route.getId(), routeId)) {
                                removedItems.add(item);
                            }
                        }
                    }
                    // Redraws only when something was actually removed; an id that is not in the
                    // list leaves the view untouched.
                    if (!removedItems.isEmpty()) {
                        getData().removeAll(removedItems);
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
