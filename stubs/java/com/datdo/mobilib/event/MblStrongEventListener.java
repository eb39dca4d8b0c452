// Stands in for com.datdo.mobilib.event.MblStrongEventListener of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.event;

/** Listener held strongly by {@link MblEventCenter} until {@link #terminate()} is called. */
public abstract class MblStrongEventListener implements MblEventListener {

    public void terminate() {
        MblEventCenter.removeListenerFromAllEvents(this);
    }
}
