// Stands in for com.datdo.mobilib.carrier.MblSlidingCarrier of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.carrier;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** Carrier whose screens slide in and out horizontally. */
public class MblSlidingCarrier extends MblCarrier {

    private static final long DURATION = 250;

    public enum SlidingDirection {
        /** New screen comes in from the right, finished screen leaves to the right. */
        RIGHT_LEFT,
        /** New screen comes in from the left, finished screen leaves to the left. */
        LEFT_RIGHT
    }

    private SlidingDirection mDirection = SlidingDirection.RIGHT_LEFT;

    public MblSlidingCarrier(Context context, FrameLayout container, MblCarrierCallback callback) {
        super(context, container, callback);
    }

    public void setSlidingDirection(SlidingDirection direction) {
        mDirection = direction;
    }

    private int sign() {
        return mDirection == SlidingDirection.RIGHT_LEFT ? 1 : -1;
    }

    @Override
    protected void animateIn(View newView, final View previousView) {
        newView.setTranslationX(sign() * mContainer.getWidth());
        newView.animate().translationX(0).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (previousView != null && !isTop(previousView)) {
                    previousView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void animateOut(final View oldView, View newTopView) {
        oldView.animate().translationX(sign() * mContainer.getWidth()).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                mContainer.removeView(oldView);
            }
        });
    }
}
