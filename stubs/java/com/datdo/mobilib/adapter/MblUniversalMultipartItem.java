// Stands in for com.datdo.mobilib.adapter.MblUniversalMultipartItem of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.adapter;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Row of equal-width cells, each a FrameLayout holding the view of one part (null part = empty cell).
 * A cell's view is made again when the part shown in it is of another class than the one that made it.
 */
public class MblUniversalMultipartItem implements MblUniversalItem {

    private static final Map<View, Class<?>> sPartViewMakers = new WeakHashMap<View, Class<?>>();

    private final List<MblUniversalSinglePartItem> mParts;
    private int mSpacing;
    private int[] mPaddings = new int[4];

    public MblUniversalMultipartItem(List<? extends MblUniversalSinglePartItem> parts) {
        mParts = new ArrayList<MblUniversalSinglePartItem>(parts);
    }

    public MblUniversalSinglePartItem getPartAt(int index) {
        return index >= 0 && index < mParts.size() ? mParts.get(index) : null;
    }

    public boolean setPartAt(MblUniversalSinglePartItem part, int index) {
        if (index < 0 || index >= mParts.size()) {
            return false;
        }
        mParts.set(index, part);
        return true;
    }

    public void setSpacing(int px) {
        mSpacing = px;
    }

    public void setPaddings(int left, int top, int right, int bottom) {
        mPaddings = new int[] { left, top, right, bottom };
    }

    @Override
    public View create(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    @Override
    public void display(View view) {
        LinearLayout row = (LinearLayout) view;
        row.setPadding(mPaddings[0], mPaddings[1], mPaddings[2], mPaddings[3]);
        if (row.getChildCount() != mParts.size()) {
            row.removeAllViews();
            for (int i = 0; i < mParts.size(); i++) {
                row.addView(new FrameLayout(row.getContext()));
            }
        }
        for (int i = 0; i < mParts.size(); i++) {
            FrameLayout cell = (FrameLayout) row.getChildAt(i);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            lp.leftMargin = i > 0 ? mSpacing : 0;
            cell.setLayoutParams(lp);
            MblUniversalSinglePartItem part = mParts.get(i);
            View partView = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
            if (part == null) {
                cell.removeAllViews();
                continue;
            }
            if (partView == null || sPartViewMakers.get(partView) != part.getClass()) {
                cell.removeAllViews();
                partView = part.create(row.getContext());
                sPartViewMakers.put(partView, part.getClass());
                cell.addView(partView);
            }
            part.display(partView);
        }
    }
}
