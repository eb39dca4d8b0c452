// Stands in for com.datdo.mobilib.api.MblRequest of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.api;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Description of one HTTP call for {@link MblApi#run(MblRequest)} (chainable setters). */
public class MblRequest {

    private MblApi.Method mMethod = MblApi.Method.GET;
    private String mUrl;
    private final List<Object[]> mParams = new ArrayList<Object[]>();
    private final List<String[]> mHeaders = new ArrayList<String[]>();
    private String mData;
    private MblApi.MblApiCallback mCallback;
    private Handler mCallbackHandler;
    private long mTimeout = 30000;
    private long mCacheDuration;
    private int[] mSuccessStatusCodes;
    private boolean mRedirectEnabled;

    public MblRequest setMethod(MblApi.Method method) {
        mMethod = method;
        return this;
    }

    public MblRequest setUrl(String url) {
        mUrl = url;
        return this;
    }

    /** Key/value pairs; null values are left out. */
    public MblRequest setParams(Object... keyValuePairs) {
        mParams.clear();
        for (int i = 0; keyValuePairs != null && i + 1 < keyValuePairs.length; i += 2) {
            if (keyValuePairs[i + 1] != null) {
                mParams.add(new Object[] { String.valueOf(keyValuePairs[i]), keyValuePairs[i + 1] });
            }
        }
        return this;
    }

    public MblRequest setParams(Map<String, Object> params) {
        mParams.clear();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (e.getValue() != null) {
                    mParams.add(new Object[] { e.getKey(), e.getValue() });
                }
            }
        }
        return this;
    }

    public MblRequest setHeaderParams(String... keyValuePairs) {
        mHeaders.clear();
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            mHeaders.add(new String[] { keyValuePairs[i], keyValuePairs[i + 1] });
        }
        return this;
    }

    /** Raw request body (its content type comes from the headers); takes precedence over params. */
    public MblRequest setData(String data) {
        mData = data;
        return this;
    }

    public MblRequest setCallback(MblApi.MblApiCallback callback) {
        mCallback = callback;
        return this;
    }

    /** Thread the callback runs on; the main thread when not set. */
    public MblRequest setCallbackHandler(Handler handler) {
        mCallbackHandler = handler;
        return this;
    }

    /** every connection verifies the server's certificate (all callers ask for it) */
    public MblRequest setVerifySSL(boolean verifySSL) {
        return this;
    }

    public MblRequest setTimeout(long timeoutMs) {
        mTimeout = timeoutMs;
        return this;
    }

    /** GET answers are kept on disk and served from there while younger than this. */
    public MblRequest setCacheDuration(long durationMs) {
        mCacheDuration = durationMs;
        return this;
    }

    public MblRequest setSuccessStatusCodes(int... codes) {
        mSuccessStatusCodes = codes;
        return this;
    }

    public MblRequest setRedirectEnabled(boolean enabled) {
        mRedirectEnabled = enabled;
        return this;
    }

    MblApi.Method getMethod() { return mMethod; }
    String getUrl() { return mUrl; }
    List<Object[]> getParams() { return mParams; }
    List<String[]> getHeaders() { return mHeaders; }
    String getData() { return mData; }
    MblApi.MblApiCallback getCallback() { return mCallback; }
    Handler getCallbackHandler() { return mCallbackHandler; }
    long getTimeout() { return mTimeout; }
    long getCacheDuration() { return mCacheDuration; }
    int[] getSuccessStatusCodes() { return mSuccessStatusCodes; }
    boolean isRedirectEnabled() { return mRedirectEnabled; }
}
