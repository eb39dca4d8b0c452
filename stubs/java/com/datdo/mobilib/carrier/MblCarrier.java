// Stands in for com.datdo.mobilib.carrier.MblCarrier of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.carrier;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.datdo.mobilib.base.MblBaseFragmentActivity;
import com.datdo.mobilib.util.MblUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stack of {@link MblInterceptor}s shown in a container (index 0 = root, last = top).
 * A carrier made with a {@link MblBaseFragmentActivity} follows that activity's resume/pause/destroy;
 * other carriers get those calls from their owner.
 */
public abstract class MblCarrier {

    public interface MblCarrierCallback {
        void beforeStart(Class<? extends MblInterceptor> cls, Options options, Map<String, Object> extras);
        void beforeFinish(MblInterceptor interceptor);
    }

    public static class Options {
        boolean mNewInterceptorStack;
        boolean mNoAnimation;

        public Options newInterceptorStack() {
            mNewInterceptorStack = true;
            return this;
        }

        public Options noAnimation() {
            mNoAnimation = true;
            return this;
        }
    }

    protected final Context mContext;
    protected final FrameLayout mContainer;
    private final MblCarrierCallback mCallback;
    private final List<MblInterceptor> mInterceptors = new ArrayList<MblInterceptor>();
    private boolean mVisible = true;
    private boolean mPaused;

    public MblCarrier(Context context, FrameLayout container, MblCarrierCallback callback) {
        mContext = context;
        mContainer = container;
        mCallback = callback;
        if (context instanceof MblBaseFragmentActivity) {
            ((MblBaseFragmentActivity) context).bindCarrier(this);
        }
    }

    /** Animates the view of a newly started interceptor in; hide the previous top's view when done. */
    protected abstract void animateIn(View newView, View previousView);

    /** Animates the view of a finished interceptor out; remove it from the container when done. */
    protected abstract void animateOut(View oldView, View newTopView);

    public MblInterceptor startInterceptor(Class<? extends MblInterceptor> cls, Options options, Object... extras) {
        Map<String, Object> extraMap = new HashMap<String, Object>();
        for (int i = 0; extras != null && i + 1 < extras.length; i += 2) {
            extraMap.put((String) extras[i], extras[i + 1]);
        }
        if (mCallback != null) {
            mCallback.beforeStart(cls, options, extraMap);
        }
        if (options != null && options.mNewInterceptorStack) {
            finishAllInterceptors();
        }
        MblInterceptor interceptor;
        try {
            Constructor<? extends MblInterceptor> ctor = cls.getConstructor(Context.class, MblCarrier.class, Map.class);
            interceptor = ctor.newInstance(mContainer.getContext(), this, extraMap);
        } catch (Exception e) {
            throw new RuntimeException("Cannot create interceptor " + cls.getName(), e);
        }
        interceptor.onCreate();
        MblInterceptor previous = getTop();
        mInterceptors.add(interceptor);
        mContainer.addView(interceptor, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (previous != null) {
            pause(previous);
        }
        if (options != null && options.mNoAnimation || previous == null) {
            if (previous != null) {
                previous.setVisibility(View.GONE);
            }
        } else {
            animateIn(interceptor, previous);
        }
        if (isActive()) {
            resume(interceptor);
        }
        return interceptor;
    }

    void finishInterceptor(final MblInterceptor interceptor) {
        MblUtils.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                finish(interceptor, true);
            }
        });
    }

    private void finish(MblInterceptor interceptor, boolean animated) {
        if (!mInterceptors.contains(interceptor)) {
            return;
        }
        if (mCallback != null) {
            mCallback.beforeFinish(interceptor);
        }
        if (!mInterceptors.contains(interceptor)) {
            return;
        }
        boolean wasTop = interceptor == getTop();
        mInterceptors.remove(interceptor);
        pause(interceptor);
        interceptor.onDestroy();
        MblInterceptor newTop = getTop();
        if (wasTop && newTop != null) {
            newTop.setVisibility(View.VISIBLE);
        }
        if (wasTop && animated && newTop != null) {
            animateOut(interceptor, newTop);
        } else {
            mContainer.removeView(interceptor);
        }
        if (wasTop && newTop != null && isActive()) {
            resume(newTop);
        }
    }

    public void finishAllInterceptors() {
        for (MblInterceptor interceptor : getInterceptors()) {
            finish(interceptor, false);
        }
    }

    public List<MblInterceptor> getInterceptors() {
        return new ArrayList<MblInterceptor>(mInterceptors);
    }

    public void bringToFront(MblInterceptor interceptor) {
        MblInterceptor top = getTop();
        if (!mInterceptors.contains(interceptor) || top == interceptor) {
            return;
        }
        pause(top);
        top.setVisibility(View.GONE);
        mInterceptors.remove(interceptor);
        mInterceptors.add(interceptor);
        interceptor.setVisibility(View.VISIBLE);
        mContainer.bringChildToFront(interceptor);
        if (isActive()) {
            resume(interceptor);
        }
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        mContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        MblInterceptor top = getTop();
        if (top != null) {
            if (isActive()) {
                resume(top);
            } else {
                pause(top);
            }
        }
    }

    public boolean onBackPressed() {
        MblInterceptor top = getTop();
        return top != null && top.onBackPressed();
    }

    public void onResume() {
        mPaused = false;
        MblInterceptor top = getTop();
        if (top != null && isActive()) {
            resume(top);
        }
    }

    public void onPause() {
        mPaused = true;
        MblInterceptor top = getTop();
        if (top != null) {
            pause(top);
        }
    }

    public void onDestroy() {
        for (MblInterceptor interceptor : getInterceptors()) {
            mInterceptors.remove(interceptor);
            pause(interceptor);
            interceptor.onDestroy();
            mContainer.removeView(interceptor);
        }
    }

    private boolean isActive() {
        return mVisible && !mPaused;
    }

    protected boolean isTop(View view) {
        return view == getTop();
    }

    private MblInterceptor getTop() {
        return mInterceptors.isEmpty() ? null : mInterceptors.get(mInterceptors.size() - 1);
    }

    private static void resume(MblInterceptor interceptor) {
        if (!interceptor.mResumed) {
            interceptor.mResumed = true;
            interceptor.onResume();
        }
    }

    private static void pause(MblInterceptor interceptor) {
        if (interceptor.mResumed) {
            interceptor.mResumed = false;
            interceptor.onPause();
        }
    }
}
