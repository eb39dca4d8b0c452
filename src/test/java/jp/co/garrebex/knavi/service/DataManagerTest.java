package jp.co.garrebex.knavi.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.garrebex.knavi.service.db.BleRecord;
import jp.co.garrebex.knavi.service.db.LocationRecord;

/** The judgements the collect service's JudgeTask rests on: survey period, business days, detect area, riding. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    /**
     * Only ever increased, so every calendar and configuration decoded in a run carries a version
     * ("rule-1", "rule-2", ...) that no earlier one had, whatever order the tests run in.
     */
    private static int sVersion = 0;

    @Before
    public void setUp() {
        ConfigurationManager.initialize(RuntimeEnvironment.getApplication());
        DataManager.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void businessDaysAndTheSurveyPeriodFollowTheCalendar() throws Exception {
        // The survey runs from 2030-04-01 to 04-30 JST. Group "g" has business days on 04-01
        // (10:00-17:00) and 04-03 (9:30-17:00, the hour written with one digit).
        assertTrue(DataManager.decodeCalendar("{\"field_survey_calendar\":{\"version\":\"rule-" + (++sVersion) + "\","
                + "\"start\":\"2030-04-01 00:00:00+0900\",\"end\":\"2030-04-30 23:59:59+0900\","
                + "\"business_day_group_array\":[{\"tag\":\"g\",\"business_day_array\":["
                + "{\"date\":\"2030-04-01\",\"start\":\"10:00\",\"end\":\"17:00\"},"
                + "{\"date\":\"2030-04-03\",\"start\":\"9:30\",\"end\":\"17:00\"}]}]}}"));
        assertTrue(DataManager.isInBusinessDay("g", jst("2030-04-01 12:00")));
        // One minute before the 10:00 opening.
        assertFalse(DataManager.isInBusinessDay("g", jst("2030-04-01 09:59")));
        // The opening minute itself counts as inside.
        assertTrue(DataManager.isInBusinessDay("g", jst("2030-04-03 09:30")));
        // the day between: a closed day, still inside the group's days
        assertFalse(DataManager.isInBusinessDay("g", jst("2030-04-02 12:00")));
        // The group covers the span from its first day's start to its last day's end, with closed
        // days included.
        assertTrue(DataManager.isInBusinessDayGroup("g", jst("2030-04-02 12:00")));
        // One minute past 04-03's 17:00 close, which is the group's last end.
        assertFalse(DataManager.isInBusinessDayGroup("g", jst("2030-04-03 17:01")));
        // An unknown tag gives false.
        assertFalse(DataManager.isInBusinessDay("other", jst("2030-04-01 12:00")));
        // These two rest on the real clock and hold only until 2030-04-01 00:00 +0900.
        assertFalse(DataManager.isInService()); // today is before the survey's start
        assertFalse(DataManager.decideBusinessDayGroup());
    }

    @Test
    public void detectAreaAndRidingHoldOnlyWhileTheScanResultsAreFresh() throws Exception {
        // All expirations are 60 s. The area spans longitude 135.77 to 135.78 and latitude 34.99
        // ("top") to 35.01 ("bottom").
        configure("\"expiration_time_geolocation\":60000,\"expiration_time_ble\":60000,\"expiration_time_wifi_ap\":60000,"
                + "\"detect_area\":[{\"name\":\"gion\",\"left\":135.77,\"top\":34.99,\"right\":135.78,\"bottom\":35.01}],"
                + "\"whitelist_ble\":[{\"uuid\":\"AAAA0000-0000-0000-0000-000000000001\",\"major\":[\"7\"],\"min_rssi\":-80}]");
        // Fix times come from DataManager's own clock, the one the expiration is judged against.
        long now = DataManager.currentTimeMillis();
        DataManager.updateGeolocation(location(35.0, 135.775, now));
        assertTrue(DataManager.isStayInDetectArea());
        // 61 s old, one second past the 60 s expiration.
        DataManager.updateGeolocation(location(35.0, 135.775, now - 61000));
        assertFalse(DataManager.isStayInDetectArea()); // too old
        // 35.0116 is above 35.01 and 135.7681 is below 135.77, so the fix is outside on both axes.
        DataManager.updateGeolocation(location(35.0116, 135.7681, now));
        assertFalse(DataManager.isStayInDetectArea()); // north-west of the area

        // Lower case, while the whitelist has upper case, so the match ignores case.
        String uuid = "aaaa0000-0000-0000-0000-000000000001";
        // -70 is at least the min_rssi of -80. -90 falls below it, and major "8" is not listed.
        assertTrue(DataManager.selectBleRecord(new BleRecord(uuid, "7", "3", -70, -59, now)));
        assertFalse(DataManager.selectBleRecord(new BleRecord(uuid, "7", "3", -90, -59, now)));
        assertFalse(DataManager.selectBleRecord(new BleRecord(uuid, "8", "3", -70, -59, now)));
        DataManager.updateLastDetectBleTime();
        assertTrue(DataManager.isRiding());
        // Expirations drop to 1 ms. The 5 ms sleep makes the detect time older than that.
        configure("\"expiration_time_ble\":1,\"expiration_time_wifi_ap\":1");
        Thread.sleep(5);
        assertFalse(DataManager.isRiding()); // the beacon was seen too long ago
    }

    private static void configure(String settings) {
        assertTrue(DataManager.decodeConfiguration("{\"configuration\":{\"version\":\"rule-" + (++sVersion) + "\","
                + settings + "}}"));
    }

    private static LocationRecord location(double latitude, double longitude, long time) {
        Location l = new Location("network");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(time);
        return new LocationRecord(l);
    }

    private static long jst(String dateTime) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return f.parse(dateTime).getTime();
    }
}
