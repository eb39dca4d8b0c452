package jp.co.garrebex.knavi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.model.User;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void profileCodesMapToTheLabelsOfTheSameIndex() {
        assertEquals(Util.getStrings(R.array.age_ranges).size(), Util.getStrings(R.array.age_range_values).size());
        assertEquals(2, Util.getIndex(R.array.age_range_values, "30"));
        assertEquals(Util.getString(R.array.age_ranges, 2), User.getAgeRangeString("30"));
        assertEquals(Util.getString(R.array.genders, 0), User.getGenderString(Util.getString(R.array.gender_values, 0)));

        assertEquals(-1, Util.getIndex(R.array.age_range_values, "no-such-code"));
        assertNull(User.getAgeRangeString("no-such-code"));
    }

    @Test
    public void countsAreShortened() {
        assertEquals("99", Util.getCountString(99));
        assertEquals("99+", Util.getCountString(100));
        assertEquals("999", Util.getCountStringFacebookStyle(999));
        assertEquals("1.2K", Util.getCountStringFacebookStyle(1299));
        assertEquals("12K", Util.getCountStringFacebookStyle(12345));
        assertEquals("3M", Util.getCountStringFacebookStyle(3000000));
    }
}
