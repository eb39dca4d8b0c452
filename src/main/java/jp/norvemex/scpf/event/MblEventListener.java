package jp.norvemex.scpf.event;

/**
 * Receives the events posted through {@link MblEventCenter}.
 */
public interface MblEventListener {
    /**
     * @param sender object that posted the event
     * @param name   event name
     * @param args   event arguments
     */
    void onEvent(Object sender, String name, Object... args);
}
