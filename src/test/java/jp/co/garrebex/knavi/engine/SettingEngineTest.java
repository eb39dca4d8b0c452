package jp.co.garrebex.knavi.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.datdo.mobilib.util.MblUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.model.LocationHistory;
import jp.co.garrebex.knavi.model.Spot;

/**
 * Checks the point multiples stored at login and the periodic location switch.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingEngineTest {

    @Before
    public void setUp() {
        TestSupport.start();
    }

    @Test
    public void theLoginStoresThePointMultiplesOfTheServer() {
        SettingEngine settings = SettingEngine.getInstance();
        // nanoTime mod 10^8 in base 36 gives a name of at most six characters that differs between
        // runs.
        TestSupport.registerUser("s" + Long.toString(System.nanoTime() % 100000000L, 36));
        assertEquals(2, settings.getRecommendationMultiple()); // the stand-in's point_info
        assertEquals(2, settings.getFirstPostMultiple());
        // The multiple is also kept in the prefs under this key, so it outlives the engine
        // instance.
        assertEquals(2, MblUtils.getPrefs().getInt("SettingEngine#first_post_multiple", 0));

        Spot spot = new Spot();
        spot.setBasePoint(10);
        spot.setRecommendation(true);
        // With false: base 10 × recommendation 2 × first post 2 = 40. With true only the
        // recommendation applies: 10 × 2 = 20.
        assertEquals(40, Spot.getMultipliedPoint(spot, false)); // first post at a recommended spot
        assertEquals(20, Spot.getMultipliedPoint(spot, true));
    }

    @Test
    public void periodicLocationHistoryIsTakenOnlyWhileTheSwitchIsOn() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.0);
        here.setLongitude(135.77);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Turned off before the engine is created, so its first period already finds the switch
        // off.
        SettingEngine.getInstance().setRegularGetLocation(false);
        LocationEngine.getInstance();

        // One full 5-minute period plus a second, with nothing recorded.
        TestSupport.idle(5 * 60 * 1000);
        TestSupport.idle(1000);
        assertEquals(0, LocationHistory.get(100).size());

        SettingEngine.getInstance().setRegularGetLocation(true);
        // Once the switch is on, the next period records exactly one entry.
        TestSupport.idle(5 * 60 * 1000);
        TestSupport.waitFor(() -> LocationHistory.get(100).size() == 1);
    }
}
