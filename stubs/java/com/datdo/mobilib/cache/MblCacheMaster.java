// Stands in for com.datdo.mobilib.cache.MblCacheMaster of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.cache;

import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Memory cache of objects by id, each kept for a fixed duration. Missing or expired ids are fetched from the
 * server (then stored to the database), or read from the database when the server fails and the subclass allows it.
 * Callbacks run on the main thread; running the Runnable returned by get() cancels its callback.
 */
public abstract class MblCacheMaster<T> {

    public interface MblGetOneCallback<T> {
        void onSuccess(T object);
        void onError();
    }

    public interface MblGetManyCallback<T> {
        void onSuccess(List<T> objects);
        void onError();
    }

    /** Result of loading a batch: the objects found by id, or null on error. */
    interface LoadCallback<T> {
        void onLoaded(Map<String, T> found);
    }

    private static class Entry<T> {
        final T mObject;
        final long mTime;

        Entry(T object, long time) {
            mObject = object;
            mTime = time;
        }
    }

    private final Map<String, Entry<T>> mMemory = new HashMap<String, Entry<T>>();
    private final long mDuration;

    public MblCacheMaster(Class<T> cls, long durationMs) {
        mDuration = durationMs;
    }

    protected abstract String getObjectId(T object);

    protected abstract List<T> fetchFromDatabase(List<String> ids);

    protected abstract void storeToDatabase(List<T> objects);

    protected abstract void fetchFromServer(List<String> ids, MblGetManyCallback<T> callback);

    protected abstract boolean fallbackToDatabaseWhenServerFail();

    public Runnable get(final String id, final MblGetOneCallback<T> callback) {
        final boolean[] cancelled = new boolean[1];
        List<String> ids = new ArrayList<String>();
        ids.add(id);
        getFromMemoryOrLoad(ids, new LoadCallback<T>() {
            @Override
            public void onLoaded(Map<String, T> found) {
                if (cancelled[0] || callback == null) {
                    return;
                }
                if (found != null && found.get(id) != null) {
                    callback.onSuccess(found.get(id));
                } else {
                    callback.onError();
                }
            }
        });
        return canceller(cancelled);
    }

    public Runnable get(final List<String> ids, final MblGetManyCallback<T> callback) {
        final boolean[] cancelled = new boolean[1];
        getFromMemoryOrLoad(new ArrayList<String>(ids), new LoadCallback<T>() {
            @Override
            public void onLoaded(Map<String, T> found) {
                if (cancelled[0] || callback == null) {
                    return;
                }
                if (found != null) {
                    callback.onSuccess(new ArrayList<T>(found.values()));
                } else {
                    callback.onError();
                }
            }
        });
        return canceller(cancelled);
    }

    public void put(T object) {
        synchronized (mMemory) {
            mMemory.put(getObjectId(object), new Entry<T>(object, System.currentTimeMillis()));
        }
    }

    public void delete(String id) {
        synchronized (mMemory) {
            mMemory.remove(id);
        }
    }

    public void clear() {
        synchronized (mMemory) {
            mMemory.clear();
        }
    }

    private Runnable canceller(final boolean[] cancelled) {
        return new Runnable() {
            @Override
            public void run() {
                cancelled[0] = true;
            }
        };
    }

    private void getFromMemoryOrLoad(List<String> ids, final LoadCallback<T> callback) {
        final Map<String, T> found = new HashMap<String, T>();
        List<String> missing = new ArrayList<String>();
        long now = System.currentTimeMillis();
        synchronized (mMemory) {
            for (String id : ids) {
                Entry<T> e = mMemory.get(id);
                if (e != null && now - e.mTime < mDuration) {
                    found.put(id, e.mObject);
                } else if (!missing.contains(id)) {
                    missing.add(id);
                }
            }
        }
        if (missing.isEmpty()) {
            deliver(callback, found);
            return;
        }
        load(missing, new LoadCallback<T>() {
            @Override
            public void onLoaded(Map<String, T> loaded) {
                if (loaded == null) {
                    deliver(callback, null);
                } else {
                    found.putAll(loaded);
                    deliver(callback, found);
                }
            }
        });
    }

    private void deliver(final LoadCallback<T> callback, final Map<String, T> found) {
        MblUtils.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onLoaded(found);
            }
        });
    }

    /** Loads ids (none of them in memory): server first, database when the server fails and fallback is on. */
    void load(final List<String> ids, final LoadCallback<T> callback) {
        MblUtils.executeOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                fetchFromServer(ids, new MblGetManyCallback<T>() {
                    private boolean mDone;

                    @Override
                    public void onSuccess(final List<T> objects) {
                        if (done()) {
                            return;
                        }
                        MblUtils.executeOnAsyncThread(new Runnable() {
                            @Override
                            public void run() {
                                List<T> list = objects != null ? objects : new ArrayList<T>();
                                storeToDatabase(list);
                                callback.onLoaded(remember(list));
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        if (done()) {
                            return;
                        }
                        if (!fallbackToDatabaseWhenServerFail()) {
                            callback.onLoaded(null);
                            return;
                        }
                        MblUtils.executeOnAsyncThread(new Runnable() {
                            @Override
                            public void run() {
                                List<T> list = fetchFromDatabase(ids);
                                callback.onLoaded(list != null ? remember(list) : null);
                            }
                        });
                    }

                    private synchronized boolean done() {
                        boolean was = mDone;
                        mDone = true;
                        return was;
                    }
                });
            }
        });
    }

    private Map<String, T> remember(List<T> objects) {
        Map<String, T> map = new HashMap<String, T>();
        for (T o : objects) {
            if (o != null) {
                put(o);
                map.put(getObjectId(o), o);
            }
        }
        return map;
    }
}
