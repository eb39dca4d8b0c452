/*
 * Stand-in for the photo server (https://photo-server.example/ku-proxy/cms/areadneapi) as the app's
 * PhotoServerApi calls it: photos per spot / user / category / likes / comments, new photo, caption edit,
 * delete, likes, comment pick-ups, push opt-outs. The caller is the user of the X-Konnect-Auth header.
 * Also serves the official spot images (/images/..., with ETag) that the spot data points at.
 */
package knavi.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhotoServer implements StandIn.Site {

    static final String PATH = "/ku-proxy/cms/areadneapi";
    static final String FREE_PHOTO_SPOT = "999";

    private final World mWorld;

    PhotoServer(World world) {
        mWorld = world;
    }

    @Override
    public boolean handle(Http h) throws Exception {
        synchronized (mWorld) {
            String[] img = h.under("/images");
            if (img != null && img.length == 1 && h.is("GET")) {
                return image(h, img[0]);
            }
            String[] p = h.under(PATH);
            if (p == null || p.length == 0) {
                return false;
            }
            String auth = h.header("X-Konnect-Auth");
            String[] parts = auth == null ? new String[0] : auth.split(",", -1);
            String me = parts.length > 1 ? parts[1] : "";
            if (me.isEmpty() || me.equals("null") || !mWorld.accounts.containsKey(me)) {
                h.json(error(1, "unknown user"));
                return true;
            }
            if (p[0].equals("user") && p.length == 2) {
                user(h, me, p[1]);
            } else if (p[0].equals("photo")) {
                photo(h, me, p);
            } else if (p[0].equals("msg") && p.length == 3 && p[2].equals("pickup")) {
                pickup(h, p[1], h.is("PUT"));
            } else {
                return false;
            }
            return true;
        }
    }

    private boolean image(Http h, String name) {
        byte[] data = mWorld.files.get(name);
        if (data == null) {
            return false;
        }
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(data)) + "\"";
        h.header("ETag", etag);
        if (etag.equals(h.header("If-None-Match"))) {
            h.send(304, null, new byte[0]);
        } else {
            h.send(200, "image/png", data);
        }
        return true;
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("error", 0);
    }

    static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("error", code).put("error_msg", message);
    }

    private void user(Http h, String me, String userId) throws Exception {
        if (h.is("POST")) {
            if (!userId.equals(me)) {
                h.json(error(1, "not your account"));
                return;
            }
            mWorld.pushMemo.put(me, h.param("memo", "").trim());
            h.json(ok());
            return;
        }
        int photoCount = 0;
        int likeCount = 0;
        int commentCount = 0;
        for (World.Photo p : mWorld.photos.values()) {
            if (p.ownerId.equals(userId)) {
                photoCount++;
                likeCount += p.likers.size();
            }
            World.Room r = mWorld.rooms.get(p.id);
            if (r != null) {
                for (World.Msg m : mWorld.visibleMsgs(r)) {
                    commentCount += m.userId.equals(userId) ? 1 : 0;
                }
            }
        }
        h.json(ok().put("memo", mWorld.pushMemo.getOrDefault(userId, "")).put("photo_count", photoCount)
                .put("like_count", likeCount).put("comment_count", commentCount));
    }

    private void photo(Http h, String me, String[] p) throws Exception {
        if (p.length == 1 && h.is("POST")) {
            newPhoto(h, me);
        } else if (p.length == 1 && h.is("GET")) {
            list(h, me, x -> true, false);
        } else if (p.length == 3 && p[1].equals("by_like")) {
            list(h, me, x -> x.likers.contains(p[2]), false);
        } else if (p.length == 3 && p[1].equals("by_comment")) {
            list(h, me, x -> mWorld.commented(p[2], x.id), false);
        } else if (p.length == 3 && p[1].equals("by_user")) {
            list(h, me, x -> x.ownerId.equals(p[2]), false);
        } else if (p.length == 4 && p[1].equals("by_spot_user")) {
            list(h, me, x -> x.spotId.equals(p[2]) && x.ownerId.equals(p[3]), false);
        } else if (p.length == 3 && p[1].equals("by_spot")) {
            list(h, me, x -> x.spotId.equals(p[2]), false);
        } else if (p.length == 3 && p[1].equals("by_category")) {
            list(h, me, x -> x.category.equals(p[2]), false);
        } else if (p.length == 4 && p[1].equals("by_mostliked")) {
            long since = System.currentTimeMillis() / 1000 - Long.parseLong(p[3]) * 3600;
            list(h, me, x -> x.spotId.equals(p[2]) && x.createdAt >= since, true);
        } else if (p.length == 3 && p[2].equals("like") && h.is("PUT")) {
            like(h, me, p[1]);
        } else if (p.length == 2) {
            World.Photo photo = mWorld.photos.get(p[1]);
            if (photo == null) {
                h.json(error(4, "REMOVED_ROOM"));
            } else if (h.is("GET")) {
                h.json(ok().put("photo", json(photo, me, h)));
            } else if (!photo.ownerId.equals(me)) {
                h.json(error(1, "not your photo"));
            } else if (h.is("PUT")) {
                photo.caption = h.param("caption", photo.caption).trim();
                h.json(ok());
            } else if (h.is("DELETE")) {
                mWorld.photos.remove(photo.id);
                mWorld.rooms.remove(photo.id);
                h.json(ok());
            } else {
                h.json(error(1, "bad method"));
            }
        } else {
            h.json(error(1, "no such api"));
        }
    }

    private void newPhoto(Http h, String me) throws Exception {
        String spotId = h.param("spot_id", "");
        String file = h.param("file", "");
        if ((!mWorld.spots.containsKey(spotId) && !spotId.equals(FREE_PHOTO_SPOT)) || file.isEmpty()) {
            h.json(error(1, "spot_id and file are required"));
            return;
        }
        mWorld.photoPosting(me, spotId);
        World.Photo p = new World.Photo();
        p.id = World.objectId();
        p.file = file;
        p.fileThumbnail = h.param("file_thumbnail", file);
        p.caption = h.param("caption", "").trim();
        p.category = h.param("category", "");
        p.spotId = spotId;
        p.ownerId = me;
        p.lat = h.doubleParam("lat");
        p.lng = h.doubleParam("lng");
        p.postElapsed = h.intParam("post_elapsed", 0);
        p.createdAt = System.currentTimeMillis() / 1000;
        mWorld.photos.put(p.id, p);
        mWorld.newRoom(p.id, false, false, "photo"); // the comment room of the photo
        mWorld.photoPosted(me);
        h.json(ok().put("id", p.id));
    }

    private void list(Http h, String me, Predicate<World.Photo> filter, boolean mostLiked) throws Exception {
        List<World.Photo> list = new ArrayList<>();
        for (World.Photo p : mWorld.photos.values()) {
            if (filter.test(p)) {
                list.add(0, p); // newest first
            }
        }
        if (mostLiked) {
            list.sort((a, b) -> Integer.compare(b.likers.size(), a.likers.size()));
        }
        int skip = Math.max(0, h.intParam("skip_result", 0));
        int limit = h.intParam("limit", 0);
        JSONArray ja = new JSONArray();
        for (int i = skip; i < list.size() && (limit <= 0 || i < skip + limit); i++) {
            ja.put(json(list.get(i), me, h));
        }
        h.json(ok().put("photos", ja));
    }

    private JSONObject json(World.Photo p, String me, Http h) throws Exception {
        JSONObject jo = new JSONObject().put("id", p.id).put("file", p.file).put("file_thumbnail", p.fileThumbnail)
                .put("caption", p.caption).put("category", p.category).put("spot_id", p.spotId)
                .put("owner_id", p.ownerId).put("picked_up", p.pickedUp ? "1" : "0").put("lat", p.lat)
                .put("lng", p.lng).put("created_at", p.createdAt);
        if ("true".equals(h.param("get_like"))) {
            jo.put("like_count", p.likers.size()).put("is_my_liked", p.likers.contains(me) ? 1 : 0);
        }
        if ("true".equals(h.param("get_comment"))) {
            jo.put("comment_count", mWorld.commentCount(p.id));
        }
        if ("true".equals(h.param("get_pickup_comment"))) {
            jo.put("picked_up_comments", new JSONArray(p.pickedUpComments));
        }
        return jo;
    }

    private void like(Http h, String me, String photoId) throws Exception {
        World.Photo p = mWorld.photos.get(photoId);
        if (p == null) {
            h.json(error(4, "REMOVED_ROOM"));
            return;
        }
        if (p.likers.add(me) && !p.ownerId.equals(me)) {
            mWorld.notifyUser(p.ownerId, "like", p.id, String.valueOf(p.likers.size()));
        }
        h.json(ok());
    }

    private void pickup(Http h, String msgId, boolean on) throws Exception {
        for (World.Photo p : mWorld.photos.values()) {
            World.Room r = mWorld.rooms.get(p.id);
            for (World.Msg m : r == null ? new ArrayList<World.Msg>() : mWorld.visibleMsgs(r)) {
                if (m.id.equals(msgId)) {
                    if (on && !p.pickedUpComments.contains(msgId)) {
                        p.pickedUpComments.add(msgId);
                        mWorld.notifyUser(m.userId, "pickup-comment", p.id, m.body);
                    } else if (!on) {
                        p.pickedUpComments.remove(msgId);
                    }
                    h.json(ok());
                    return;
                }
            }
        }
        h.json(error(4, "no such comment"));
    }
}
