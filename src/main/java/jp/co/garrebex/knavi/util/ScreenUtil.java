/*
 * Keeps weak references to the most recently resumed activities so code without an activity at
 * hand can reach the top screen and the dialog engine. init registers a listener on the library's
 * activity-resumed event; until it runs, or once the activities are collected, getTopScreen
 * returns null and getDialogEngine returns a stub. A single resumed activity can fill both
 * references if it is both a CarrierActivity and a BaseActivity.
 */
package jp.co.garrebex.knavi.util;

import android.app.Activity;

import com.datdo.mobilib.carrier.MblInterceptor;
import com.datdo.mobilib.event.MblCommonEvents;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblStrongEventListener;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.garrebex.dialogs.DialogEngine;
import jp.co.garrebex.dialogs.StubDialogEngine;
import jp.co.garrebex.knavi.activity.BaseActivity;
import jp.co.garrebex.knavi.activity.CarrierActivity;
import jp.co.garrebex.knavi.screen.BaseScreen;

public class ScreenUtil {
    /**
     * Weak references let a paused or destroyed activity be garbage collected; get() can then
     * return null, which both getters check.
     */
    private static WeakReference<CarrierActivity> sCarrierActivity;
    private static WeakReference<BaseActivity> sBaseActivity;

    public static void init() {
        MblEventCenter.addListener(new MblStrongEventListener() {
            @Override
            public void onEvent(Object sender, String name, Object... args) {
                // The first event argument is taken to be the resumed Activity; each later resume
                // replaces the stored reference for its type.
                Activity activity = (Activity) args[0];
                if (activity instanceof CarrierActivity) {
                    sCarrierActivity = new WeakReference<>((CarrierActivity) activity);
                }
                if (activity instanceof BaseActivity) {
                    sBaseActivity = new WeakReference<>((BaseActivity) activity);
                }
            }
        }, MblCommonEvents.ACTIVITY_RESUMED);
    }

    public static BaseScreen getTopScreen() {
        if (sCarrierActivity != null && null != sCarrierActivity.get()) {
            List<MblInterceptor> interceptors = sCarrierActivity.get().getCarrier().getInterceptors();
            if (!interceptors.isEmpty()) {
                // The last interceptor in the carrier's list is treated as the top screen; the
                // cast assumes every interceptor is a BaseScreen.
                return (BaseScreen) interceptors.get(interceptors.size() - 1);
            }
        }
        return null;
    }


    public static DialogEngine getDialogEngine() {
        if (sBaseActivity != null && null != sBaseActivity.get())
            return sBaseActivity.get().getDialogEngine();
        // A new stub is made on each call when no BaseActivity is held, so callers always get a
        // non-null engine.
        return new StubDialogEngine();
    }
}
