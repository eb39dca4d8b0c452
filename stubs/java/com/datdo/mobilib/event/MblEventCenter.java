// Stands in for com.datdo.mobilib.event.MblEventCenter of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.event;

import com.datdo.mobilib.util.MblUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Event bus. Plain listeners are held weakly, {@link MblStrongEventListener}s strongly until terminated.
 * Events are delivered on the main thread (inline when posted from it) with the very name object posted.
 */
public final class MblEventCenter {

    private static final Map<String, List<Object>> sListeners = new HashMap<String, List<Object>>();

    private MblEventCenter() {}

    public static void addListener(MblEventListener listener, String... eventNames) {
        synchronized (sListeners) {
            for (String name : eventNames) {
                List<Object> list = sListeners.get(name);
                if (list == null) {
                    list = new ArrayList<Object>();
                    sListeners.put(name, list);
                }
                if (indexOf(list, listener) < 0) {
                    list.add(listener instanceof MblStrongEventListener ? listener : new WeakReference<MblEventListener>(listener));
                }
            }
        }
    }

    public static void removeListenerFromAllEvents(MblEventListener listener) {
        synchronized (sListeners) {
            for (List<Object> list : sListeners.values()) {
                int i = indexOf(list, listener);
                if (i >= 0) {
                    list.remove(i);
                }
            }
        }
    }

    public static void postEvent(final Object sender, final String name, final Object... args) {
        MblUtils.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<MblEventListener> snapshot = new ArrayList<MblEventListener>();
                synchronized (sListeners) {
                    List<Object> list = sListeners.get(name);
                    if (list == null) {
                        return;
                    }
                    for (Iterator<Object> it = list.iterator(); it.hasNext(); ) {
                        MblEventListener l = unwrap(it.next());
                        if (l == null) {
                            it.remove();
                        } else {
                            snapshot.add(l);
                        }
                    }
                }
                for (MblEventListener l : snapshot) {
                    if (isRegistered(l, name)) { // may have been removed by an earlier listener
                        l.onEvent(sender, name, args);
                    }
                }
            }
        });
    }

    public static Object getArgAt(int index, Object[] args) {
        return args != null && index >= 0 && index < args.length ? args[index] : null;
    }

    private static boolean isRegistered(MblEventListener l, String name) {
        synchronized (sListeners) {
            List<Object> list = sListeners.get(name);
            return list != null && indexOf(list, l) >= 0;
        }
    }

    @SuppressWarnings("unchecked")
    private static MblEventListener unwrap(Object o) {
        return o instanceof WeakReference ? ((WeakReference<MblEventListener>) o).get() : (MblEventListener) o;
    }

    private static int indexOf(List<Object> list, MblEventListener listener) {
        for (int i = 0; i < list.size(); i++) {
            if (unwrap(list.get(i)) == listener) {
                return i;
            }
        }
        return -1;
    }
}
