/*
 * Stand-in for the route server (https://routes.example) as the app's RouteServerApi calls it: the preset
 * routes (static_route/preset.json), route labels near a place, route search by label (nearest unvisited
 * spots from where the user is, or the recommended spots) and the action log. Routes are made from the
 * spot server's spots; distances are great-circle metres, durations walking seconds.
 */
package knavi.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class RouteServer implements StandIn.Site {

    private static final double WALK_METRES_PER_SECOND = 1.2;
    private static final double[] KYOTO_STATION = { 34.985849, 135.758767 };

    private final World mWorld;

    RouteServer(World world) throws Exception {
        mWorld = world;
        mWorld.files.put("route-higashiyama.png", World.image(11));
        mWorld.files.put("route-rakuchu.png", World.image(12));
    }

    @Override
    public boolean handle(Http h) throws Exception {
        synchronized (mWorld) {
            switch (h.path) {
                case "/static_route/preset.json":
                    h.json(preset());
                    return true;
                case "/custom/get_label":
                    h.text(200, "application/json", labels().toString());
                    return true;
                case "/custom/search":
                    h.json(search(h));
                    return true;
                case "/custom/recommended":
                    h.json(recommended());
                    return true;
                case "/custom/log":
                    mWorld.routeLogs.add(new JSONObject(h.params));
                    h.json(new JSONObject().put("result", "ok"));
                    return true;
                default:
                    return false;
            }
        }
    }

    private JSONObject preset() throws Exception {
        JSONObject dls = new JSONObject().put("kyoto_station", new JSONObject().put("category", "station")
                .put("lat", KYOTO_STATION[0]).put("lon", KYOTO_STATION[1]).put("name", "京都駅")
                .put("description", "ルートの出発点"));
        JSONArray routes = new JSONArray()
                .put(route("東山さんぽ", "preset", "preset-higashiyama", World.IMAGE_BASE + "route-higashiyama.png",
                        null, Arrays.asList("1001", "1002", "1003")))
                .put(route("洛中めぐり", "preset", "preset-rakuchu", World.IMAGE_BASE + "route-rakuchu.png",
                        KYOTO_STATION, Arrays.asList("1003", "1004", "1005")));
        return new JSONObject().put("document_local_spots", dls).put("routes", routes);
    }

    /** a route through the spots; start = a document-local spot (kyoto station / current place) or none */
    private JSONObject route(String name, String label, String id, String image, double[] start, List<String> spotIds) throws Exception {
        JSONArray order = new JSONArray();
        JSONArray distances = new JSONArray();
        JSONArray durations = new JSONArray();
        double[] prev = start;
        if (start == KYOTO_STATION) {
            order.put("dls:kyoto_station");
        } else if (start != null) {
            order.put("dls:current");
        }
        for (String spotId : spotIds) {
            World.Spot s = mWorld.spots.get(spotId);
            double[] here = { s.latitude, s.longitude };
            if (prev != null) {
                int metres = (int) Math.round(distance(prev, here));
                distances.put(metres);
                durations.put((int) Math.round(metres / WALK_METRES_PER_SECOND));
            }
            order.put(spotId);
            prev = here;
        }
        return new JSONObject().put("name", name).put("route_label", label).put("route_id", id).put("image", image)
                .put("order", order).put("distances", distances).put("durations", durations);
    }

    private static double distance(double[] a, double[] b) {
        double r = 6371000;
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double x = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(x));
    }

    private JSONArray labels() throws Exception {
        return new JSONArray()
                .put(new JSONObject().put("route_name", "近くのスポットめぐり").put("route_label", "nearby")
                        .put("method", "POST").put("URL", "custom/search"))
                .put(new JSONObject().put("route_name", "おすすめスポットめぐり").put("route_label", "recommended")
                        .put("method", "GET").put("URL", "custom/recommended"));
    }

    /** from the user's place through the three nearest spots not yet achieved, nearest next each time */
    private JSONObject search(Http h) throws Exception {
        List<String> achieved = Arrays.asList(h.param("achieved_points", "").trim().split(","));
        double[] here = { h.doubleParam("lat"), h.doubleParam("lon") };
        List<World.Spot> left = new ArrayList<>();
        for (World.Spot s : mWorld.spots.values()) {
            if (!s.del && !achieved.contains(s.id)) {
                left.add(s);
            }
        }
        List<String> order = new ArrayList<>();
        double[] at = here;
        while (order.size() < 3 && !left.isEmpty()) {
            final double[] from = at;
            left.sort((a, b) -> Double.compare(distance(from, new double[] { a.latitude, a.longitude }),
                    distance(from, new double[] { b.latitude, b.longitude })));
            World.Spot next = left.remove(0);
            order.add(next.id);
            at = new double[] { next.latitude, next.longitude };
        }
        String label = h.param("route_label", "nearby");
        JSONArray routes = new JSONArray();
        if (!order.isEmpty()) {
            routes.put(route("近くのスポットめぐり", label, "search-" + String.join("-", order), "", here, order));
        }
        return new JSONObject().put("routes", routes);
    }

    private JSONObject recommended() throws Exception {
        List<String> order = new ArrayList<>();
        for (World.Spot s : mWorld.spots.values()) {
            if (!s.del && s.recommendation) {
                order.add(s.id);
            }
        }
        return new JSONObject().put("routes", new JSONArray()
                .put(route("おすすめスポットめぐり", "recommended", "recommended", "", null, order)));
    }
}
