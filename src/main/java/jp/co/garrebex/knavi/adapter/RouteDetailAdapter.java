/*
 * Builds the detail view of one route as a flat list of cells: the route header, an overview
 * label, then each stop of the route in order, with a walking time and distance label between
 * consecutive stops. A stop may be the user's current location, a downloaded spot or a regular
 * spot; each kind has its own cell type, and spots are looked up in the maps passed in.
 * Current-location and regular-spot cells register for app events and redraw themselves in place
 * when an event concerns them and their view still shows them. A shared avatar loader reads the
 * User stored as a view's tag, so cells set the tag before loading.
 */
package jp.co.garrebex.knavi.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.datdo.mobilib.adapter.MblUniversalAdapter;
import com.datdo.mobilib.adapter.MblUniversalItem;
import com.datdo.mobilib.cache.MblCacheMaster;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;
import com.datdo.mobilib.util.MblSimpleImageLoader;
import com.datdo.mobilib.util.MblUtils;

import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.imageloader.BaseImageLoader;
import jp.co.garrebex.knavi.adapter.imageloader.RouteImageLoader;
import jp.co.garrebex.knavi.adapter.item.LabelItem;
import jp.co.garrebex.knavi.adapter.item.RouteItem;
import jp.co.garrebex.knavi.model.DLSpot;
import jp.co.garrebex.knavi.model.Route;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.model.Stamp;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.screen.DLSpotLocationScreen;
import jp.co.garrebex.knavi.screen.SpotDetailScreen;
import jp.co.garrebex.knavi.server.cache.StampCache;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;
import jp.co.garrebex.knavi.util.Util;

public class RouteDetailAdapter extends MblUniversalAdapter {
    private RouteImageLoader mRouteImageLoader = new RouteImageLoader();
    /**
     * Route last passed to changeDataForRouteDetail; it is assigned inside the data-change
     * runnable.
     */
    private Route mRoute;

    public RouteDetailAdapter() {
        super(MblUtils.getCurrentContext());
    }

    private MblSimpleImageLoader<String> mUserAvatarLoader = new BaseImageLoader<String>() {

        @Override
        protected String getItemBoundWithView(View view) {
            return ((User) view.getTag()).getId();
        }

        @Override
        protected ImageView getImageViewBoundWithView(View view) {
            return (ImageView) view.findViewById(R.id.avatar_image);
        }

        @Override
        protected String getItemId(String userId) {
            return userId;
        }

        @Override
        protected void retrieveImage(String userId, MblRetrieveImageCallback cb) {
            Util.loadUserAvatar(userId, cb, null);
        }

        @Override
        protected void onError(ImageView imageView, String userId) {
            imageView.setImageBitmap(null);
        }
    };

    public void changeDataForRouteDetail(final Route route, final Map<String, Spot> spotMap,
                                         final Map<String, DLSpot> dlSpotMap, final User me) {
        changeDataSafely(new Runnable() {
            @Override
            public void run() {
                RouteDetailAdapter.this.mRoute = route;
                Context context = MblUtils.getCurrentContext();
                // Clearing first makes each call a full rebuild, so calling it twice gives one
                // copy of the cells, not two.
                getData().clear();

                getData().add(new RouteItem(mRoute, mRouteImageLoader));

                getData().add(new LabelItem(context.getString(R.string.route_overview),
                                R.drawable.icon_tab_map_selected));
                for (int i = 0; i < mRoute.getOrder().size(); ++i) {
                    Route.PlaceId pid = mRoute.getOrder().get(i);
                    // Distances and durations are indexed by gap, so entry i-1 lies between stop
                    // i-1 and stop i; e.g. three stops give header, overview label, stop 0, label
                    // 0, stop 1, label 1, stop 2.
                    if (i > 0) {
                        getData().add(new RouteTimeDistanceLabelItem(mRoute.getDistances().get(i-1), mRoute.getDurations().get(i-1)));
                    }
                    // The gap label above is added even when the stop itself is then skipped, as
                    // for a current location with a null me or a downloaded spot missing from
                    // dlSpotMap; a regular spot missing from spotMap gets a placeholder cell
                    // instead.
                    if (pid instanceof Route.CurrentLocationId) {
                        if (me != null) {
                            getData().add(new RouteCurrentLocationItem(me));
                        }
                    } else if (pid instanceof Route.DLSpotId) {
                        DLSpot dlSpot = dlSpotMap.get(pid.getId());
                        if (dlSpot != null) {
                            getData().add(new RouteDLSpotItem(dlSpot));
                        }
                    } else if (pid instanceof Route.SpotId) {
                        Spot spot = spotMap.get(pid.getId());
                        if (spot != null) {
                            getData().add(new RouteSpotItem(spot));
                        } else {
                            getData().add(new RouteInvalidSpotItem());
                        }
                    }
                }
                RouteDetailAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Cell for the user's current location; it refetches the user when the own profile is
     * synchronized, so that the nickname and avatar shown are current.
     */
    private class RouteCurrentLocationItem implements MblUniversalItem,
                                                      MblEventListener {
        private User mUser;
        private View mView;

        public RouteCurrentLocationItem(User user) {
            this.mUser = user;
            MblEventCenter.addListener(this,
                new String[] { Event.SYNCHRONIZED_MY_PROFILE });
        }

        @Override
        public View create(Context context) {
            return LayoutInflater.from(context).inflate(
                    R.layout.cell_route_current_location, null);
        }

        @Override
        public void display(View view) {
            view.setTag(mUser);
            // Remembered so onEvent can redraw the cell without being handed a view.
            mView = view;
            mUserAvatarLoader.loadImage(view);
            Context context = MblUtils.getCurrentContext();
            String html = context.getString(R.string.current_location_of_xxx, mUser.getNickname());
            ((TextView) view.findViewById(R.id.nickname_text)).setText(Html
                    .fromHtml(html));
        }

        @Override
        public void onEvent(Object sender, String name, Object... args) {
            if (isVisible()) {
                // NOTE: re-get user object for having latest data
                mUser = User.get(mUser.getId());
                // Drops the cached avatar for this id so that the following display downloads it
                // again instead of reusing the old image.
                mUserAvatarLoader.invalidate(String.class, mUser.getId());
                display(mView);
            }
        }

        /**
         * Another item's display can retag the same view, so the cell counts as visible only while
         * its last view still carries this item's user object as its tag; objects are compared by
         * identity, not by id.
         */
        private boolean isVisible() {
            return mView != null && mView.getTag() == mUser;
        }
    }

    private class RouteDLSpotItem implements MblUniversalItem {
        DLSpot mDLSpot;
        View mView;

        RouteDLSpotItem(DLSpot dlSpot) {
            mDLSpot = dlSpot;
        }

        @Override
        public View create(Context context) {
            return LayoutInflater.from(context).inflate(
                    R.layout.cell_route_dlspot, null);
        }

        @Override
        public void display(View view) {
            view.setTag(mDLSpot);
            mView = view;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the location screen on whichever screen is topmost at tap time,
                    // identified by the downloaded spot's id.
                    DLSpotLocationScreen.start(ScreenUtil.getTopScreen(), mDLSpot.getId());
                }
            });

            ((TextView) view.findViewById(R.id.category_text)).setText(mDLSpot.getCategory());
            ((TextView) view.findViewById(R.id.name_text)).setText(mDLSpot.getName());
        }
    }

    /**
     * Placeholder for a stop whose spot is not in spotMap; the layout alone carries its content,
     * so display has nothing to fill.
     */
    private class RouteInvalidSpotItem implements MblUniversalItem {
        RouteInvalidSpotItem() {
        }

        @Override
        public View create(Context context) {
            return LayoutInflater.from(context).inflate(
                    R.layout.cell_route_invalid_spot, null);
        }

        @Override
        public void display(View view) {
        }
    }

    private class RouteSpotItem implements MblUniversalItem, MblEventListener {
        Spot mSpot;
        View mView;

        RouteSpotItem(Spot spot) {
            mSpot = spot;
            // refresh this cell when photos or beacon state of the spot change
            MblEventCenter.addListener(
                    this,
                    new String[] {
                            Event.PHOTO_CREATED,
                            Event.PHOTO_DELETED,
                            Event.BEACON_NEW_CHECKIN,
                            Event.BEACON_NEW_STAY
                    });
        }

        @Override
        public View create(Context context) {
            return LayoutInflater.from(context).inflate(R.layout.cell_route_spot, null);
        }

        @Override
        public void display(final View view) {
            view.setTag(mSpot);
            mView = view;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpotDetailScreen.start(ScreenUtil.getTopScreen(), mSpot.getId());
                }
            });

            ((TextView)view.findViewById(R.id.genre_text)).setText(mSpot.getGenre());
            ((TextView)view.findViewById(R.id.name_text)).setText(mSpot.getName());

            // The stamp is cleared first because the lookup below may answer later, and until then
            // the view would still show whatever stamp it had before.
            final ImageView stampImage = (ImageView) view.findViewById(R.id.stamp_image);
            stampImage.setImageBitmap(null);
            StampCache.getInstance().get(mSpot.getId(), new MblCacheMaster.MblGetOneCallback<Stamp>() {

                @Override
                public void onSuccess(Stamp stamp) {
                    // The view may have been rebound to another spot by the time the stamp
                    // arrives, so the tag identity check keeps a late answer off the wrong cell;
                    // an EMPTY stamp leaves the image cleared.
                    if (view.getTag() == mSpot && stamp.getType() != Stamp.Type.EMPTY) {
                        int id = stamp.getType().iconNoPaddingResId;
                        stampImage.setImageResource(id);
                    }
                }

                @Override
                public void onError() {}
            });
        }

        @Override
        public void onEvent(Object sender, String name, Object... args) {
            // Every subscribed event carries the affected spot id as args[0]; events for other
            // spots, and cells whose view now shows another item, are ignored.
            String spotId = (String)args[0];
            if (TextUtils.equals(spotId, mSpot.getId()) && isVisible()) {
                display(mView);
            }
        }

        private boolean isVisible() {
            return mView != null && mView.getTag() == mSpot;
        }
    }

    /**
     * Label between two consecutive stops; distance and duration are raw integers turned into text
     * by Route's helpers at display time.
     */
    private class RouteTimeDistanceLabelItem implements MblUniversalItem {
        int mDistance;
        int mDuration;

        public RouteTimeDistanceLabelItem(int distance, int duration) {
            this.mDistance = distance;
            this.mDuration = duration;
        }

        @Override
        public View create(Context context) {
            return LayoutInflater.from(context).inflate(
                    R.layout.cell_route_time_distance_label, null);
        }

        @Override
        public void display(View view) {
            // The duration is built from the bold hour, minute and second templates, so the string
            // holds HTML and goes through Html.fromHtml instead of being set as plain text.
            String text = MblUtils.getCurrentContext().getString(R.string.walking_time_distance,
                    Route.getDurationText(mDuration, R.string.bold_xxx_hour, R.string.bold_xxx_minute, R.string.bold_xxx_second),
                    Route.getDistanceText(mDistance));
            ((TextView) view.findViewById(R.id.text)).setText(Html.fromHtml(text));
        }
    }
}
