package jp.co.garrebex.knavi.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.engine.LocationEngine;
import jp.co.garrebex.knavi.model.LocationHistory;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.server.photo.PhotoServerApi;
import jp.co.garrebex.knavi.util.ScreenUtil;

/**
 * Checks the map's keyword search, the free photo tab and the footprint tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

    /**
     * Returns the map of the last SupportMapFragment whose map is ready, or null while none is.
     */
    private static GoogleMap map() {
        GoogleMap map = null;
        for (Fragment f : ((FragmentActivity) TestSupport.current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof SupportMapFragment && ((SupportMapFragment) f).getMap() != null) {
                map = ((SupportMapFragment) f).getMap();
            }
        }
        return map;
    }

    private static final String IMAGE = "https://photo-server.example/images/spot-1001.png";

    @Before
    public void setUp() throws Exception {
        // a fresh process: the location engine of an earlier test's app start keeps no periodic task
        Field instance = LocationEngine.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Must run before start(), so the app start builds a new engine.
        instance.set(null, null);
        TestSupport.start();
        TestSupport.registerUser("map" + System.nanoTime() % 100000);
        TestSupport.toMainScreen();
        View mapTab = TestSupport.view(R.id.map_button); // a single tap (a double tap re-centres)
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at the same point make a single tap.
        mapTab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        mapTab.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        TestSupport.waitFor(() -> ScreenUtil.getTopScreen() instanceof MapScreen && map() != null
                && TestSupport.view(R.id.keyword_edit) != null);
    }

    private static void type(String keyword) {
        ((EditText) TestSupport.view(R.id.keyword_edit)).setText(keyword);
        TestSupport.idle(1500); // the search waits for a second of no typing
    }

    @Test
    public void searchingAKeywordShowsThatSpotWithItsTypedMarkerWhichOpensItsDetail() {
        type("Nijo");
        TestSupport.waitFor(() -> TestSupport.view(R.id.autocomplete_list) != null);
        // An empty keyword removes the suggestion list.
        type("");
        TestSupport.waitFor(() -> TestSupport.view(R.id.autocomplete_list) == null); // no keyword, no list
        type("Nijo");
        TestSupport.waitFor(() -> TestSupport.view(R.id.autocomplete_list) != null);
        ListView list = (ListView) TestSupport.view(R.id.autocomplete_list);
        // "Nijo" has exactly one suggestion.
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        TestSupport.waitFor(() -> map().getMarkers().size() == 1 && map().getMarkers().get(0).isVisible());
        Marker marker = map().getMarkers().get(0);
        assertEquals("Nijo Castle", marker.getTitle());
        // A searched spot is drawn with the suggested marker icon.
        assertEquals(R.drawable.spot_marker_suggested, marker.getIcon().getResourceId());
        // The camera centres on the chosen spot, to within 1e-6 degrees.
        assertEquals(35.014208, map().getCameraPosition().target.latitude, 1e-6);

        map().clickMarker(marker);
        TestSupport.idle(1000);
        assertTrue(ScreenUtil.getTopScreen() instanceof SpotDetailScreen);
        // The marker opens the detail of spot 1004, the spot the search found.
        assertEquals("1004", ((SpotDetailScreen) ScreenUtil.getTopScreen()).getSpotId());
    }

    @Test
    public void theFreePhotoTabShowsFreePhotosByTheirThumbnailsWhichOpenThePhoto() {
        // A one-element array, so the callback can hand the id back to this method.
        String[] id = new String[1]; // a free photo (spot "999") taken where the map opens
        PhotoServerApi.getInstance().newPhoto("999", Photo.Category.CATE_1, "street", 34.985849, 135.758767, 0,
                IMAGE, IMAGE, new PhotoServerApi.SimpleCallbackWithId() {
                    @Override
                    public void onSuccess(String photoId) {
                        id[0] = photoId;
                    }

                    @Override
                    public void onError(String errorMessage) {
                    }
                });
        TestSupport.waitFor(() -> id[0] != null);
        TestSupport.click(R.id.free_photo_tab_button);
        // Free photo markers carry a thumbnail bitmap rather than a resource icon, which is how
        // they are picked out.
        TestSupport.waitFor(() -> map() != null && map().getMarkers().stream()
                .anyMatch(m -> m.isVisible() && m.getIcon() != null && m.getIcon().getBitmap() != null));
        Marker marker = map().getMarkers().stream().filter(m -> m.getIcon() != null && m.getIcon().getBitmap() != null)
                .findFirst().get();
        map().clickMarker(marker);
        TestSupport.waitFor(() -> ScreenUtil.getTopScreen() instanceof PhotoDetailScreen
                && TestSupport.view(R.id.spot_name_text) != null);

        TestSupport.click(R.id.spot_name_text); // "taken place": the free photo's location screen
        TestSupport.waitFor(() -> ScreenUtil.getTopScreen() instanceof FreePhotoLocationScreen && map() != null
                && map().getMarkers().size() == 1 && map().getMarkers().get(0).getIcon() != null);
        // The location screen marks the photo where it was posted.
        assertEquals(34.985849, map().getMarkers().get(0).getPosition().latitude, 1e-6);
        assertTrue(map().getMarkers().get(0).getIcon().getBitmap() != null);
    }

    @Test
    public void theFootprintTabMarksWhereIWasEveryFiveMinutesOncePer100m() {
        for (double[] at : new double[][] { { 34.994856, 135.785046 }, { 34.967140, 135.772672 },
                { 34.995256, 135.785046 } }) { // Kiyomizu, Fushimi, 45 m north of Kiyomizu
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(at[0]);
            l.setLongitude(at[1]);
            l.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) TestSupport.current().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
            // Each place is held for one 5-minute period, so it is recorded once.
            TestSupport.idle(5 * 60 * 1000);
            // the periodic task reads the place on a background thread: the next move waits for its record
            TestSupport.waitFor(() -> LocationHistory.get(50).stream()
                    .anyMatch(h -> h.getLat() == at[0] && h.getLon() == at[1]));
        }
        TestSupport.click(R.id.foot_print_tab_button);
        // Two markers, not three: the third point is 0.0004° of latitude (about 45 m) north of the
        // first, which is within 100 m, so it adds no marker.
        TestSupport.waitFor(() -> map().getMarkers().size() == 2);
        for (Marker m : map().getMarkers()) {
            assertEquals(R.drawable.marker_footprint, m.getIcon().getResourceId());
        }
    }
}
