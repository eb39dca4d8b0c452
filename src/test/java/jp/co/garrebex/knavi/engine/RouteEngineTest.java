package jp.co.garrebex.knavi.engine;

import static org.junit.Assert.assertEquals;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.Route;
import jp.co.garrebex.knavi.screen.RouteListScreenTest;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.Event;
import knavi.standin.World;

/**
 * Checks that photos completing a route make the engine report it to the spot server and post
 * NEW_COMPLETED_ROUTE, once per route.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteEngineTest {

    private World mWorld;
    /**
     * The world's report list keeps growing across tests, so its size is taken before each test's
     * uploads and reports() shows only what came after.
     */
    private int mReportsBefore;
    private final List<Object> mCompleted = new ArrayList<>();
    /**
     * args[0] is the announced payload: a list of routes after an upload and a single Route after
     * a download, as the casts below expect.
     */
    private final MblEventListener mListener = (sender, name, args) -> mCompleted.add(args[0]);

    @Before
    public void setUp() {
        mWorld = TestSupport.start();
        MblEventCenter.addListener(mListener, Event.NEW_COMPLETED_ROUTE);
    }

    /** a photo posted at a spot, as PhotoSubmitScreen announces it */
    private void upload(String spotId, Photo.Category category) {
        MblEventCenter.postEvent(this, Event.ME_UPLOAD_PHOTO, spotId, "photo-" + spotId, category);
        // The 300 ms let the posted event reach the engine before the caller waits or posts the
        // next one.
        TestSupport.idle(300);
    }

    /** the route completion calls the spot server received since the test began */
    private List<String> reports() {
        List<String> all = mWorld.routeReports();
        // Each entry reads "routeId/spotId/theme", for example "mark-1001/1001/1".
        return all.subList(mReportsBefore, all.size());
    }

    /** lets background work and server calls end (for the checks that nothing happened) */
    private static void settle() {
        // Fifteen rounds give 1.5 s of looper time and 1.5 s of real time. Idling alone would not
        // let work on other threads finish, and a check that nothing happened needs that work over
        // first.
        for (int i = 0; i < 15; i++) {
            TestSupport.idle(100);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Rethrown unchecked so that callers need not declare InterruptedException.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Spots go into the order list as given, so the last argument is the route's last spot. The id
     * doubles as the name.
     */
    private static Route route(String id, String... spotIds) {
        Route r = new Route();
        r.setId(id);
        r.setName(id);
        for (String s : spotIds) {
            r.getOrder().add(new Route.SpotId(s));
        }
        r.setUpdatedAt(System.currentTimeMillis());
        return r;
    }

    @Test
    public void photosAtEverySpotOfAPresetRouteReportItsCompletionOnce() {
        RouteListScreenTest.home("route3-" + System.nanoTime() % 100000); // unique: a rerun meets the taken name
        RouteListScreenTest.openRouteList();
        // one-spot routes whose reports show that the engine's check of each photo has ended before the next photo
        Route.upsert(Arrays.asList(route("mark-1001", "1001"), route("mark-1002", "1002")));
        String me = SpotServerApi.getInstance().getUserId();
        // Taken after home() and upsert() so their own server calls don't count.
        mReportsBefore = mWorld.routeReports().size();
        int points = mWorld.points(me);

        upload("1001", Photo.Category.CATE_1);
        // Waiting for each announcement before the next upload keeps the reports in upload order,
        // which the list compared below depends on.
        TestSupport.waitFor(() -> mCompleted.size() == 1);
        upload("1002", Photo.Category.CATE_2);
        TestSupport.waitFor(() -> mCompleted.size() == 2);
        upload("1003", Photo.Category.CATE_4); // the last spot of 東山さんぽ, also in the unfinished 洛中めぐり
        TestSupport.waitFor(() -> mCompleted.size() == 3);
        settle();

        // The theme is the category's value: CATE_1 gives 1, CATE_2 gives 2 and CATE_4 gives 4.
        assertEquals(Arrays.asList("mark-1001/1001/1", "mark-1002/1002/2", "preset-higashiyama/1003/4"), reports());
        assertEquals(3, mCompleted.size());
        assertEquals(Arrays.asList("preset-higashiyama"),
                ((List<Route>) mCompleted.get(2)).stream().map(Route::getId).collect(Collectors.toList()));
        // Three completions add 300 points in all.
        assertEquals(points + 300, mWorld.points(me));
    }

    @Test
    public void theThemeIsTheValueOfThePhotoCategoryOrOne() {
        RouteListScreenTest.home("route4-" + System.nanoTime() % 100000);
        Route.upsert(Arrays.asList(route("theme-a", "1004"), route("theme-b", "1005"), route("theme-c", "1006")));
        mReportsBefore = mWorld.routeReports().size();

        upload("1004", Photo.Category.CATE_2);
        TestSupport.waitFor(() -> reports().size() == 1);
        upload("1005", Photo.Category.CATE_5); // shares the value "3" with CATE_3
        TestSupport.waitFor(() -> reports().size() == 2);
        upload("1006", Photo.Category.UNDEFINED); // no value: the default theme
        TestSupport.waitFor(() -> reports().size() == 3);

        assertEquals(Arrays.asList("theme-a/1004/2", "theme-b/1005/3", "theme-c/1006/1"), reports());
    }

    @Test
    public void onlyRoutesCompletedByThePhotoAreReportedEachOnceAndOnlyWhatTheServerTookIsAnnounced() {
        RouteListScreenTest.home("route5-" + System.nanoTime() % 100000);
        // "pair" and "single" both end at spot 1002, so one photo completes both.
        Route.upsert(Arrays.asList(route("pair", "1001", "1002"), route("single", "1002"), route("late", "1006")));
        mReportsBefore = mWorld.routeReports().size();

        upload("1001", Photo.Category.CATE_1); // "pair" not complete yet
        // Checking that no report came needs the settle, not a wait.
        settle();
        assertEquals(0, reports().size());
        upload("1002", Photo.Category.CATE_1);
        TestSupport.waitFor(() -> !mCompleted.isEmpty());
        settle();
        // Sorted because the two reports of one photo come in no fixed order.
        assertEquals(Arrays.asList("pair/1002/1", "single/1002/1"), reports().stream().sorted().collect(Collectors.toList()));
        // Both routes that one photo completed arrive in a single announcement.
        assertEquals(2, ((List<?>) mCompleted.get(0)).size());

        // a downloaded route: reported with its last spot and theme 1 when already completed
        MblEventCenter.postEvent(this, Event.ROUTE_DOWNLOADED, route("dl-open", "1002", "1004"));
        MblEventCenter.postEvent(this, Event.ROUTE_DOWNLOADED, route("dl-done", "1002", "1001"));
        TestSupport.waitFor(() -> mCompleted.size() == 2);
        assertEquals("dl-done", ((Route) mCompleted.get(1)).getId());
        // Index 2 comes after the two reports from the 1002 upload.
        assertEquals("dl-done/1001/1", reports().get(2));

        // the server refuses (logged out): nothing announced
        SpotServerApi.getInstance().reset();
        upload("1006", Photo.Category.CATE_2);
        settle();
        // "late" is completed by this photo, but the server refused the report, so nothing new is
        // announced.
        assertEquals(2, mCompleted.size());
    }
}
