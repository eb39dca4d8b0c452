// Stands in for com.datdo.mobilib.event.MblCommonEvents of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.event;

/** Names of the events the library posts itself (compared with ==). */
public class MblCommonEvents {
    public static final String ACTIVITY_RESUMED  = "com.datdo.mobilib.ACTIVITY_RESUMED";
    public static final String KEYBOARD_SHOWN    = "com.datdo.mobilib.KEYBOARD_SHOWN";
    public static final String KEYBOARD_HIDDEN   = "com.datdo.mobilib.KEYBOARD_HIDDEN";
    public static final String NETWORK_ON        = "com.datdo.mobilib.NETWORK_ON";
    public static final String NETWORK_OFF       = "com.datdo.mobilib.NETWORK_OFF";
    public static final String GO_TO_FOREGROUND  = "com.datdo.mobilib.GO_TO_FOREGROUND";
    public static final String GO_TO_BACKGROUND  = "com.datdo.mobilib.GO_TO_BACKGROUND";
}
