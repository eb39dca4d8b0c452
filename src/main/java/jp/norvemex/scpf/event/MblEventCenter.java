package jp.norvemex.scpf.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's own small event bus (the dialogs report the user's answer to
 * SCPFBootJsonAPI through it). Listeners are called on the posting thread.
 */
public class MblEventCenter {
    private static final Map<String, List<MblEventListener>> sListeners = new HashMap<String, List<MblEventListener>>();

    private MblEventCenter() {}

    /**
     * Register a listener for the given events. A listener is registered once per event.
     */
    public static synchronized void addListener(MblEventListener listener, String[] events) {
        // events must not be null, or the loop throws NullPointerException.
        for (String name : events) {
            List<MblEventListener> listeners = sListeners.get(name);
            if (listeners == null) {
                listeners = new ArrayList<MblEventListener>();
                sListeners.put(name, listeners);
            }
            // contains() uses equals(), so a listener is added once per event but may still be on
            // several events.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Call every listener registered for the event.
     */
    public static void postEvent(Object sender, String name, Object... args) {
        List<MblEventListener> listeners;
        synchronized (MblEventCenter.class) {
            List<MblEventListener> registered = sListeners.get(name);
            // An event nobody registered for is simply dropped.
            if (registered == null) {
                return;
            }
            // copy: a listener may register listeners while it handles the event
            listeners = new ArrayList<MblEventListener>(registered);
        }
        // Listeners run outside the lock, so one may register others without deadlock; those take
        // effect from the next post.
        for (MblEventListener listener : listeners) {
            listener.onEvent(sender, name, args);
        }
    }
}
