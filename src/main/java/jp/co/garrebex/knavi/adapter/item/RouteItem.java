/*
 * List cell for one route. display tags the view with the Route, fills its text fields and sets a
 * tap handler that opens the route's detail screen. It then sums the route's spot points on a
 * background thread and asks the shared image loader to load the map. The item also listens for
 * photo-upload events and redraws its last view when the spot belongs to this route. mView and the
 * view tag are the shared state that lets async results and events check whether the view still
 * shows this item.
 */
package jp.co.garrebex.knavi.adapter.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.datdo.mobilib.adapter.MblUniversalItem;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;
import com.datdo.mobilib.util.MblSimpleImageLoader;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.model.Route;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.screen.BaseScreen;
import jp.co.garrebex.knavi.screen.RouteDetailScreen;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;

public class RouteItem implements MblUniversalItem, MblEventListener {
    private Route mRoute;
    private MblSimpleImageLoader mImageLoader;
    /**
     * The last view this item was displayed into; it is only reused after isVisible confirms its
     * tag is still this route.
     */
    private View mView;

    public RouteItem(Route route, MblSimpleImageLoader imageLoader) {
        mRoute = route;
        mImageLoader = imageLoader;
        
        // observe photo upload event
        MblEventCenter.addListener(this, new String[] { Event.ME_UPLOAD_PHOTO });
    }

    @Override
    public View create(Context c) {
        return LayoutInflater.from(c).inflate(R.layout.cell_route, null);
    }

    @Override
    public void display(final View v) {
        // bind data with view
        v.setTag(mRoute);
        // The tag is set before any async work starts, because the points callback, isVisible and
        // RouteImageLoader all read it back to identify the route.
        mView = v;

        // callbacks
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BaseScreen topScreen = ScreenUtil.getTopScreen();
                // When a RouteDetailScreen is already on top, the tap does nothing, so a second
                // detail screen is not pushed over it.
                if (!(topScreen instanceof RouteDetailScreen)) {
                    RouteDetailScreen.start(ScreenUtil.getTopScreen(), mRoute);
                }
            }
        });

        // main part
        ((TextView) v.findViewById(R.id.title_text)).setText(mRoute.getName());
        ((TextView)v.findViewById(R.id.time_required_text)).setText(mRoute.getTotalDurationText());
        ((TextView)v.findViewById(R.id.total_distance_text)).setText(mRoute.getTotalDistanceText());
        ((TextView) v.findViewById(R.id.n_stamps_text))
                .setText(MblUtils.getCurrentContext().getString(R.string.xxx_ones_1, mRoute.getNumberOfStamps()));

        // run background work
        MblUtils.executeOnAsyncThread(new Runnable() {

            @Override
            public void run() {
                // Total point
                List<String> spotIds = new ArrayList<>();
                // Only SpotId entries in the route order count toward points; other place ids are
                // skipped.
                for (Route.PlaceId pid : mRoute.getOrder()) {
                    if (pid instanceof Route.SpotId) {
                        spotIds.add(pid.getId());
                    }
                }
                // An empty list gives 0 directly without calling Spot.getTotalPoints.
                final int points = MblUtils.isEmpty(spotIds) ? 0 : Spot.getTotalPoints(spotIds);

                MblUtils.executeOnMainThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        // Identity check: while points were being computed, the view may have been
                        // bound to another Route. In that case the result is dropped instead of
                        // being written into the wrong cell.
                        if (v.getTag() == mRoute) {
                            ((TextView) v.findViewById(R.id.total_point_text)).setText(String.valueOf(points));
                        }
                    }
                });
            }
        });

        // achievement
        v.findViewById(R.id.completed_all_icon).setVisibility(mRoute.isCompleted() ? View.VISIBLE : View.GONE);

        // load image
        mImageLoader.loadImage(v);
    }

    @Override
    public void onEvent(Object sender, String event, Object... params) {
        if (event == Event.ME_UPLOAD_PHOTO) {
            // The first event parameter is read as the id of the spot the photo was uploaded to.
            String spotId = (String) params[0];
            
            // Redraws only when the view still shows this route and the route contains that spot.
            // display then reruns all binding, including the points task and the image load.
            if (isVisible() && mRoute.containsSpot(spotId)) {
                display(mView);
            }
        }
    }
    
    private boolean isVisible() {
        // The view counts as showing this item only while its tag is this exact Route object.
        return mView != null && mView.getTag() == mRoute;
    }

    public Route getRoute() {
        return mRoute;
    }

}
