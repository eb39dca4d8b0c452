package jp.co.garrebex.knavi.server.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.datdo.mobilib.cache.MblCacheMaster;
import com.datdo.mobilib.event.MblEventCenter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.Event;
import knavi.standin.World;

@RunWith(RobolectricTestRunner.class)
public class SpotMarkerTypeCacheTest {

    private World mWorld;

    @Before
    public void setUp() {
        mWorld = TestSupport.start();
        TestSupport.registerUser("cache" + System.nanoTime() % 100000);
        TestSupport.waitFor(() -> Spot.get("1001") != null && User.getMe() != null);
    }

    /** a spot known to the app only (no other test posts photos there), with this genre */
    private static String localSpot(String genre) throws Exception {
        Spot s = new Spot();
        // A "9" followed by up to eight nanoTime digits, so each call makes a new spot id.
        s.setId("9" + System.nanoTime() % 100000000);
        s.setName("local");
        s.setPhoto("https://photo-server.example/images/spot-1001.png");
        // The disaster flag is "true" exactly when a genre is given.
        s.setAttributes(new JSONObject().put(Spot.KEY_GENRE, genre).put(Spot.KEY_DISASTER, String.valueOf(!genre.isEmpty())));
        Spot.upsert(Arrays.asList(s));
        return s.getId();
    }

    /**
     * Blocks until the cache answers. got[1] marks that either callback ran, and got[0] stays null
     * on error, so a failed lookup returns null.
     */
    private static <T> T get(MblCacheMaster<T> cache, String id) {
        Object[] got = new Object[2];
        cache.get(id, new MblCacheMaster.MblGetOneCallback<T>() {
            @Override
            public void onSuccess(T object) {
                got[0] = object;
                got[1] = true;
            }

            @Override
            public void onError() {
                got[1] = true;
            }
        });
        TestSupport.waitFor(() -> got[1] != null);
        @SuppressWarnings("unchecked") T t = (T) got[0];
        return t;
    }

    @Test
    public void usersAndSpotAvatarsComeFromTheServersWithTheirFallbacks() throws Exception {
        String me = SpotServerApi.getInstance().getUserId();
        // My user comes from the server through the cache.
        assertEquals(User.getMe().getNickname(), get(UserCache.getInstance(), me).getNickname());

        String bare = localSpot("");
        assertEquals("https://photo-server.example/images/spot-1001.png",
                get(SpotAvatarCache.getInstance(), bare).photo.getFile()); // no photo yet: the spot's own
        String photoId = mWorld.postPhoto("u-jiro", "jiro", bare, "", "1");
        MblEventCenter.postEvent(null, Event.PHOTO_CREATED, bare, photoId);
        // The idle lets the avatar cache handle PHOTO_CREATED before it is read again.
        TestSupport.idle(100);
        assertEquals(photoId, get(SpotAvatarCache.getInstance(), bare).photo.getId());

        // the session is gone (server answers 401): users come from the database
        String other = mWorld.addUser("saburo", 0);
        // The cached entry is dropped, so the next get has to go past the cache.
        UserCache.getInstance().delete(me);
        SpotServerApi.getInstance().reset();
        assertEquals(User.getMe().getNickname(), get(UserCache.getInstance(), me).getNickname());
        // This user exists only on the server and not in the database, so nothing can be found.
        assertNull(get(UserCache.getInstance(), other));
    }

    @Test
    public void markerTypeFollowsPostedRecommendedPhotosAndDisaster() throws Exception {
        String plain = localSpot("");
        // This spot is left out of the first checks and only checked after others post there.
        String disaster = localSpot(Spot.GENRE_DISASTER_PREVENTION);
        String posted = localSpot("");
        MblEventCenter.postEvent(null, Event.ME_UPLOAD_PHOTO, posted, "p1", Photo.Category.CATE_1);
        // The idle lets the cache handle ME_UPLOAD_PHOTO before the marker types are read.
        TestSupport.idle(100);
        Map<String, Spot.MarkerType> expected = new HashMap<>();
        expected.put("1001", Spot.MarkerType.TYPE_2); // recommended
        expected.put(plain, Spot.MarkerType.TYPE_3);  // no photo there: bonus
        expected.put(posted, Spot.MarkerType.TYPE_1); // I posted a photo there
        for (Map.Entry<String, Spot.MarkerType> e : expected.entrySet()) {
            assertEquals(e.getKey(), e.getValue(), get(SpotMarkerTypeCache.getInstance(), e.getKey()).markerType);
        }

        for (String id : new String[] { plain, disaster }) { // others posted photos there
            MblEventCenter.postEvent(null, Event.PHOTO_CREATED, id, mWorld.postPhoto("u-shiro", "shiro", id, "", "1"));
        }
        TestSupport.idle(100);
        // A plain spot with others' photos is TYPE_4; a disaster spot with others' photos is
        // TYPE_5.
        assertEquals(Spot.MarkerType.TYPE_4, get(SpotMarkerTypeCache.getInstance(), plain).markerType);
        assertEquals(Spot.MarkerType.TYPE_5, get(SpotMarkerTypeCache.getInstance(), disaster).markerType);
        // My own upload at the disaster spot turns TYPE_5 into TYPE_6.
        MblEventCenter.postEvent(null, Event.ME_UPLOAD_PHOTO, disaster, "p2", Photo.Category.CATE_1);
        MblEventCenter.postEvent(null, Event.PHOTO_CREATED, disaster, "p2");
        TestSupport.idle(100);
        assertEquals(Spot.MarkerType.TYPE_6, get(SpotMarkerTypeCache.getInstance(), disaster).markerType);
    }
}
