/*
 * Process-wide, in-memory push settings behind the getters and setters of SCPFNotificationAPI.
 * Nothing here is persisted, so every value returns to its default when the process restarts.
 */
package jp.norvemex.scpf;

public class SCPFSetting {

    /**
     * Defaults: notifications and popups on, server mode "sandbox", and empty strings for the tag,
     * the id and both off-lists.
     */
    private static boolean showNotification = true;
    private static boolean showPopup = true;
    private static String serverMode = "sandbox";
    private static String pushTag = "";
    private static String pushCUID = "";
    /**
     * The off-lists hold the Arrays.toString text written by SCPFNotificationAPI.setParameter,
     * such as "[1, 2]", not a parsed array.
     */
    private static String background_offlist = "";
    private static String notification_offlist = "";

    public static boolean isShowNotification() {
        return showNotification;
    }

    public static void setShowNotification(boolean showNotification) {
        SCPFSetting.showNotification = showNotification;
    }

    public static boolean isShowPopup() {
        return showPopup;
    }

    public static void setShowPopup(boolean showPopup) {
        SCPFSetting.showPopup = showPopup;
    }

    public static String getServerMode() {
        return serverMode;
    }

    public static void setServerMode(String serverMode) {
        SCPFSetting.serverMode = serverMode;
    }

    public static String getPushTag() {
        return pushTag;
    }

    public static void setPushTag(String pushTag) {
        SCPFSetting.pushTag = pushTag;
    }

    public static String getPushCUID() {
        return pushCUID;
    }

    public static void setPushCUID(String pushCUID) {
        SCPFSetting.pushCUID = pushCUID;
    }

    public static String getBackground_offlist() {
        return background_offlist;
    }

    public static void setBackground_offlist(String background_offlist) {
        SCPFSetting.background_offlist = background_offlist;
    }

    public static String getNotification_offlist() {
        return notification_offlist;
    }

    public static void setNotification_offlist(String notification_offlist) {
        SCPFSetting.notification_offlist = notification_offlist;
    }

}
