/*
 * Plain value holder filled by SCPFBootJsonAPI.getTOSState with the most recently shown and agreed
 * terms ids plus the full shown and agreed id lists. Nothing here reads preferences, so a returned
 * object does not follow later changes.
 */
package jp.norvemex.scpf;

public class SCPFBootJsonTOSState
{
    String mostRecentlyAgreedTOSVersion;
    String mostRecentlyShowedTOSVersion;
    /**
     * Arrays come from splitting stored ";"-joined strings, so they keep the order the ids were
     * recorded in and may contain repeats.
     */
    String[] agreeTOSVersions;
    String[] showedTOSVersions;


    public String getMostRecentlyAgreedTOSVersion() {
        return mostRecentlyAgreedTOSVersion;
    }

    public void setMostRecentlyAgreedTOSVersion(String mostRecentlyAgreedTOSVersion) {
        this.mostRecentlyAgreedTOSVersion = mostRecentlyAgreedTOSVersion;
    }

    public String getMostRecentlyShowedTOSVersion() {
        return mostRecentlyShowedTOSVersion;
    }

    public void setMostRecentlyShowedTOSVersion(String mostRecentlyShowedTOSVersion) {
        this.mostRecentlyShowedTOSVersion = mostRecentlyShowedTOSVersion;
    }

    public String[] getAgreeTOSVersions() {
        return agreeTOSVersions;
    }

    public void setAgreeTOSVersions(String[] agreeTOSVersions) {
        this.agreeTOSVersions = agreeTOSVersions;
    }

    public String[] getShowedTOSVersions() {
        return showedTOSVersions;
    }

    public void setShowedTOSVersions(String[] showedTOSVersions) {
        this.showedTOSVersions = showedTOSVersions;
    }


}
