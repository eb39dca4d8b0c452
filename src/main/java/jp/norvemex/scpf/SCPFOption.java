/*
 * Carries the settings that initialize persists: base URL, SSL certificate check flag, app version
 * name and GCM sender id. The values are read only once, during initialize, so setters called
 * afterward do not reach the stored preferences.
 */
package jp.norvemex.scpf;

public class SCPFOption {
    private String baseUrl;
    /**
     * Saved under the checkSSLCert preference key.
     */
    private boolean validateSSLCert;
    private String appVersion;
    private String gcmSenderId;

    public SCPFOption(String baseUrl, boolean validateSSLCert, String appVersion, String gcmSenderId) {
        this.baseUrl = baseUrl;
        this.validateSSLCert = validateSSLCert;
        this.appVersion = appVersion;
        this.gcmSenderId = gcmSenderId;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public boolean isValidateSSLCert() {
        return validateSSLCert;
    }

    public void setValidateSSLCert(boolean checkSSlValidate) {
        this.validateSSLCert = checkSSlValidate;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public void setGcmSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }
}
