package jp.co.garrebex.knavi.screen;

import android.content.Context;
import android.webkit.WebView;

import com.datdo.mobilib.carrier.MblCarrier;

import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.util.ViewUtil;

/**
 * Copyright and open-source licences of the app (page in the assets).
 */
public class CopyrightScreen extends BaseScreen {

    public CopyrightScreen(Context context, MblCarrier carrier, Map<String, Object> extras) {
        super(context, carrier, extras);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setContentView(R.layout.screen_webview);

        ViewUtil.setNavBarBackButton(this);

        // nav bar title
        ViewUtil.setNavBarTitle(this, getContext().getString(R.string.copyright_info));

        WebView webView = (WebView) findViewById(R.id.web);
        webView.loadUrl("file:///android_asset/copyright.html");
    }

    /**
     * The page is static: there is nothing to reload or refresh, so these two methods do nothing.
     */
    @Override
    public void reload() {

    }

    @Override
    public void refresh() {

    }
}
