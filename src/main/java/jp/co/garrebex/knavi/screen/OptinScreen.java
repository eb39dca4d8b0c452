/*
 * Shows the terms of service in a WebView loaded from a bundled HTML asset chosen by locale, with
 * a back button and a title. reload and refresh do nothing because the page is static.
 */
package jp.co.garrebex.knavi.screen;

import android.content.Context;
import android.webkit.WebView;

import com.datdo.mobilib.carrier.MblCarrier;

import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.service.Util;
import jp.co.garrebex.knavi.util.ViewUtil;

public class OptinScreen extends BaseScreen implements AnalyticsEnabled {

    public OptinScreen(Context context, MblCarrier carrier,
            Map<String, Object> extras) {
        super(context, carrier, extras);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.setContentView(R.layout.screen_optin);

        ViewUtil.setNavBarBackButton(this);
        ViewUtil.setNavBarTitle(this, this.getContext()
                .getString(R.string.terms_of_service));

        WebView web = (WebView) this.findViewById(R.id.web);
        // The locale id comes from the service package's Util. "ja", "ko" and "zh-tw" each have
        // their own page, and any other id falls back to the English page.
        switch (Util.getLocaleId()) {
        case "ja":
            web.loadUrl("file:///android_asset/optin_ja.html");
            break;
        case "ko":
            web.loadUrl("file:///android_asset/optin_ko.html");
            break;
        case "zh-tw":
            web.loadUrl("file:///android_asset/optin_zh-tw.html");
            break;
        default:
            web.loadUrl("file:///android_asset/optin_en.html");
            break;
        }
    }

    @Override
    public void reload() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public String getAnalyticsScreenName() {
        // A fixed analytics screen name; no extra info is sent.
        return "利用規約";
    }

    @Override
    public String getAnalyticsOtherInfo() {
        return null;
    }
}
