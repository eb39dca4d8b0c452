/*
 * Stand-in servers (see StandIn): one HTTP exchange as the sites see it: method, host, path, query,
 * form or multipart parameters, headers, body; and the reply.
 */
package knavi.standin;

import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MultiPart;
import org.eclipse.jetty.http.MultiPartFormData;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.json.JSONObject;

final class Http {

    final String method;
    final String host;
    final String path;
    final Map<String, String> params = new HashMap<>();
    /** multipart file parts: name -> bytes (and their file names) */
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> fileNames = new HashMap<>();
    byte[] body = new byte[0];

    private final Request mRequest;
    private final Response mResponse;
    private final Callback mCallback;
    private boolean mSent;

    Http(Request request, Response response, Callback callback) throws Exception {
        mRequest = request;
        mResponse = response;
        mCallback = callback;
        method = request.getMethod();
        host = Request.getServerName(request);
        path = request.getHttpURI().getPath();
        parse(request.getHttpURI().getQuery(), params);
        String type = request.getHeaders().get(HttpHeader.CONTENT_TYPE);
        if (type != null && type.startsWith("multipart/form-data")) {
            MultiPartFormData.Parser parser = new MultiPartFormData.Parser(
                    MultiPart.extractBoundary(type));
            parser.setMaxMemoryFileSize(Long.MAX_VALUE);
            for (MultiPart.Part part : parser.parse(request).get()) {
                ByteBuffer bb = Content.Source.asByteBuffer(part.getContentSource());
                byte[] data = new byte[bb.remaining()];
                bb.get(data);
                if (part.getFileName() != null) {
                    files.put(part.getName(), data);
                    fileNames.put(part.getName(), part.getFileName());
                } else {
                    params.put(part.getName(), new String(data, StandardCharsets.UTF_8));
                }
            }
        } else {
            ByteBuffer bb = Content.Source.asByteBuffer(request);
            body = new byte[bb.remaining()];
            bb.get(body);
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(bodyText(), params);
            }
        }
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                into.put(k, v); // not encoded (HttpClientExt concatenates raw values)
            }
        }
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    String param(String name) {
        return params.get(name);
    }

    String param(String name, String def) {
        String v = params.get(name);
        return v != null ? v : def;
    }

    int intParam(String name, int def) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (Exception e) {
            return def;
        }
    }

    double doubleParam(String name) {
        try {
            return Double.parseDouble(params.get(name).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    String header(String name) {
        return mRequest.getHeaders().get(name);
    }

    boolean is(String m) {
        return method.equals(m);
    }

    /** path below the prefix split on '/', or null when the path is not under it */
    String[] under(String prefix) {
        if (!path.startsWith(prefix)) {
            return null;
        }
        String rest = path.substring(prefix.length());
        while (rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        return rest.isEmpty() ? new String[0] : rest.split("/");
    }

    void json(JSONObject jo) {
        json(200, jo);
    }

    void json(int status, JSONObject jo) {
        send(status, "application/json; charset=UTF-8", jo.toString().getBytes(StandardCharsets.UTF_8));
    }

    void text(int status, String contentType, String text) {
        send(status, contentType + "; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    void redirect(int status, String location) {
        mResponse.getHeaders().put(HttpHeader.LOCATION, location);
        send(status, "text/plain", new byte[0]);
    }

    void header(String name, String value) {
        mResponse.getHeaders().put(name, value);
    }

    void send(int status, String contentType, byte[] data) {
        if (mSent) {
            return;
        }
        mSent = true;
        mResponse.setStatus(status);
        if (contentType != null) {
            mResponse.getHeaders().put(HttpHeader.CONTENT_TYPE, contentType);
        }
        mResponse.getHeaders().put(HttpHeader.CONTENT_LENGTH, data.length);
        mResponse.write(true, ByteBuffer.wrap(data), mCallback);
    }
}
