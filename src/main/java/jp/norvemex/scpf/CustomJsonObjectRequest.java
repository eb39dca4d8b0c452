/*
 * A Volley request returning a JSON object. The constructor used picks the body: a string map sent
 * form-encoded, a JSONObject sent as UTF-8 text, or no body. Caller headers, when given, replace
 * Volley's own. The response is decoded as UTF-8, parsed into a JSONObject and handed to the
 * listener, and a parse failure goes to the error listener.
 */
package jp.norvemex.scpf;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomJsonObjectRequest extends Request<JSONObject> {
    /** Charset for request. */
    protected static final String PROTOCOL_CHARSET = "utf-8";

    /**
     * Set only by the map constructor; a non-null value makes getBody use the form-encoded path.
     */
    private Map<String, String> params;

    private Map<String, String> headerContents;

    /**
     * Set only by the JSONObject constructor; null for the other two.
     */
    private String mRequestBody;

    private Response.Listener<JSONObject> listener;

    public CustomJsonObjectRequest(int method, String url, Map<String, String> headerContents, Map<String, String> params, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = responseListener;
        this.params = params;
        this.headerContents = headerContents;
    }

    public CustomJsonObjectRequest(int method, String url, Map<String, String> headerContents, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = responseListener;
        this.headerContents = headerContents;
    }


    public CustomJsonObjectRequest(int method, String url, Map<String, String> headerContents, JSONObject params, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.listener = responseListener;

        this.mRequestBody = (params == null) ? null : params.toString();
        this.headerContents = headerContents;
    }

    protected Map<String, String> getParams() throws AuthFailureError {
        // Falls back to Volley's default, which returns null, leaving no form body.
        return (params != null) ? params : super.getParams();
    }

    // 末尾に & が入るバグを回避
    @Override
    public byte[] getBody() throws AuthFailureError {
        // Volley's encoder writes each pair followed by '&', so {a=1, b=2} gives "a=1&b=2&";
        // dropping the last byte sends "a=1&b=2".
        if (params != null) {
            byte[] body = super.getBody();
            byte[] ret = null;

            // The length check keeps an empty body from being indexed at -1.
            if (body != null && body.length > 0 && body[body.length - 1] == '&') {
                ret = new byte[body.length -1];
                System.arraycopy(body, 0, ret, 0, ret.length);

                return ret;
            } else {
                return body;
            }
        } else
            try {
                // Without form params, the JSON text is sent as UTF-8, or no body when it is null.
                return mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
            } catch (UnsupportedEncodingException uee) {
                VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, PROTOCOL_CHARSET);
                return null;
            }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A supplied map is returned as-is in place of Volley's default headers, not merged with
        // them.
        return (headerContents != null) ? headerContents : super.getHeaders();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> ret = null;

        try {
            // Decodes as UTF-8 whatever charset the response declares; text that is not a JSON
            // object ends as a ParseError.
            String jsonString = new String(response.data,"UTF-8");
            ret =  Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            ret = Response.error(new ParseError(e));

        } catch (JSONException je) {
            ret = Response.error(new ParseError(je));
        }
        return ret;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        this.listener.onResponse(response);
    }
}
