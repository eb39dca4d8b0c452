/*
 * An ImageView that spins its loading icon without end once attached to a window. It also polls on
 * a timer, and when Util.isOrphanView reports the view as orphaned it ends the animation and
 * cancels the polling. The animator is built once in init and is shared by the attach hook and the
 * polling task.
 */
package jp.co.garrebex.knavi.widget;

import android.content.Context;
import android.widget.ImageView;

import com.datdo.mobilib.util.MblUtils;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.Random;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.util.Util;

/**
 * ローディング表示View
 */
public class LoadingView extends ImageView {

    /**
     * アニメーション
     */
    private ObjectAnimator mAnimator;

    /**
     * Constructor.
     *
     * @param context
     *            the context
     */
    public LoadingView(Context context) {
        super(context);
        init(context);
    }

    /**
     * 初期化
     *
     * @param context
     */
    private void init(Context context) {
        setScaleType(ScaleType.FIT_XY);

        setImageResource(R.drawable.icon_loading);

        // A null interpolator makes the animator run linearly, so the icon turns at a constant one
        // revolution per 1000 ms and restarts from 0 each cycle.
        mAnimator = ObjectAnimator.ofFloat(this, "rotation", 0, 360);
        mAnimator.setDuration(1000);
        mAnimator.setRepeatMode(ObjectAnimator.RESTART);
        mAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mAnimator.setInterpolator(null);

        // The one-slot array lets the anonymous task reach the cancel handle returned by
        // repeatDelayed, which only exists after that call returns.
        final Runnable[] stopTask = new Runnable[1];
        // nextInt() can be negative, so the remainder ranges from -999 to 999 and the interval
        // falls between 3001 and 4999 ms. For example, -1234567 % 1000 = -567 gives 3433 ms.
        stopTask[0] = MblUtils.repeatDelayed(new Runnable() {
            @Override
            public void run() {
                boolean loaded = Util.isOrphanView(LoadingView.this);
                if (loaded) {
                    mAnimator.end();
                    // Viewが切り離されたら定期チェックを停止
                    stopTask[0].run();
                }
            }
        }, 4000 + (new Random().nextInt() % 1000));
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // do nothing
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Starts again on every attach; only the orphan check ends the animation.
        mAnimator.start();
    }

}
