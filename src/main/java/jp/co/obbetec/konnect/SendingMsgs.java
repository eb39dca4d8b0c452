/*
 * Tracks the ids of messages currently being sent in one process-wide set, which all threads share
 * through a synchronized wrapper.
 */
package jp.co.obbetec.konnect;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class SendingMsgs {
    private static Set<Long> ids = Collections.synchronizedSet(new HashSet<>());

    public static void add(Long id) {
        ids.add(id);
    }

    public static void remove(Long id) {
        ids.remove(id);
    }

    public static boolean isSending(Long id) {
        return ids.contains(id);
    }
}
