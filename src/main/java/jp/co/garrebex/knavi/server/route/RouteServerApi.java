/*
 * Sends requests to the route server through the Api base class and turns its JSON replies into
 * Route, DLSpot and RouteLabel objects. getHookedCallback parses each successful body and hands it
 * to the caller's callback process method. If process returns false or throws, the callback
 * instead gets a generic connection error on the main thread. The two callback classes parse the
 * JSON themselves and deliver results on the main thread. GetManyRoutesCallback first builds a
 * label-to-DLSpot map from "document_local_spots" so that jsonToRoute can resolve the "dls:"
 * entries in each route's order.
 */
package jp.co.garrebex.knavi.server.route;

import android.text.TextUtils;
import android.util.Log;

import com.datdo.mobilib.api.MblApi;
import com.datdo.mobilib.api.MblRequest;
import com.datdo.mobilib.api.MblResponse;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.model.DLSpot;
import jp.co.garrebex.knavi.model.Route;
import jp.co.garrebex.knavi.model.RouteLabel;
import jp.co.garrebex.knavi.server.Api;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class wrapping the route server's APIs.
 */
public class RouteServerApi extends Api {

    private static final String TAG = Util.getTag(RouteServerApi.class);

    private static RouteServerApi sInstance;

    /**
     * Lazily creates the single shared instance on the first call.
     */
    public static RouteServerApi getInstance() {
        if (sInstance == null) {
            sInstance = new RouteServerApi();
        }
        return sInstance;
    }

    /**
     * Nothing to reset for this server.
     */
    @Override
    public void reset() {
    }

    @Override
    protected MblRequest newTemplateRequest() {
        MblRequest req = new MblRequest();
        // Every request built from this template verifies SSL and uses a timeout of 60000.
        req.setVerifySSL(true).setTimeout(60000);
        return req;
    }

    @Override
    protected String getBaseUrl() {
        return "https://routes.example";
    }

    @Override
    protected MblApi.MblApiCallback getHookedCallback(final BaseCallback callback) {
        return new MblApi.MblApiCallback() {

            @Override
            public void onSuccess(MblResponse res) {
                try {
                    // The body is decoded with the platform default charset and trimmed. A leading
                    // '[' selects JSONArray, and anything else is parsed as a JSONObject. For
                    // example, a label list "[{...}]" becomes the JSONArray that GetLabelsCallback
                    // casts.
                    String raw = new String(res.getData()).trim();
                    Object json = raw.startsWith("[") ? new JSONArray(raw) : new JSONObject(raw);

                    // With no callback, a parsed response is only logged and the error path below
                    // is skipped.
                    if (callback == null) {
                        MblUtils.logLongString(TAG, "Response success without callback: " + getDebugString(res));
                        return;
                    }

                    // True means the callback handled the response. False falls through to the
                    // generic error below, the same as any exception from parsing or process.
                    if (callback.process(json)) {
                        MblUtils.logLongString(TAG, "Response success with callback: " + getDebugString(res));
                        return;
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Request failure due to exception", t);
                    MblUtils.logLongString(TAG, getDebugString(res));
                }

                // Reached when process returned false or something threw. The user-facing message
                // is read from resources on the main thread.
                if (callback != null) {
                    final BaseCallback clb = callback;
                    MblUtils.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            clb.onError(MblUtils.getCurrentContext().getString(R.string.connect_server_error_try_again));
                        }
                    });
                }
            }

            @Override
            public void onFailure(MblResponse res) {
                MblUtils.logLongString(TAG, "Request failure with error: " + getDebugString(res));
                if (callback != null) {
                    final BaseCallback clb = callback;
                    final MblResponse fres = res;

                    MblUtils.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Network or HTTP failures get their message from the callback's own
                            // processFailure.
                            clb.onError(clb.processFailure(fres));
                        }
                    });
                }
            }
        };
    }

    //--------------------------------------------------------------------------//
    // APIS
    //--------------------------------------------------------------------------//

    public void getPresetRoutes(GetManyRoutesCallback callback) {
        send(MblApi.Method.GET, "static_route/preset.json", callback);
    }

    public void getLabels(double lat, double lon, GetLabelsCallback callback) {
        send(MblApi.Method.GET, "custom/get_label",
                callback,
                "uid", SpotServerApi.getInstance().getUserId(),
                "lat", lat,
                "lon", lon
        );
    }

    public void searchRoutesPost(List<String> visitedSpotIds,
                                 double lat, double lon,
                                 RouteLabel label,
                            GetManyRoutesCallback callback) {
        // Visited ids are mapped to route-server ids, and null results are dropped.
        List<String> achievedPoints = new ArrayList<>();
        if (!MblUtils.isEmpty(visitedSpotIds)) {
            for (String sid : visitedSpotIds) {
                String routeSpotId = umsSpotIdToRouteSpotId(sid);
                if (routeSpotId != null) {
                    achievedPoints.add(routeSpotId);
                }
            }
        }

        // Ids are joined with commas, so ["a","b"] is sent as "a,b". An empty list is sent as a
        // single space rather than an empty string. label must be non-null because its URL and
        // route label are read here.
        send(MblApi.Method.POST, label.getUrl(),
                callback,
                "uid", SpotServerApi.getInstance().getUserId(),
                "achieved_points", !achievedPoints.isEmpty() ? TextUtils.join(",", achievedPoints) : " ",
                "lat", lat,
                "lon", lon,
                "route_label", label.getRouteLabel()
        );
    }

    /**
     * GET to the label's URL with no parameters.
     */
    public void searchRoutesGet(RouteLabel label, GetManyRoutesCallback callback) {
        send(MblApi.Method.GET, label.getUrl(), callback);
    }

    public void logAction(String routeId, String routeLabel, String action, SimpleCallback callback) {
        send(MblApi.Method.POST, "custom/log",
                callback,
                "uid", SpotServerApi.getInstance().getUserId(),
                "route_id", routeId,
                "route_label", routeLabel,
                "action", action
        );
    }

    /**
     * The route JSON must contain "order", "distances" and "durations" arrays, because
     * optJSONArray gives null when a key is absent and each loop reads length(). Every label that
     * order refers to must be a key in labelAndDLSpot.
     */
    private static Route jsonToRoute(JSONObject jo, Map<String, DLSpot> labelAndDLSpot) {
        Route route = new Route();
        route.setName(jo.optString("name"));
        route.setLabel(jo.optString("route_label"));
        route.setId(jo.optString("route_id"));
        route.setImage(jo.optString("image"));

        JSONArray order = jo.optJSONArray("order");
        for (int i = 0; i < order.length(); i++) {
            String id = order.optString(i);
            // "dls:current" stands for the user's current location. Any other "dls:" entry names a
            // document local spot by its label.
            if (id.startsWith("dls:")) {
                if (TextUtils.equals(id, "dls:current")) {
                    route.getOrder().add(new Route.CurrentLocationId());
                } else {
                    // The text after the first colon is the map key: "dls:park" looks up "park",
                    // and "dls:a:b" would look up "a". The route stores the spot's generated id,
                    // not the label.
                    DLSpot dls = labelAndDLSpot.get(id.split(":")[1]);
                    route.getOrder().add(new Route.DLSpotId(dls.getId()));
                }
            } else {
                // Returns its argument as is. A null result is still skipped.
                String umsSpotId = routeSpotIdToUMSSpotId(id);
                if (umsSpotId != null) {
                    route.getOrder().add(new Route.SpotId(umsSpotId));
                }
            }
        }

        JSONArray distances = jo.optJSONArray("distances");
        for(int i = 0; i < distances.length(); i++) {
            route.getDistances().add(distances.optInt(i));
        }

        JSONArray durations = jo.optJSONArray("durations");
        for(int i = 0; i < durations.length(); i++) {
            route.getDurations().add(durations.optInt(i));
        }

        // updatedAt records the local parse time, not a server value.
        route.setUpdatedAt(System.currentTimeMillis());
        return route;
    }

    private static String routeSpotIdToUMSSpotId(String routeSpotId) {
        String result =  routeSpotId;

        return result;
    }

    private static String umsSpotIdToRouteSpotId(String umsSpotId) {
        String result =  umsSpotId;

        return result;
    }

    private static DLSpot jsonToDLSpot(String label, JSONObject jo) {
        DLSpot dls = new DLSpot();
        // A fresh random id is made on each parse, so the same spot gets a different id on every
        // response. Route orders built in the same pass refer to these ids.
        dls.setId("dls:" + UUID.randomUUID().toString());
        dls.setLabel(label);

        dls.setCategory(jo.optString("category"));
        // optDouble yields NaN when lat or lon is missing.
        dls.setLat(jo.optDouble("lat"));
        dls.setLon(jo.optDouble("lon"));
        dls.setName(jo.optString("name"));
        dls.setDescription(jo.optString("description"));
        return dls;
    }

    private static RouteLabel jsonToRouteLabel(JSONObject jo) {
        RouteLabel label = new RouteLabel();
        label.setRouteName(jo.optString("route_name"));
        label.setRouteLabel(jo.optString("route_label"));
        label.setMethod(jo.optString("method"));
        // The server key is read in upper case as "URL".
        label.setUrl(jo.optString("URL"));
        return label;
    }

    //--------------------------------------------------------------------------//
    // CALLBACKS
    //--------------------------------------------------------------------------//
    public static abstract class GetManyRoutesCallback extends BaseCallback {

        public abstract void onSuccess(List<Route> routes, List<DLSpot> dlSpots);

        @Override
        public boolean process(Object response) throws Exception {
            // Parse Document Local Spots
            final Map<String, DLSpot> labelAndDLSpot = new HashMap<String, DLSpot>();
            // A top-level array here throws ClassCastException. The hooked callback catches it and
            // reports the generic error.
            JSONObject dlsJO = ((JSONObject)response).optJSONObject("document_local_spots");
            if (dlsJO != null) {
                Iterator<String> iterator = dlsJO.keys();
                while (iterator.hasNext()) {
                    String label = iterator.next();
                    DLSpot dls = jsonToDLSpot(label, dlsJO.optJSONObject(label));
                    labelAndDLSpot.put(label, dls);
                }
            }

            // Parse Routes
            final List<Route> routes = new ArrayList<>();
            // "routes" must be present; otherwise routesJA is null.
            JSONArray routesJA = ((JSONObject)response).optJSONArray("routes");
            for (int i = 0; i < routesJA.length(); i++) {
                Route route = jsonToRoute(routesJA.optJSONObject(i), labelAndDLSpot);
                routes.add(route);
            }

            MblUtils.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Spots come from HashMap values, so their order is not defined.
                    onSuccess(routes, new ArrayList<>(labelAndDLSpot.values()));
                }
            });

            // Returning true tells the hooked callback the response was handled.
            return true;
        }
    }

    public static abstract class GetLabelsCallback extends BaseCallback {

        public abstract void onSuccess(List<RouteLabel> labels);

        @Override
        public boolean process(Object response) throws Exception {
            final List<RouteLabel> labels = new ArrayList<>();
            // The labels endpoint is expected to return a top-level array; an object fails this
            // cast.
            JSONArray ja = (JSONArray) response;
            for (int i = 0; i < ja.length(); i++) {
                labels.add(jsonToRouteLabel(ja.optJSONObject(i)));
            }
            MblUtils.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onSuccess(labels);
                }
            });
            return true;
        }
    }
}
