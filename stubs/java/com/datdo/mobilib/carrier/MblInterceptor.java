// Stands in for com.datdo.mobilib.carrier.MblInterceptor of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.carrier;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

/** One screen of a {@link MblCarrier}: a view with its own create/resume/pause/destroy lifecycle. */
public abstract class MblInterceptor extends FrameLayout {

    private final MblCarrier mCarrier;
    private final Map<String, Object> mExtras;
    boolean mResumed;

    public MblInterceptor(Context context, MblCarrier carrier, Map<String, Object> extras) {
        super(context);
        mCarrier = carrier;
        mExtras = extras != null ? extras : new HashMap<String, Object>();
    }

    public void onCreate() {}

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}

    /** Default back handling: finish this interceptor. */
    public boolean onBackPressed() {
        finish();
        return true;
    }

    public void setContentView(int layoutResId) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, this, true);
    }

    public Object getExtra(String key, Object defaultValue) {
        return mExtras.containsKey(key) ? mExtras.get(key) : defaultValue;
    }

    public MblCarrier getCarrier() {
        return mCarrier;
    }

    /** Removes this interceptor from its carrier; safe from any thread and when already finished. */
    public void finish() {
        mCarrier.finishInterceptor(this);
    }

    public MblInterceptor startInterceptor(Class<? extends MblInterceptor> cls, MblCarrier.Options options, Object... extras) {
        return mCarrier.startInterceptor(cls, options, extras);
    }
}
