/*
 * AndroidAnnotations generates SharedPreferences_ from this interface, with a get and put accessor
 * for each method; each get returns the annotated default until a value is stored. UNIQUE scope
 * keeps a single preference file for the whole app.
 */
package jp.norvemex.scpf;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultInt;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface SharedPreferences {
    @DefaultString("")
    String appKey();
    @DefaultString("")
    String appId();
    @DefaultString("https://203.0.113.10")
    String baseUrl();
    @DefaultString("YOUR_GCM_SENDER_ID")
    String gcmSenderId();
    @DefaultString("")
    String defaultLaunchActivity();
    @DefaultBoolean(false)
    boolean checkSSLCert();
    /**
     * Integer.MIN_VALUE differs from every real version code, so getRegistrationId treats an
     * unsaved version as changed.
     */
    @DefaultInt(Integer.MIN_VALUE)
    int appVersion();
    @DefaultString("")
    String appVersionName();
    @DefaultString("")
    String registrationKey();

    /**
     * lastModifiedVersion and checkedCampaignId hold the ids of the last ONCE-mode version-up and
     * campaign shown, so repeats are skipped; the optin arrays below are ";"-joined id histories.
     */
    @DefaultString("")
    String lastModifiedVersion();
    @DefaultBoolean(false)
    boolean isAgreeTOS();
    @DefaultString("")
    String checkedMaintenanceId();
    @DefaultString("")
    String checkedVersionId();
    @DefaultString("")
    String checkedCampaignId();
    @DefaultString("")
    String agreedOptinId();
    @DefaultString("")
    String showedOptinId();
    @DefaultString("")
    String agreedOptinArray();
    @DefaultString("")
    String showedOptinArray();



}
