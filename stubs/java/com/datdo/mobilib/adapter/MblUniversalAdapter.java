// Stands in for com.datdo.mobilib.adapter.MblUniversalAdapter of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Adapter over {@link MblUniversalItem}s. Changes of the data run on the main thread.
 * A recycled view is only handed to an item of the class that made it; item views' tags are left to the items.
 */
public class MblUniversalAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<MblUniversalItem> mData = new ArrayList<MblUniversalItem>();
    private final Map<View, Class<?>> mViewMakers = new WeakHashMap<View, Class<?>>();

    public MblUniversalAdapter(Context context) {
        mContext = context;
    }

    /** The live backing list; change it inside {@link #changeDataSafely(Runnable)}. */
    public List<MblUniversalItem> getData() {
        return mData;
    }

    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(mContext);
    }

    public void changeData(final List<MblUniversalItem> items) {
        final List<MblUniversalItem> copy = new ArrayList<MblUniversalItem>(items);
        changeDataSafely(new Runnable() {
            @Override
            public void run() {
                mData.clear();
                mData.addAll(copy);
                notifyDataSetChanged();
            }
        });
    }

    public void changeData(MblUniversalItem... items) {
        changeData(Arrays.asList(items));
    }

    public void clearData() {
        changeData(new ArrayList<MblUniversalItem>());
    }

    /** Runs a change of the data on the main thread (inline when already on it). */
    public void changeDataSafely(Runnable action) {
        MblUtils.executeOnMainThread(action);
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MblUniversalItem item = mData.get(position);
        View view = convertView;
        if (view == null || mViewMakers.get(view) != item.getClass()) {
            view = item.create(mContext);
            mViewMakers.put(view, item.getClass());
        }
        item.display(view);
        return view;
    }
}
