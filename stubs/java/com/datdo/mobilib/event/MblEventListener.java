// Stands in for com.datdo.mobilib.event.MblEventListener of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.event;

/** Receives events posted through {@link MblEventCenter}; held weakly by the event center. */
public interface MblEventListener {
    void onEvent(Object sender, String name, Object... args);
}
