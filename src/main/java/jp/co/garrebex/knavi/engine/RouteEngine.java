/*
 * Reacts to photo uploads and route downloads by finding routes that are now completed, reporting
 * them to the spot server through notifyRouteCompleted, and posting NEW_COMPLETED_ROUTE once the
 * server accepts. For an upload, routes are scanned on a background thread. The notifications are
 * chained through an MblSerializer so they run one after another, followed by a last task that
 * posts the event. One-element arrays carry the theme and the success flag into the anonymous
 * callbacks, which can only capture final variables.
 */
package jp.co.garrebex.knavi.engine;

import android.text.TextUtils;
import android.util.Log;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;
import com.datdo.mobilib.util.MblSerializer;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.Route;
import jp.co.garrebex.knavi.server.Api;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.Util;

/**
 * A class performing functions of RouteEngine.
 * <p>
 * Things to do:
 * - On ME_UPLOAD_PHOTO
 * - On a route downloaded from server
 */
public class RouteEngine implements MblEventListener {

    /**
     * Theme sent when an uploaded photo's category cannot be read, and for every downloaded route.
     */
    private static final int DEFAULT_THEME = 1;
    private static final String TAG = Util.getTag(RouteEngine.class);
    private static RouteEngine sInstance;

    public static RouteEngine getInstance() {
        if (sInstance == null) {
            sInstance = new RouteEngine();
        }
        return sInstance;
    }

    private RouteEngine() {
        MblEventCenter.addListener(this, new String[]{
                Event.ME_UPLOAD_PHOTO,
                Event.ROUTE_DOWNLOADED,
        });
    }

    @Override
    public void onEvent(Object sender, String event, Object... args) {
        if (event == Event.ME_UPLOAD_PHOTO) {
            final String spotId = (String) args[0];

            // get category == theme
            final int[] theme = {DEFAULT_THEME};
            // The category is the third event argument, and its value string is parsed as the
            // theme. A missing argument, another type or non-numeric text lands in the catch and
            // keeps the default of 1.
            try {
                theme[0] = Integer.parseInt(((Photo.Category) MblEventCenter.getArgAt(2, args)).value);
            } catch (Exception e) {
                Log.e(TAG, "Can not get category of newly uploaded photo: args=" + Arrays.toString(args), e);
            }
            // Uploads to spot id "999" stop here, after the theme was parsed, so no route is
            // checked or reported.
            if (TextUtils.equals(spotId, "999")) {
                return;
            }
            MblUtils.executeOnAsyncThread(new Runnable() {
                @Override
                public void run() {
                    // get all completed routes that contain posted spot
                    List<Route> allRoutes = Route.getAll();
                    final List<Route> newCompletedRoutes = new ArrayList<>();
                    for (Route route : allRoutes) {
                        // Only routes containing the uploaded spot are considered, so completed
                        // routes elsewhere are not reported by this upload.
                        if (route.containsSpot(spotId) && route.isCompleted()) {
                            newCompletedRoutes.add(route);
                        }
                    }
                    if (!newCompletedRoutes.isEmpty()) {
                        // runs the server notifications one after another, then posts the event
                        MblSerializer serializer = new MblSerializer();

                        // send notifyRouteCompleted for each new completed route
                        final MblSerializer.Task[] tasks = new MblSerializer.Task[newCompletedRoutes.size()];
                        // Any successful notification sets this flag and nothing clears it. The
                        // event therefore fires if at least one route was accepted, and it then
                        // carries the whole list, including routes whose call failed.
                        final boolean[] isSuccess = new boolean[1];
                        for (final Route route : newCompletedRoutes) {
                            // Each task sits at its route's position in the list, so the
                            // serializer notifies routes in scan order.
                            tasks[newCompletedRoutes.indexOf(route)] = new MblSerializer.Task() {
                                @Override
                                public void run(final Runnable finishCallback) {
                                    SpotServerApi.getInstance().notifyRouteCompleted(route.getId(), spotId, theme[0],
                                            new Api.SimpleCallback() {
                                                @Override
                                                public void onSuccess() {
                                                    isSuccess[0] = true;
                                                    finishCallback.run();
                                                }

                                                @Override
                                                public void onError(String errorMessage) {
                                                    // Errors still finish the task so the next route
                                                    // gets notified; the flag is left as it was.
                                                    finishCallback.run();
                                                }
                                            });
                                }
                            };
                        }
                        // execute all notifyRouteCompleted tasks one by one
                        serializer.run(tasks);

                        // Queued after the notification tasks, so it reads isSuccess only once all
                        // of them have finished.
                        serializer.run(new MblSerializer.Task() {
                            @Override
                            public void run(Runnable finishCallback) {
                                if (isSuccess[0]) {
                                    MblEventCenter.postEvent(sInstance, Event.NEW_COMPLETED_ROUTE, newCompletedRoutes);
                                }
                            }
                        });
                    }
                }
            });
        }
        if (event == Event.ROUTE_DOWNLOADED) {
            final Route route = (Route) args[0];
            // A downloaded route is reported only if it is already completed, using its last spot
            // and the default theme. On success the event carries this single route rather than a
            // list, and errors are ignored.
            if (route.isCompleted()) {
                SpotServerApi.getInstance().notifyRouteCompleted(route.getId(), route.getLastSpotId(), DEFAULT_THEME,
                        new Api.SimpleCallback() {

                            @Override
                            public void onSuccess() {
                                MblEventCenter.postEvent(sInstance, Event.NEW_COMPLETED_ROUTE, route);
                            }

                            @Override
                            public void onError(String errorMsg) {

                            }
                        });
            }
        }
    }
}
