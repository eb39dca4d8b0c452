package jp.co.garrebex.knavi.screen;

import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.TestSupport.view;
import static jp.co.garrebex.knavi.TestSupport.waitFor;
import static jp.co.garrebex.knavi.screen.MypageScreenTest.back;
import static jp.co.garrebex.knavi.screen.MypageScreenTest.openMypage;
import static jp.co.garrebex.knavi.screen.MypageScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.datdo.mobilib.util.MblUtils;
import com.datdo.mobilib.widget.MblSwitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.engine.SettingEngine;
import jp.co.garrebex.knavi.util.ScreenUtil;

@RunWith(RobolectricTestRunner.class)
public class SettingScreenTest {

    @Before
    public void setUp() {
        TestSupport.start();
    }

    /** on/off of the switches: comments on my photo, replies, likes, periodic location */
    private static List<Boolean> switches() {
        return Arrays.asList(((MblSwitch) view(R.id.photo_comment_switch)).isOn(),
                ((MblSwitch) view(R.id.comment_reply_switch)).isOn(), ((MblSwitch) view(R.id.like_switch)).isOn(),
                ((MblSwitch) view(R.id.get_location_switch)).isOn());
    }

    @Test
    public void pushOptOutsAreKeptAtThePhotoServerAndTheLocationSwitchInTheSettings() throws Exception {
        openMypage();
        click(R.id.setting_button);
        // All four switches start out on for a new user.
        waitFor(() -> switches().equals(Arrays.asList(true, true, true, true)));
        assertEquals("1.2.3", text(R.id.version_text));

        // Turning likes off goes to the photo server; turning periodic location off is kept by
        // SettingEngine, which is checked at once.
        click(R.id.like_switch);
        click(R.id.get_location_switch);
        assertFalse(SettingEngine.getInstance().isRegularGetLocation());
        back();
        click(R.id.setting_button); // shown again from the server's memo
        // After reopening only likes and location are off; the other two are unchanged.
        waitFor(() -> switches().equals(Arrays.asList(true, true, false, false)));

        click(R.id.copyright_info_button);
        assertTrue(ScreenUtil.getTopScreen() instanceof CopyrightScreen);
        String url = shadowOf((WebView) view(R.id.web)).getLastLoadedUrl();
        assertEquals("file:///android_asset/copyright.html", url);
        assertTrue(MblUtils.readAssetFile("copyright.html").length > 0);
    }
}
