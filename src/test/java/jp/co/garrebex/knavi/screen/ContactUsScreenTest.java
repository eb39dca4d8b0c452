package jp.co.garrebex.knavi.screen;

import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.TestSupport.view;
import static jp.co.garrebex.knavi.screen.MypageScreenTest.openMypage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;

/**
 * Checks the contact page and how its mailto link is turned into a mail intent.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactUsScreenTest {

    @Before
    public void setUp() {
        TestSupport.start();
    }

    @Test
    public void contactPageOfTheLanguageIsShownAndItsMailLinkFillsInMyIdAndNickname() {
        String nickname = openMypage();
        click(R.id.contact_us_button);
        WebView web = (WebView) view(R.id.web);
        // The "_en" page is loaded because the app runs under an English locale here.
        assertEquals("http://www.contact-site.example/navi_contact_en.html", shadowOf(web).getLastLoadedUrl());

        // True means the app handles the link itself. "%20" becomes a space, and "#uuid#" and
        // "#nickname#" become the user id and the nickname.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "mailto:support@contact-site.example?subject=Question%20%23uuid%23&body=From%20%23nickname%23"));
        // Lets the started mail intent be recorded.
        TestSupport.pump();
        Intent mail = TestSupport.sOtherIntents.get(TestSupport.sOtherIntents.size() - 1);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@contact-site.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Question " + SpotServerApi.getInstance().getUserId(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("From " + nickname, mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
