// Stands in for com.datdo.mobilib.api.MblResponse of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.api;

import java.nio.charset.Charset;

/** Result of an {@link MblApi} call: status code (0 when no answer came) and body. */
public class MblResponse {

    private final MblRequest mRequest;
    private final int mStatusCode;
    private final byte[] mData;
    private final Throwable mError;

    MblResponse(MblRequest request, int statusCode, byte[] data, Throwable error) {
        mRequest = request;
        mStatusCode = statusCode;
        mData = data;
        mError = error;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public byte[] getData() {
        return mData;
    }

    @Override
    public String toString() {
        String body = mData != null ? new String(mData, Charset.forName("UTF-8")) : null;
        if (body != null && body.length() > 1000) {
            body = body.substring(0, 1000) + "...";
        }
        return "MblResponse{" + mRequest.getMethod() + " " + mRequest.getUrl() + " -> status=" + mStatusCode
                + (mError != null ? ", error=" + mError : "") + ", body=" + body + "}";
    }
}
