/*
 * Shows a localized contact page in a WebView and turns mailto links on that page into an email
 * send intent. The page is chosen from the locale id, with the English page as fallback. The
 * WebViewClient catches mailto URLs, fills the #uuid# and #nickname# placeholders from
 * ConfigurationManager, starts the intent and reloads the page.
 */
package jp.co.garrebex.knavi.screen;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.datdo.mobilib.carrier.MblCarrier;

import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.service.Util;
import jp.co.garrebex.knavi.util.ViewUtil;

public class ContactUsScreen extends BaseScreen implements AnalyticsEnabled {

    public ContactUsScreen(Context context, MblCarrier carrier, Map<String, Object> extras) {
        super(context, carrier, extras);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setContentView(R.layout.screen_webview);

        ViewUtil.setNavBarBackButton(this);

        // nav bar title
        ViewUtil.setNavBarTitle(this, getContext().getString(R.string.contact_us));

        // string url
        String url = "http://www.contact-site.example/navi_contact_en.html";
        // Locales other than ja, ko and zh-tw keep the English page set above.
        switch (Util.getLocaleId()) {
            case "ja":
                url = "http://www.contact-site.example/navi_contact_ja.html";
                break;
            case "ko":
                url = "http://www.contact-site.example/navi_contact_ko.html";
                break;
            case "zh-tw":
                url = "http://www.contact-site.example/navi_contact_zh.html";
                break;
        }

        WebView webView = (WebView) findViewById(R.id.web);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the mailto URL itself, and the
                // page is reloaded after the send intent starts; any other URL returns false and
                // opens inside the WebView.
                if (url.startsWith("mailto:")) {
                    MailTo mailTo = MailTo.parse(url);
                    Intent i = newEmailIntent(getContext(), mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
                    getContext().startActivity(i);
                    view.reload();
                    return true;

                } else {
                    return false;
                }
            }
        });
        webView.loadUrl(url);
    }

    private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        // #uuid# is replaced with replaceAll, whose pattern is read as a regular expression, while
        // #nickname# uses a literal replace; a null subject or body passes through unchanged.
        if (subject != null && subject.contains("#uuid#")) {
            subject = subject.replaceAll("#uuid#", ConfigurationManager.getUserId());
        }
        if (body != null && body.contains("#uuid#")) {
            body = body.replaceAll("#uuid#", ConfigurationManager.getUserId());
        }
        if (subject != null && subject.contains("#nickname#")) {
            subject = subject.replace("#nickname#", ConfigurationManager.getNickname());
        }
        if (body != null && body.contains("#nickname#")) {
            body = body.replace("#nickname#", ConfigurationManager.getNickname());
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc);
        // The message/rfc822 type limits the handlers offered to apps that accept email.
        intent.setType("message/rfc822");
        return intent;
    }

    /**
     * The page is static, so nothing is loaded on the first resume or refreshed on later ones.
     */
    @Override
    public void reload() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public String getAnalyticsScreenName() {
        return "問い合わせ";
    }

    /**
     * Returning null does not stop analytics, because BaseInterceptor only requires non-null extra
     * info for MypageScreen.
     */
    @Override
    public String getAnalyticsOtherInfo() {
        return null;
    }

}
