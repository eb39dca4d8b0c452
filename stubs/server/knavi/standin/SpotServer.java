/*
 * Stand-in for the spot server "UMS" (https://pds-server.example/ku-proxy/ums/ums/api): exactly the wire
 * format of the app's SpotServerApi (its class comment): spots with beacons, spot counters, users,
 * registration (nickname taken = error 2), rankings from points, check-ins, stays, route completion, app_log.
 */
package knavi.standin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class SpotServer implements StandIn.Site {

    static final String PATH = "/ku-proxy/ums/ums/api";
    static final int ERROR_NICKNAME_EXISTS = 2;
    static final int ERROR_BAD_REQUEST = 1;
    static final int ERROR_NOT_FOUND = 3;

    private final World mWorld;

    SpotServer(World world) {
        mWorld = world;
    }

    @Override
    public boolean handle(Http h) throws Exception {
        String[] p = h.under(PATH);
        synchronized (mWorld) {
            String auth = h.header("Authorization");
            String me = auth != null && auth.startsWith("Bearer ")
                    ? mWorld.userOfAccessToken(auth.substring(7).trim()) : null;
            if (me == null) {
                h.json(401, error(ERROR_BAD_REQUEST, "not logged in"));
                return true;
            }
            String what = p.length > 0 ? p[0] : "";
            if (h.is("GET") && what.equals("spot") && p.length == 1) {
                spots(h);
            } else if (h.is("GET") && what.equals("spot") && p.length == 3 && p[2].equals("number")) {
                spotNumber(h, p[1]);
            } else if (h.is("GET") && what.equals("user") && p.length == 1) {
                users(h, me);
            } else if (h.is("POST") && what.equals("user") && p.length == 2) {
                register(h, me, p[1]);
            } else if (h.is("GET") && what.equals("ranking") && p.length == 1) {
                rankings(h, me, h.intParam("offset", 0));
            } else if (h.is("GET") && what.equals("ranking") && p.length == 3 && p[2].equals("around")) {
                around(h, me, p[1]);
            } else if (h.is("GET") && what.equals("ranking") && p.length == 2) {
                ranking(h, me, p[1]);
            } else if (h.is("POST") && what.equals("checkin") && p.length == 2) {
                checkIn(h, me, p[1]);
            } else if (h.is("POST") && what.equals("stay") && p.length == 1) {
                stay(h);
            } else if (h.is("POST") && what.equals("route") && p.length == 3 && p[2].equals("complete")) {
                mWorld.routeCompleted(me, p[1]);
                mWorld.routeReports.add(p[1] + "/" + h.param("spot_id", "") + "/" + h.param("theme", ""));
                h.json(ok());
            } else if (h.is("POST") && what.equals("log") && p.length == 1) {
                log(h, me);
            } else {
                return false;
            }
            return true;
        }
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("error", 0);
    }

    static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("error", code).put("error_msg", message);
    }

    private void spots(Http h) throws Exception {
        long since = 0;
        try {
            since = Long.parseLong(h.param("last_update", "0").trim());
        } catch (NumberFormatException e) {
            h.json(error(ERROR_BAD_REQUEST, "bad last_update"));
            return;
        }
        JSONArray ja = new JSONArray();
        for (World.Spot s : mWorld.spots.values()) {
            if (s.lastUpdate > since) {
                ja.put(spotJson(s));
            }
        }
        h.json(ok().put("spots", ja));
    }

    static JSONObject spotJson(World.Spot s) throws Exception {
        JSONArray beacons = new JSONArray();
        for (int[] b : s.beacons) {
            beacons.put(new JSONObject().put("proximity_uuid", World.BEACON_UUID).put("major_id", b[0])
                    .put("minor_id", b[1]).put("major_id_hex", String.format("%04X", b[0]))
                    .put("minor_id_hex", String.format("%04X", b[1])));
        }
        return new JSONObject().put("id", s.id).put("stamp_no", s.stampNo).put("name", s.name).put("area", s.area)
                .put("category", s.category).put("last_update", s.lastUpdate).put("latitude", s.latitude)
                .put("longitude", s.longitude).put("photo", s.photo).put("base_point", s.basePoint)
                .put("recommendation", s.recommendation).put("attributes", s.attributes).put("town", s.town)
                .put("del", s.del).put("ibeacons", beacons);
    }

    private void spotNumber(Http h, String spotId) throws Exception {
        World.Spot s = mWorld.spots.get(spotId);
        if (s == null) {
            h.json(error(ERROR_NOT_FOUND, "no such spot"));
            return;
        }
        int stamps = 0;
        for (World.Member m : mWorld.members.values()) {
            if (m.checkedIn.contains(spotId) && mWorld.postedPhotoAt(m.id, spotId)) {
                stamps++;
            }
        }
        h.json(ok().put("spot_number", new JSONObject().put("spot_id", spotId).put("number_of_checkins", s.checkins)
                .put("number_of_stays", s.stays).put("number_of_stamps", stamps)));
    }

    private JSONObject userJson(World.Member m) throws Exception {
        JSONArray medals = new JSONArray();
        for (int id : m.medals) {
            medals.put(new JSONObject().put("medal_id", id));
        }
        int stamps = mWorld.stamps(m);
        return new JSONObject().put("id", m.id).put("nickname", m.nickname).put("icon_image", m.iconImage)
                .put("gender", m.gender).put("age_range", m.ageRange).put("address", m.address)
                .put("occupation", m.occupation).put("point", m.point)
                .put("giveaway_number", mWorld.giveawayNumber(stamps)).put("giveaway_status", m.giveawayStatus)
                .put("rank", mWorld.rankOf(m.point)).put("medals", medals).put("stamp", stamps);
    }

    private void users(Http h, String me) throws Exception {
        JSONArray ja = new JSONArray();
        for (String id : h.param("ids", "").split(",")) {
            World.Member m = mWorld.members.get(id.trim());
            if (m != null) {
                ja.put(userJson(m));
            }
        }
        h.json(ok().put("users", ja));
    }

    private void register(Http h, String me, String userId) throws Exception {
        if (!userId.equals(me)) {
            h.json(error(ERROR_BAD_REQUEST, "not your account"));
            return;
        }
        String nickname = h.param("nickname", "").trim();
        if (nickname.isEmpty()) {
            h.json(error(ERROR_BAD_REQUEST, "nickname is required"));
            return;
        }
        for (World.Member other : mWorld.members.values()) {
            if (!other.id.equals(me) && other.nickname.equals(nickname)) {
                h.json(error(ERROR_NICKNAME_EXISTS, "nickname exists"));
                return;
            }
        }
        World.Member m = mWorld.member(me);
        m.nickname = nickname;
        String avatar = h.param("avatar");
        if (avatar != null && !avatar.trim().isEmpty()) {
            byte[] jpeg;
            try {
                jpeg = Base64.getMimeDecoder().decode(avatar.trim());
            } catch (IllegalArgumentException e) {
                h.json(error(ERROR_BAD_REQUEST, "avatar is not base64"));
                return;
            }
            String fileId = World.objectId();
            mWorld.files.put(fileId, jpeg);
            m.iconImage = fileId; // a KONNECT file id: the app downloads it from the chat host
        }
        m.gender = h.param("gender", m.gender);
        m.ageRange = h.param("age_range", m.ageRange);
        m.address = h.param("address", m.address);
        m.occupation = h.param("occupation", m.occupation);
        h.json(ok());
    }

    /** registered users (and the asker) by points, highest first; equal points keep joining order */
    private List<World.Member> ordered(String me) {
        List<World.Member> list = new ArrayList<>();
        for (World.Member m : mWorld.members.values()) {
            if (!m.nickname.isEmpty() || m.id.equals(me)) {
                list.add(m);
            }
        }
        list.sort((a, b) -> Integer.compare(b.point, a.point));
        return list;
    }

    private static JSONObject rankingJson(List<World.Member> ordered, int i) throws Exception {
        World.Member m = ordered.get(i);
        int rank = 1;
        for (World.Member other : ordered) {
            if (other.point > m.point) {
                rank++;
            }
        }
        return new JSONObject().put("rank", rank).put("user_id", m.id).put("nickname", m.nickname)
                .put("point", m.point);
    }

    private void rankings(Http h, String me, int offset) throws Exception {
        List<World.Member> ordered = ordered(me);
        JSONArray ja = new JSONArray();
        for (int i = Math.max(offset, 0); i < ordered.size() && i < offset + 20; i++) {
            ja.put(rankingJson(ordered, i));
        }
        h.json(ok().put("rankings", ja));
    }

    private int indexOf(List<World.Member> ordered, String userId) {
        for (int i = 0; i < ordered.size(); i++) {
            if (ordered.get(i).id.equals(userId)) {
                return i;
            }
        }
        return -1;
    }

    private void around(Http h, String me, String userId) throws Exception {
        List<World.Member> ordered = ordered(userId);
        int at = indexOf(ordered, userId);
        if (at < 0) {
            h.json(error(ERROR_NOT_FOUND, "no such user"));
            return;
        }
        JSONArray ja = new JSONArray();
        for (int i = Math.max(0, at - 10); i <= Math.min(ordered.size() - 1, at + 10); i++) {
            ja.put(rankingJson(ordered, i));
        }
        h.json(ok().put("rankings", ja));
    }

    private void ranking(Http h, String me, String userId) throws Exception {
        List<World.Member> ordered = ordered(userId);
        int at = indexOf(ordered, userId);
        if (at < 0) {
            h.json(error(ERROR_NOT_FOUND, "no such user"));
            return;
        }
        h.json(ok().put("ranking", rankingJson(ordered, at)));
    }

    private void checkIn(Http h, String me, String kind) throws Exception {
        World.Spot s = mWorld.spots.get(h.param("spot_id", ""));
        if (s == null || s.del) {
            h.json(error(ERROR_NOT_FOUND, "no such spot"));
            return;
        }
        if (kind.equals("ibeacon")) {
            boolean known = false;
            for (int[] b : s.beacons) {
                known |= World.BEACON_UUID.equalsIgnoreCase(h.param("proximity_uuid", ""))
                        && b[0] == h.intParam("major_id", -1) && b[1] == h.intParam("minor_id", -1);
            }
            if (!known) {
                h.json(error(ERROR_NOT_FOUND, "the beacon is not one of the spot"));
                return;
            }
        } else if (!kind.equals("gps")) {
            h.json(error(ERROR_BAD_REQUEST, "unknown check-in kind"));
            return;
        }
        mWorld.checkIn(me, s);
        h.json(ok());
    }

    private void stay(Http h) throws Exception {
        World.Spot s = mWorld.spots.get(h.param("spot_id", ""));
        if (s == null) {
            h.json(error(ERROR_NOT_FOUND, "no such spot"));
            return;
        }
        s.stays++;
        h.json(ok());
    }

    private void log(Http h, String me) throws Exception {
        JSONArray logs;
        try {
            logs = new JSONArray(h.param("logs", ""));
        } catch (Exception e) {
            h.json(error(ERROR_BAD_REQUEST, "logs is not a JSON array"));
            return;
        }
        for (int i = 0; i < logs.length(); i++) {
            mWorld.appLogs.add(logs.getJSONObject(i).put("user_id", me));
        }
        h.json(ok());
    }
}
