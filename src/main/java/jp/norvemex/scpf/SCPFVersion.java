/*
 * Holds the library version string returned by SCPFNotificationAPI.getVersion.
 */
package jp.norvemex.scpf;

class SCPFVersion {
    public static final String VERSION = "1.0.";
}
