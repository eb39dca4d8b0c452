package jp.co.garrebex.knavi.screen;

import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.TestSupport.view;
import static jp.co.garrebex.knavi.screen.MypageScreenTest.openMypage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.datdo.mobilib.util.MblUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class OptinScreenTest {

    @Before
    public void setUp() {
        // No online world is needed: only a local asset is loaded.
        TestSupport.start();
    }

    @Test
    public void termsOfServiceFromMyPageShowTheLocalPageOfTheLanguageOnly() throws Exception {
        openMypage();
        click(R.id.terms_of_service_button);
        WebView web = (WebView) view(R.id.web);
        // Robolectric's default locale is English, so the English asset page is loaded from the
        // app's assets and never from the network.
        assertEquals("file:///android_asset/optin_en.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(MblUtils.readAssetFile("optin_en.html").length > 0);
        assertNull(view(R.id.agree_button)); // read-only: nothing to agree to here
    }
}
