/*
 * Constants for the push client: a GCM sender id, a default HTTPS base URL, custom header names,
 * endpoint paths and request parameter keys.
 */
package jp.norvemex.scpf;

/**
 * The class that contains configurations of the system.
 *
 */
public class Config {
    // Const
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    // Default base url
    public static final String DEFAULT_BASE_URL = "https://203.0.113.10";

    // Headers
    public static final String HEADER_APP_ID = "X-SCPF-APP-ID";
    /**
     * Custom headers carry the app id, app key, server mode and device token.
     */
    public static final String HEADER_APP_KEY = "X-SCPF-APP-KEY";
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_SERVER_MODE = "X-SCPF-MODE";
    public static final String HEADER_DEVICE_TOKEN = "X-SCPF-TOKEN";

    /**
     * Two Content-Type values: form encoding, and JSON for the log uploads named below.
     */
    public static final String HEADER_CONTENT_TYPE_VALUE = "application/x-www-form-urlencoded";
    public static final String HEADER_CONTENT_TYPE_VALUE_FOR_LOGS = "application/json";

    // URL endpoints
    public static final String REGISTER_URL_ENDPOINT = "/v1/device/push";
    /**
     * Endpoint paths begin with "/", so they are relative to a base URL rather than full
     * addresses.
     */
    public static final String OFFLIST_URL_ENDPOINT = "/v1/device/offlist";
    public static final String SENDLOG_URL_ENDPOINT = "/v1/device/log";
    public static final String SENDLOGS_URL_ENDPOINT = "/v1/device/logs";

    // REQUEST PARAMETER NAMES
    public static final String REQUEST_CUID_KEY = "cuid";
    public static final String REQUEST_MODEL_KEY = "model";
    public static final String REQUEST_OS_KEY = "os";
    public static final String REQUEST_OS_VERSION_KEY = "os_version";
    public static final String REQUEST_TAG_KEY = "tag";
    public static final String REQUEST_APP_VERSION_KEY = "app_version";
    /**
     * Unlike its neighbours this is a value, not a key: the OS name sent under REQUEST_OS_KEY.
     */
    public static final String REQUEST_OS_VALUE = "Android";
    /**
     * Key under which a job id is sent.
     */
    public static final String JOB_ID_KEY = "job_id";
}
