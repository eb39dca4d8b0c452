package jp.co.garrebex.knavi.screen;

import android.content.Context;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.carrier.MblInterceptor;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;

import java.util.Map;

import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.util.Util;

/**
 * Base class for all {@link MblInterceptor}
 * Define common things to all interceptors such as sending analytics information.
 */
public abstract class BaseInterceptor extends MblInterceptor implements MblEventListener {

    /**
     * Makes the first onResume call reload() and every later one call refresh().
     */
    private boolean mFirstResume = true;

    public BaseInterceptor(Context context, MblCarrier carrier, Map<String, Object> extras) {
        super(context, carrier, extras);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mFirstResume) {
            reload();
            // Cleared only after reload() returns, so a reload that throws is attempted again on
            // the next resume.
            mFirstResume = false;

        } else {
            refresh();
        }

        // Runs on every resume, including the first.
        sendAnalytics();
    }

    private void sendAnalytics() {
        if (this instanceof AnalyticsEnabled) {
            // mypage need filter before sending analytics
            boolean check = !(this instanceof MypageScreen) || ((MypageScreen) this).getAnalyticsOtherInfo() != null;

            if (check) {
                Util.sendAnalytics(((AnalyticsEnabled) this).getAnalyticsScreenName(),
                        ((AnalyticsEnabled) this).getAnalyticsOtherInfo());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters this listener from every event so that events no longer reach a destroyed
        // screen.
        MblEventCenter.removeListenerFromAllEvents(this);
    }

    @Override
    public void onEvent(Object sender, String type, Object... params) {
        // nothing to do
    }

    /**
     * Callback method: only be called in onResume (on every resume except the first one)
     */
    public abstract void refresh();

    /**
     * Callback method: only be called in onResume (for the first time only)
     */
    public abstract void reload();

}
