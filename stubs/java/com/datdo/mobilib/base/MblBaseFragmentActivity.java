// Stands in for com.datdo.mobilib.base.MblBaseFragmentActivity of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.base;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblCommonEvents;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity: makes itself the current context of {@link MblUtils}, posts
 * {@link MblCommonEvents#ACTIVITY_RESUMED}, watches the soft keyboard and drives the carriers created with it.
 */
public class MblBaseFragmentActivity extends FragmentActivity {

    private final List<MblCarrier> mCarriers = new ArrayList<MblCarrier>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MblUtils.onActivityCreated(this);
        final View decor = getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!isTopActivity()) {
                    return;
                }
                Rect r = new Rect();
                decor.getWindowVisibleDisplayFrame(r);
                int rootHeight = decor.getRootView().getHeight();
                if (rootHeight > 0 && r.bottom > 0) {
                    MblUtils.onKeyboardStatusChanged(rootHeight - r.bottom > rootHeight / 4);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MblUtils.onActivityResumed(this);
        for (MblCarrier carrier : new ArrayList<MblCarrier>(mCarriers)) {
            carrier.onResume();
        }
        MblEventCenter.postEvent(this, MblCommonEvents.ACTIVITY_RESUMED, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (MblCarrier carrier : new ArrayList<MblCarrier>(mCarriers)) {
            carrier.onPause();
        }
        MblUtils.onActivityPaused(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (MblCarrier carrier : new ArrayList<MblCarrier>(mCarriers)) {
            carrier.onDestroy();
        }
        mCarriers.clear();
        MblUtils.onActivityDestroyed(this);
    }

    /** Called by a carrier created with this activity: it then follows this activity's resume/pause/destroy. */
    public void bindCarrier(MblCarrier carrier) {
        mCarriers.add(carrier);
    }

    public ViewGroup getDecorView() {
        return (ViewGroup) getWindow().getDecorView();
    }

    public boolean isTopActivity() {
        return MblUtils.isTopActivity(this);
    }
}
