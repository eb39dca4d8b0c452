// Stands in for com.datdo.mobilib.base.MblBaseAdapter of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.base;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/** Adapter over a list of T; subclasses write getView. */
public abstract class MblBaseAdapter<T> extends BaseAdapter {

    private final List<T> mData = new ArrayList<T>();

    public void changeData(List<T> data) {
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
