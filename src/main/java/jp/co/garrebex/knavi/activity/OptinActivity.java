/*
 * Shows the terms of service in a web view and keeps the real agree button hidden until the page
 * has been scrolled to its bottom. The page shown is a bundled HTML asset chosen by locale.
 * Agreeing finishes this screen, then posts OPTIN_ACCEPTED once the screen underneath resumes.
 * Cancelling closes the app. When the app_major_updated preference is set, a dialog first asks
 * whether to reset the database; refusing also closes the app.
 */
package jp.co.garrebex.knavi.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.datdo.mobilib.event.MblCommonEvents;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblStrongEventListener;
import com.datdo.mobilib.util.MblUtils;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.model.DBHelper;
import jp.co.garrebex.knavi.service.Util;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ViewUtil;
import jp.co.garrebex.knavi.widget.ObservableWebView;

public class OptinActivity extends BaseActivity {

    private Button mAgreeButton;
    private Button mDisabledAgreeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_optin);

        ViewUtil.setNavBarTitle(getDecorView(), getString(R.string.terms_of_service));

        final ObservableWebView webView = (ObservableWebView) findViewById(R.id.web);
        webView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int l, int t) {
                // getContentHeight() is in CSS pixels, so it is scaled by density to compare with
                // getScrollY() and getHeight(). For example, content of 1000 at density 2 gives
                // 2000 px.
                int tek = (int) Math.floor(webView.getContentHeight() * getResources().getDisplayMetrics().density);
                int offset = 16;
                // The agree button swaps in once the remaining content fits in the view plus 16 px
                // of slack. With 2000 px of content and an 800 px view, that happens at scrollY
                // 1184 or more. The swap is one-way, so scrolling back up leaves the button
                // enabled.
                if ((tek - webView.getScrollY()) <= (webView.getHeight() + offset)) {
                    mDisabledAgreeButton.setVisibility(View.GONE);
                    mAgreeButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Only the exact ids "ja", "ko" and "zh-tw" get their own page; every other locale falls
        // through to English.
        switch (Util.getLocaleId()) {
            case "ja":
                webView.loadUrl("file:///android_asset/optin_ja.html");
                break;

            case "ko":
                webView.loadUrl("file:///android_asset/optin_ko.html");
                break;

            case "zh-tw":
                webView.loadUrl("file:///android_asset/optin_zh-tw.html");
                break;

            default:
                webView.loadUrl("file:///android_asset/optin_en.html");
                break;
        }

        mAgreeButton = (Button) findViewById(R.id.agree_button);
        mAgreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is not posted right away: a listener waits for the next
                // ACTIVITY_RESUMED, which is the screen revealed by finish(), so OPTIN_ACCEPTED
                // arrives when that screen is in front. Calling terminate() after posting stops
                // the listener, so later resumes post nothing.
                finish();
                MblEventCenter.addListener(new MblStrongEventListener() {
                    @Override
                    public void onEvent(Object sender, String eventId, Object... args) {
                        MblEventCenter.postEvent(OptinActivity.this, Event.OPTIN_ACCEPTED);
                        terminate();
                    }
                }, MblCommonEvents.ACTIVITY_RESUMED);
            }
        });
        mDisabledAgreeButton = (Button) findViewById(R.id.agree_button_disabled);

        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MblUtils.closeApp(LauncherActivity.class);
            }
        });

        boolean appMajorUpdated = MblUtils.getPrefs().getBoolean("app_major_updated", false);
        if (appMajorUpdated) {
            // Not cancelable, so the user must pick yes or no before using this screen.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.caution_app_update)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // getInstance() is called first and its result ignored. Then the
                            // tables are recreated, and the flag is cleared with a synchronous
                            // commit() so the dialog does not return on the next launch.
                            DBHelper.getInstance();
                            DBHelper.dropAndCreateTable();
                            MblUtils.getPrefs()
                                    .edit()
                                    .putBoolean("app_major_updated", false)
                                    .commit();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MblUtils.closeApp(LauncherActivity.class);
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Back is swallowed, so the only ways out are agreeing or cancelling.
     */
    @Override
    public void onBackPressed() {
        // disable back button
    }
}
