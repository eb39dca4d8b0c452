/*
 * Stand-in servers (see StandIn): the in-memory state all the stand-in servers share — PDS accounts,
 * system settings, spot-server users and spots, visits, photos and likes, chat rooms and messages
 * (photo comments live in the chat room whose id is the photo id), uploaded files, push devices and
 * the collect service's data. Seeded at start with a few Kyoto spots; everything else comes from calls.
 *
 * Points (spot server): a user's first check-in at a spot gives its base_point (times
 * recommendation_multiple when the spot is recommended); the user's first photo at a spot gives
 * base_point times first_post_multiple; the first completion of a route gives ROUTE_POINTS.
 * Stamps: spots where the user checked in and posted a photo. Medals: 1 first check-in, 2 first photo,
 * 3 first route, 4 five stamps. Rank: the PDS rank whose point range holds the points.
 * All access is under the World's lock.
 */
package knavi.standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class World {

    static final int ROUTE_POINTS = 100;
    static final int RECOMMENDATION_MULTIPLE = 2;
    static final int FIRST_POST_MULTIPLE = 2;
    static final String SYSTEM_USER = "system";
    static final String IMAGE_BASE = "https://photo-server.example/images/";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger COUNTER = new AtomicInteger(RANDOM.nextInt(0xfffff));
    private static final long PROCESS = RANDOM.nextLong() & 0xffffffffffL;

    // ---- PDS
    static final class Account {
        String userId;
        String password;
        String tokenId;
        String accessToken;
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();

    // ---- spot server
    static final class Member {
        final String id;
        String nickname = "";
        String iconImage = "";
        String gender = "";
        String ageRange = "";
        String address = "";
        String occupation = "";
        int point;
        int giveawayStatus;
        final List<Integer> medals = new ArrayList<>();
        final Set<String> checkedIn = new HashSet<>();
        final Set<String> routesDone = new HashSet<>();

        Member(String id) {
            this.id = id;
        }
    }

    static final class Spot {
        String id;
        int stampNo;
        String name;
        String area;
        String category;
        double latitude;
        double longitude;
        String photo;
        int basePoint;
        boolean recommendation;
        JSONObject attributes = new JSONObject();
        String town;
        boolean del;
        long lastUpdate;
        final List<int[]> beacons = new ArrayList<>(); // {major, minor}, all with BEACON_UUID
        int checkins;
        int stays;
    }

    static final String BEACON_UUID = "b9407f30-f5f8-466e-aff9-25556b57fe6d";

    final Map<String, Member> members = new LinkedHashMap<>();
    final Map<String, Spot> spots = new LinkedHashMap<>();
    final List<JSONObject> appLogs = new ArrayList<>();
    final List<JSONObject> routeLogs = new ArrayList<>();
    final List<String> routeReports = new ArrayList<>(); // "route_id/spot_id/theme" of each route completion call

    // ---- photos
    static final class Photo {
        String id;
        long seq;
        String file;
        String fileThumbnail;
        String caption;
        String category;
        String spotId;
        String ownerId;
        double lat;
        double lng;
        long createdAt; // seconds
        long postElapsed;
        boolean pickedUp;
        final Set<String> likers = new LinkedHashSet<>();
        final List<String> pickedUpComments = new ArrayList<>();
    }

    final Map<String, Photo> photos = new LinkedHashMap<>();
    final Map<String, String> pushMemo = new HashMap<>(); // user -> CSV of disabled push kinds
    private long mPhotoSeq;

    // ---- chat
    static final class Msg {
        String id;
        String roomId;
        String userId;
        String body = "";
        String type = "";
        String data = "";
        String toUsers = "";
        String extra = "";
        int system;
        boolean deleted;
        String originMsg = "";
        final Map<String, Long> readers = new LinkedHashMap<>();
    }

    static final class Room {
        String id;
        boolean isPrivate;
        boolean oneToOne;
        String world = "";
        final JSONObject info = new JSONObject();
        final List<String> members = new ArrayList<>();
        final Set<String> subscribers = new HashSet<>(); // public rooms
        final Set<String> hiddenFor = new HashSet<>();
        final Map<String, Integer> pushStatus = new HashMap<>();
        final Map<String, String> clearedUpTo = new HashMap<>();     // history cleared by a user
        final Map<String, String> unreadClearedAt = new HashMap<>(); // unread count cleared by a user
        final List<Msg> msgs = new ArrayList<>();
        long readUpdate;
    }

    static final class ChatUser {
        String cookie;
        boolean chatEnabled = true;
        boolean pushEnabled = true;
        final Set<String> blockees = new LinkedHashSet<>();
        final List<String> pushTokens = new ArrayList<>();
        JSONObject config = new JSONObject();
        String notifyRoomId;
        long lastLoggedIn;
        long lastLoggedOut;
        String platform;
    }

    final Map<String, Room> rooms = new LinkedHashMap<>();
    final Map<String, ChatUser> chatUsers = new LinkedHashMap<>();
    final Set<String> ngWords = new LinkedHashSet<>(); // words the chat refuses (KONNECT error 501)
    final Map<String, byte[]> files = new HashMap<>();

    // ---- SCPF
    static final class Device {
        String token;
        String mode;
        final Map<String, String> params = new HashMap<>();
        final Set<Integer> background = new java.util.TreeSet<>();
        final Set<Integer> notification = new java.util.TreeSet<>();
        final List<JSONObject> logs = new ArrayList<>();
        boolean registered;
    }

    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, JSONObject> bootJson = new HashMap<>(); // app id -> boot.json

    // ---- collect service (service.example and friends)
    JSONObject configuration;
    JSONObject calendar;
    final Map<String, JSONObject> deviceInfos = new HashMap<>();
    final List<byte[]> lifeLogs = new ArrayList<>();
    final Map<String, Map<String, Integer>> votes = new HashMap<>(); // "<spot>/q1|q2" -> user -> 1 yes, 2 no
    final Set<String> questionnaireAnswered = new HashSet<>();
    final List<Map<String, String>> pageForms = new ArrayList<>();

    World() throws Exception {
        seedSpots();
    }

    // ------------------------------------------------------------------ seed

    private void seedSpots() throws Exception {
        Object[][] seed = {
            // id, stamp, name ja, name en, area, category, lat, lng, base, recommended, town, genre
            { "1001", 1, "清水寺", "Kiyomizu-dera", "東山", "01", 34.994856, 135.785046, 10, true, "清水", "" },
            { "1002", 2, "八坂神社", "Yasaka Shrine", "東山", "02", 35.003655, 135.778553, 10, false, "祇園町", "" },
            { "1003", 3, "錦市場", "Nishiki Market", "中京", "03", 35.005013, 135.764866, 5, false, "中魚屋町", "" },
            { "1004", 4, "二条城", "Nijo Castle", "中京", "04", 35.014208, 135.748140, 15, true, "二条城町", "" },
            { "1005", 5, "京都御苑", "Kyoto Gyoen", "上京", "05", 35.025414, 135.762126, 10, false, "京都御苑", "防災" },
            { "1006", 6, "伏見稲荷大社", "Fushimi Inari", "伏見", "06", 34.967140, 135.772672, 20, true, "深草", "" },
        };
        long t = System.currentTimeMillis() - seed.length;
        for (Object[] s : seed) {
            Spot spot = new Spot();
            spot.id = (String) s[0];
            spot.stampNo = (Integer) s[1];
            spot.name = new JSONObject().put("ja", s[2]).put("en", s[3]).put("zh-tw", s[2]).put("ko", s[3]).toString();
            spot.area = (String) s[4];
            spot.category = (String) s[5];
            spot.latitude = (Double) s[6];
            spot.longitude = (Double) s[7];
            spot.basePoint = (Integer) s[8];
            spot.recommendation = (Boolean) s[9];
            spot.town = (String) s[10];
            spot.attributes.put("sights", s[2] + "の見どころ");
            spot.attributes.put("yousuruni", s[2] + "は要するに京都の名所です");
            spot.attributes.put("tatoe", s[2] + "は例えるなら京都の顔です");
            if (!((String) s[11]).isEmpty()) {
                spot.attributes.put("ジャンル", s[11]);
                spot.attributes.put("disaster", "true");
            }
            spot.photo = IMAGE_BASE + "spot-" + spot.id + ".png";
            files.put("spot-" + spot.id + ".png", image(spot.stampNo));
            spot.beacons.add(new int[] { 1, spot.stampNo });
            spot.lastUpdate = t++;
            spots.put(spot.id, spot);
        }
    }

    static byte[] image(int seed) {
        try {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Color c = Color.getHSBColor(seed / 7f, 0.6f, 0.9f);
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    img.setRGB(x, y, ((x / 8 + y / 8) % 2 == 0 ? c : c.darker()).getRGB());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ ids

    /** a MongoDB ObjectId: 4 bytes of epoch seconds, 5 random bytes of this process, 3 counter bytes, in hex;
     *  so ids sort by time */
    static String objectId() {
        long secs = System.currentTimeMillis() / 1000;
        return String.format("%08x%010x%06x", secs, PROCESS, COUNTER.incrementAndGet() & 0xffffff);
    }

    static String token() {
        return new java.math.BigInteger(130, RANDOM).toString(32);
    }

    // ------------------------------------------------------------------ settings

    JSONObject systemSettings() throws Exception {
        JSONArray medals = new JSONArray()
                .put(medal(1, "はじめの一歩", "初めてチェックインした"))
                .put(medal(2, "フォトグラファー", "初めて写真を投稿した"))
                .put(medal(3, "ルートマスター", "初めてルートを完走した"))
                .put(medal(4, "スタンプコレクター", "スタンプを5個集めた"));
        JSONArray ranks = new JSONArray()
                .put(rank(1, "ビギナー", 0, 99))
                .put(rank(2, "トラベラー", 100, 499))
                .put(rank(3, "エキスパート", 500, 999999));
        JSONArray giveaways = new JSONArray()
                .put(new JSONObject().put("stamp_number", 3).put("giveaway_name", "オリジナルステッカー"))
                .put(new JSONObject().put("stamp_number", 6).put("giveaway_name", "記念手ぬぐい"));
        return new JSONObject().put("medals", medals).put("ranks", ranks).put("giveaway_info", giveaways)
                .put("point_info", new JSONObject().put("recommendation_multiple", RECOMMENDATION_MULTIPLE)
                        .put("first_post_multiple", FIRST_POST_MULTIPLE));
    }

    private static JSONObject medal(int id, String name, String text) throws Exception {
        return new JSONObject().put("medal_id", id).put("name", name).put("text", text);
    }

    private static JSONObject rank(int id, String name, int min, int max) throws Exception {
        return new JSONObject().put("rank_id", id).put("rank_name", name).put("point_range_min", min)
                .put("point_range_max", max);
    }

    int rankOf(int point) throws Exception {
        JSONArray ranks = systemSettings().getJSONArray("ranks");
        for (int i = 0; i < ranks.length(); i++) {
            JSONObject r = ranks.getJSONObject(i);
            if (point >= r.getInt("point_range_min") && point <= r.getInt("point_range_max")) {
                return r.getInt("rank_id");
            }
        }
        return 0;
    }

    int giveawayNumber(int stamps) throws Exception {
        JSONArray g = systemSettings().getJSONArray("giveaway_info");
        int n = 0;
        for (int i = 0; i < g.length(); i++) {
            if (g.getJSONObject(i).getInt("stamp_number") <= stamps) {
                n++;
            }
        }
        return n;
    }

    // ------------------------------------------------------------------ rules shared by the servers

    Member member(String userId) {
        return members.computeIfAbsent(userId, Member::new);
    }

    boolean postedPhotoAt(String userId, String spotId) {
        for (Photo p : photos.values()) {
            if (p.ownerId.equals(userId) && p.spotId.equals(spotId)) {
                return true;
            }
        }
        return false;
    }

    int stamps(Member m) {
        int n = 0;
        for (String spotId : m.checkedIn) {
            if (postedPhotoAt(m.id, spotId)) {
                n++;
            }
        }
        return n;
    }

    private void award(Member m, int medal) {
        if (!m.medals.contains(medal)) {
            m.medals.add(medal);
        }
    }

    /** a check-in by beacon or GPS: counted; the first one of the user at the spot gives points */
    void checkIn(String userId, Spot spot) {
        spot.checkins++;
        Member m = member(userId);
        if (m.checkedIn.add(spot.id)) {
            m.point += spot.basePoint * (spot.recommendation ? RECOMMENDATION_MULTIPLE : 1);
            award(m, 1);
            checkStamps(m);
        }
    }

    /** called before a photo is stored: the first photo of the user at a spot gives points */
    void photoPosting(String userId, String spotId) {
        Spot spot = spots.get(spotId);
        Member m = member(userId);
        if (spot != null && !postedPhotoAt(userId, spotId)) {
            m.point += spot.basePoint * FIRST_POST_MULTIPLE;
        }
    }

    void photoPosted(String userId) {
        Member m = member(userId);
        award(m, 2);
        checkStamps(m);
    }

    void routeCompleted(String userId, String routeId) {
        Member m = member(userId);
        if (m.routesDone.add(routeId)) {
            m.point += ROUTE_POINTS;
            award(m, 3);
        }
    }

    private void checkStamps(Member m) {
        if (stamps(m) >= 5) {
            award(m, 4);
        }
    }

    String userOfAccessToken(String accessToken) {
        for (Account a : accounts.values()) {
            if (a.accessToken != null && a.accessToken.equals(accessToken)) {
                return a.userId;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ chat rules shared with photos

    Room newRoom(String id, boolean isPrivate, boolean oneToOne, String world) {
        Room r = new Room();
        r.id = id;
        r.isPrivate = isPrivate;
        r.oneToOne = oneToOne;
        r.world = world == null ? "" : world;
        rooms.put(id, r);
        return r;
    }

    ChatUser chatUser(String userId) {
        ChatUser u = chatUsers.get(userId);
        if (u == null) {
            u = new ChatUser();
            chatUsers.put(userId, u);
            Room notify = newRoom(objectId(), true, true, "notify-room");
            notify.members.add(userId);
            notify.members.add(SYSTEM_USER);
            u.notifyRoomId = notify.id;
        }
        return u;
    }

    /** stores a message; ChatServer (when running) delivers it to the connected members */
    Msg post(Room room, String userId, String body, String type, String data, String extra) {
        Msg m = new Msg();
        m.id = objectId();
        m.roomId = room.id;
        m.userId = userId;
        m.body = body == null ? "" : body;
        m.type = type == null ? "" : type;
        m.data = data == null ? "" : data;
        m.extra = extra == null ? "" : extra;
        room.msgs.add(m);
        if (chatListener != null) {
            chatListener.accept(m);
        }
        return m;
    }

    /** a system message into a user's notify room (kind = my-photo, other-photo, like, pickup-photo, pickup-comment) */
    void notifyUser(String userId, String kind, String photoId, String text) {
        if (userId.equals(SYSTEM_USER) || !accounts.containsKey(userId)) {
            return;
        }
        String memo = pushMemo.get(userId);
        boolean pushOff = memo != null && java.util.Arrays.asList(memo.split(",")).contains(kind);
        Msg m = post(rooms.get(chatUser(userId).notifyRoomId), SYSTEM_USER, text, "text", photoId, kind);
        if (pushOff) {
            m.toUsers = ""; // the list entry stays, only the push is off
        } else {
            m.toUsers = userId;
        }
    }

    java.util.function.Consumer<Msg> chatListener;

    List<Msg> visibleMsgs(Room room) {
        List<Msg> out = new ArrayList<>();
        for (Msg m : room.msgs) {
            if (m.system == 0 && !m.deleted) {
                out.add(m);
            }
        }
        return out;
    }

    /** comments of a photo: the live user messages of its room */
    int commentCount(String photoId) {
        Room r = rooms.get(photoId);
        return r == null ? 0 : visibleMsgs(r).size();
    }

    boolean commented(String userId, String photoId) {
        Room r = rooms.get(photoId);
        if (r != null) {
            for (Msg m : visibleMsgs(r)) {
                if (m.userId.equals(userId)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ accessors for tests

    /** ids of the spots (seeded at start) */
    public synchronized List<String> spotIds() {
        return new ArrayList<>(spots.keySet());
    }

    /** check-ins counted at a spot */
    public synchronized int checkinCount(String spotId) {
        return spots.get(spotId).checkins;
    }

    /** points of a spot-server user */
    public synchronized int points(String userId) {
        Member m = members.get(userId);
        return m == null ? 0 : m.point;
    }

    /** a spot-server user's registered profile: nickname, gender, age range, address, occupation (null: none) */
    public synchronized List<String> profile(String userId) {
        Member m = members.get(userId);
        return m == null ? null : java.util.Arrays.asList(m.nickname, m.gender, m.ageRange, m.address, m.occupation);
    }

    /** bodies of the live messages of a chat room (a photo's comments: room id = photo id), oldest first */
    public synchronized List<String> messageBodies(String roomId) {
        List<String> out = new ArrayList<>();
        Room r = rooms.get(roomId);
        if (r != null) {
            for (Msg m : visibleMsgs(r)) {
                out.add(m.body);
            }
        }
        return out;
    }

    /** ids of all photos, newest first */
    public synchronized List<String> photoIds() {
        List<String> ids = new ArrayList<>(photos.keySet());
        java.util.Collections.reverse(ids);
        return ids;
    }

    /** another user writes a comment on a photo (as a second device would), with its notifications */
    public synchronized String comment(String userId, String photoId, String text) {
        Room r = rooms.get(photoId);
        Msg m = post(r, userId, text, "text", "", "");
        commentNotifications(userId, photoId, text);
        return m.id;
    }

    /** a user (nickname given for another user, else null) posts a photo at a spot (as a second device would); returns the photo id */
    public synchronized String postPhoto(String userId, String nickname, String spotId, String caption, String category) {
        if (nickname != null) {
            member(userId).nickname = nickname;
        }
        photoPosting(userId, spotId);
        Photo p = new Photo();
        p.id = objectId();
        p.file = objectId();
        p.fileThumbnail = p.file;
        files.put(p.file, image(photos.size()));
        p.caption = caption;
        p.category = category;
        p.spotId = spotId;
        p.ownerId = userId;
        Spot spot = spots.get(spotId);
        p.lat = spot == null ? 0 : spot.latitude;
        p.lng = spot == null ? 0 : spot.longitude;
        p.createdAt = System.currentTimeMillis() / 1000;
        photos.put(p.id, p);
        newRoom(p.id, false, false, "photo");
        photoPosted(userId);
        return p.id;
    }

    /** the writer of a photo comment edits it (text) or deletes it (null), as from a second device */
    public synchronized void changeComment(String photoId, String msgId, String text) {
        for (Msg target : rooms.get(photoId).msgs) {
            if (target.id.equals(msgId)) {
                Msg sys = new Msg();
                sys.id = objectId();
                sys.roomId = photoId;
                sys.userId = target.userId;
                sys.originMsg = msgId;
                if (text != null) {
                    target.body = text;
                    sys.body = text;
                    sys.system = 5;
                } else {
                    target.deleted = true;
                    sys.system = 4;
                }
                chatListener.accept(sys);
            }
        }
    }

    /** the owner deletes a photo (as from a second device) */
    public synchronized void deletePhoto(String photoId) {
        photos.remove(photoId);
        rooms.remove(photoId);
    }

    /** another user likes a photo (the owner is told) */
    public synchronized void like(String userId, String photoId) {
        Photo p = photos.get(photoId);
        if (p.likers.add(userId)) {
            notifyUser(p.ownerId, "like", p.id, String.valueOf(p.likers.size()));
        }
    }

    /** the admin sets a user's giveaway status (e.g. 1 when the giveaway period is over for the user) */
    public synchronized void setGiveawayStatus(String userId, int status) {
        member(userId).giveawayStatus = status;
    }

    /** the route completion calls received, oldest first: "route_id/spot_id/theme" */
    public synchronized List<String> routeReports() {
        return new ArrayList<>(routeReports);
    }

    /** a user who registered on another device with this nickname and these points; returns the id */
    public synchronized String addUser(String nickname, int point) {
        Member m = member(java.util.UUID.randomUUID().toString());
        m.nickname = nickname;
        m.point = point;
        return m.id;
    }

    /** the admin edits a spot: a new name (null: kept), deleted or not; its last_update moves on.
     *  Returns the name it had, to put it back. */
    public synchronized String editSpot(String spotId, String name, boolean deleted) {
        Spot s = spots.get(spotId);
        String old = s.name;
        s.name = name == null ? old : name;
        s.del = deleted;
        s.lastUpdate = System.currentTimeMillis();
        return old;
    }

    /** number of app_log rows and life-log files received */
    public synchronized int appLogCount() {
        return appLogs.size();
    }

    public synchronized int lifeLogCount() {
        return lifeLogs.size();
    }

    /** the admin sets the daily hours (JST, "H:mm") of every business day of the survey calendar, a new version */
    public synchronized void setSurveyHours(String start, String end) throws Exception {
        JSONArray groups = calendar.getJSONArray("business_day_group_array");
        for (int i = 0; i < groups.length(); i++) {
            JSONArray days = groups.getJSONObject(i).getJSONArray("business_day_array");
            for (int j = 0; j < days.length(); j++) {
                days.getJSONObject(j).put("start", start).put("end", end);
            }
        }
        calendar.put("version", String.valueOf(Integer.parseInt(calendar.getString("version")) + 1));
    }

    /** the admin ends the survey: its period was last year, a new version */
    public synchronized void endSurvey() throws Exception {
        int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
        calendar.put("start", year + "-01-01 00:00:00+0900").put("end", year + "-12-31 23:59:59+0900");
        calendar.put("version", String.valueOf(Integer.parseInt(calendar.getString("version")) + 1));
    }

    /** the SCPF push server's record of a device (by its GCM token), null when unknown */
    public synchronized JSONObject pushDevice(String token) throws Exception {
        Device d = devices.get(token);
        return d == null ? null : new JSONObject().put("registered", d.registered).put("mode", d.mode)
                .put("params", new JSONObject(d.params)).put("background", new JSONArray(d.background))
                .put("notification", new JSONArray(d.notification)).put("logs", new JSONArray(d.logs));
    }

    /** a PDS account logged in on its own device (its access token is its chat password): {userId, accessToken} */
    public synchronized String[] newAccount() {
        Account a = new Account();
        a.userId = java.util.UUID.randomUUID().toString();
        a.password = token();
        a.accessToken = token();
        accounts.put(a.userId, a);
        member(a.userId);
        return new String[] { a.userId, a.accessToken };
    }

    final Set<String> suspendedUsers = new HashSet<>(); // the chat refuses their login (KONNECT error 3)
    volatile boolean chatMaintenance;                    // the chat refuses every login (KONNECT error 50)

    /** the admin suspends a user: the chat refuses the user's login from now on */
    public synchronized void suspend(String userId) {
        suspendedUsers.add(userId);
    }

    /** the chat server goes into maintenance (or out of it) */
    public void setChatMaintenance(boolean maintenance) {
        chatMaintenance = maintenance;
    }

    /** the admin adds a word the chat refuses in messages and room info */
    public synchronized void addNgWord(String word) {
        ngWords.add(word);
    }

    /** the push tokens a chat user registered (KONNECT registerPushToken) */
    public synchronized List<String> chatPushTokens(String userId) {
        ChatUser u = chatUsers.get(userId);
        return u == null ? new ArrayList<>() : new ArrayList<>(u.pushTokens);
    }

    /** the admin publishes the notices (settings) of an app's boot.json */
    public synchronized void publishBootSettings(String appId, JSONArray settings) throws Exception {
        bootJson.put(appId, new JSONObject().put("appId", appId)
                .put("updatedAt", String.valueOf(System.currentTimeMillis() / 1000)).put("settings", settings));
    }

    /** after a comment on a photo: the owner and the other commenters are told */
    void commentNotifications(String userId, String photoId, String text) {
        Photo p = photos.get(photoId);
        if (p == null) {
            return;
        }
        if (!p.ownerId.equals(userId)) {
            notifyUser(p.ownerId, "my-photo", photoId, text);
        }
        Set<String> others = new LinkedHashSet<>();
        for (Msg m : visibleMsgs(rooms.get(photoId))) {
            others.add(m.userId);
        }
        others.remove(userId);
        others.remove(p.ownerId);
        for (String other : others) {
            notifyUser(other, "other-photo", photoId, text);
        }
    }
}