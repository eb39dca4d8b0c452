// Stands in for com.datdo.mobilib.cache.MblPendingCacheMaster of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.cache;

import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link MblCacheMaster} that gathers requests: ids asked for within a short window are fetched in one batch,
 * and ids already being fetched wait for that fetch instead of starting another.
 */
public abstract class MblPendingCacheMaster<T> extends MblCacheMaster<T> {

    private static final long BATCH_WINDOW = 100;

    private final Map<String, List<LoadCallback<T>>> mWaiting = new HashMap<String, List<LoadCallback<T>>>();
    private final List<String> mQueued = new ArrayList<String>();
    private boolean mFlushScheduled;

    public MblPendingCacheMaster(Class<T> cls, long durationMs) {
        super(cls, durationMs);
    }

    @Override
    void load(final List<String> ids, final LoadCallback<T> callback) {
        final Map<String, T> result = new HashMap<String, T>();
        final int[] remaining = { ids.size() };
        final boolean[] failed = new boolean[1];
        LoadCallback<T> perId = new LoadCallback<T>() {
            @Override
            public void onLoaded(Map<String, T> found) {
                boolean last;
                synchronized (result) {
                    if (found == null) {
                        failed[0] = true;
                    } else {
                        result.putAll(found);
                    }
                    last = --remaining[0] == 0;
                }
                if (last) {
                    callback.onLoaded(failed[0] && result.isEmpty() ? null : result);
                }
            }
        };
        synchronized (mWaiting) {
            for (String id : ids) {
                List<LoadCallback<T>> waiters = mWaiting.get(id);
                if (waiters == null) {
                    waiters = new ArrayList<LoadCallback<T>>();
                    mWaiting.put(id, waiters);
                    mQueued.add(id);
                }
                waiters.add(perId);
            }
            if (!mFlushScheduled && !mQueued.isEmpty()) {
                mFlushScheduled = true;
                MblUtils.getMainThreadHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        flush();
                    }
                }, BATCH_WINDOW);
            }
        }
    }

    private void flush() {
        final List<String> batch;
        synchronized (mWaiting) {
            mFlushScheduled = false;
            batch = new ArrayList<String>(mQueued);
            mQueued.clear();
        }
        if (batch.isEmpty()) {
            return;
        }
        super.load(batch, new LoadCallback<T>() {
            @Override
            public void onLoaded(Map<String, T> found) {
                for (String id : batch) {
                    List<LoadCallback<T>> waiters;
                    synchronized (mWaiting) {
                        waiters = mWaiting.remove(id);
                    }
                    if (waiters == null) {
                        continue;
                    }
                    Map<String, T> one = null;
                    if (found != null) {
                        one = new HashMap<String, T>();
                        if (found.get(id) != null) {
                            one.put(id, found.get(id));
                        }
                    }
                    for (LoadCallback<T> w : waiters) {
                        w.onLoaded(one);
                    }
                }
            }
        });
    }
}
