/*
 * A frame layout that inflates four category tabs and makes them act as a single-choice group. The
 * one click listener shared by all tabs selects the tapped tab and deselects its siblings. It then
 * stores the tab's position in mCategoryIndex and reports it to the optional Listener. Tapping the
 * already selected tab clears the choice to -1, unless the mandatory flag is set. setSelectedIndex
 * works by simulating clicks, so selections made in code go through the same path and notify the
 * listener too.
 */
package jp.co.garrebex.knavi.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.datdo.mobilib.util.MblUtils;

import jp.co.garrebex.knavi.R;

public class PhotoCategorySelect extends FrameLayout {

    public static interface Listener {
        public void onSelect(int index);
    }

    private Listener mListener;

    /**
     * False by default, so a selection can be cleared until setIsMandatory(true) is called.
     */
    private boolean mIsMandatory;

    private ViewGroup mLayout;

    /**
     * -1 means no tab is selected; otherwise it holds the tab's child position in its parent.
     */
    private int mCategoryIndex = -1;

    public PhotoCategorySelect(Context context) {
        super(context);
        init(context);
    }

    public PhotoCategorySelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoCategorySelect(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PhotoCategorySelect(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // In the layout editor nothing is inflated and mLayout stays null.
        if (isInEditMode()) {
            return;
        }

        // Inflated with no parent and then added with explicit params: full width, height wrapping
        // the tabs.
        mLayout = (ViewGroup) MblUtils.getLayoutInflater().inflate(R.layout.widget_photo_category_select, null);
        addView(mLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    if (!mIsMandatory) {
                        v.setSelected(false);
                        mCategoryIndex = -1;
                        if (mListener != null) {
                            mListener.onSelect(mCategoryIndex);
                        }
                    }
                } else {
                    // The index is the tab's position among its parent's children, not its place
                    // in the id array. Tapping the third child stores 2.
                    ViewGroup parent = (ViewGroup) v.getParent();
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View child = parent.getChildAt(i);
                        boolean isThis = child == v;
                        child.setSelected(isThis);
                        if (isThis) {
                            mCategoryIndex = i;
                        }
                    }
                    if (mListener != null) {
                        mListener.onSelect(mCategoryIndex);
                    }
                }
            }
        };
        // The same listener instance handles all four tabs, so they share one selection state.
        for (Integer id : new Integer[] { R.id.cate_1_tab, R.id.cate_2_tab, R.id.cate_3_tab, R.id.cate_4_tab, }) {
            mLayout.findViewById(id).setOnClickListener(listener);
        }

    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setSelectedIndex(int index) {
        if (index >= 0) {
            // Because this performs a click, passing the index of the tab that is already selected
            // clears the selection when not mandatory.
            mLayout.getChildAt(index).performClick();
        } else {
            // A negative index clears the selection by clicking the selected child, which toggles
            // it off and notifies the listener. When mandatory, nothing changes.
            if (!mIsMandatory) {
                for (int i = 0; i < mLayout.getChildCount(); i++) {
                    View child = mLayout.getChildAt(i);
                    if (child.isSelected()) {
                        child.performClick();
                        break;
                    }
                }
            }
        }
    }

    public int getSelectedIndex() {
        return mCategoryIndex;
    }

    public boolean isMandatory() {
        return mIsMandatory;
    }

    public void setIsMandatory(boolean isMandatory) {
        // Affects only later clicks and calls; the current selection is left as it is.
        mIsMandatory = isMandatory;
    }

}
