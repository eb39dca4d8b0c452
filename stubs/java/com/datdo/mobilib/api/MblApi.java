// Stands in for com.datdo.mobilib.api.MblApi of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.api;

import android.os.Handler;

import com.datdo.mobilib.util.MblUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * HTTP client over HttpURLConnection. GET/DELETE params go in the query, POST/PUT params in a form body
 * (multipart when a value is a File or InputStream), or the raw data set with setData. Runs off the main
 * thread; the callback runs on the request's callback handler, else on the main thread.
 */
public final class MblApi {

    public enum Method { GET, POST, PUT, DELETE }

    public static abstract class MblApiCallback {
        public abstract void onSuccess(MblResponse response);
        public abstract void onFailure(MblResponse response);
    }

    private static final int MAX_REDIRECTS = 5;

    private MblApi() {}

    public static void run(final MblRequest request) {
        MblUtils.executeOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                deliver(request, execute(request));
            }
        });
    }

    /** Same as {@link #run(MblRequest)}; the request ends with the thread running it. */
    public static void run(MblRequest request, boolean abortEnabled) {
        run(request);
    }

    /** Path of the disk cache file of a GET of url with params (made with setCacheDuration). */
    public static String getCacheFilePath(String url, Map<String, Object> params) {
        MblRequest r = new MblRequest().setUrl(url).setParams(params);
        return getCacheFile(fullUrl(r)).getAbsolutePath();
    }

    private static File getCacheFile(String fullUrl) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(fullUrl.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder("mblapi_");
            for (byte b : md5) {
                sb.append(String.format("%02x", b));
            }
            return new File(MblUtils.getCurrentContext().getCacheDir(), sb.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String fullUrl(MblRequest r) {
        String query = encodeParams(r.getParams());
        if (query.isEmpty() || r.getMethod() == Method.POST || r.getMethod() == Method.PUT) {
            return r.getUrl();
        }
        return r.getUrl() + (r.getUrl().contains("?") ? "&" : "?") + query;
    }

    private static String encodeParams(List<Object[]> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Object[] p : params) {
                sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode((String) p[0], "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(p[1]), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static MblResponse execute(MblRequest r) {
        String url = fullUrl(r);
        File cacheFile = null;
        if (r.getMethod() == Method.GET && r.getCacheDuration() > 0) {
            cacheFile = getCacheFile(url);
            if (cacheFile.exists() && System.currentTimeMillis() - cacheFile.lastModified() < r.getCacheDuration()) {
                try {
                    return new MblResponse(r, 200, readAll(new FileInputStream(cacheFile)), null);
                } catch (IOException e) {
                    // fall through to the network
                }
            }
        }
        int status = 0;
        try {
            String method = r.getMethod().name();
            for (int redirects = 0; ; redirects++) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod(method);
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout((int) r.getTimeout());
                conn.setReadTimeout((int) r.getTimeout());
                for (String[] h : r.getHeaders()) {
                    conn.setRequestProperty(h[0], h[1]);
                }
                if (method.equals("POST") || method.equals("PUT")) {
                    writeBody(conn, r);
                }
                status = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                if (r.isRedirectEnabled() && status >= 300 && status < 400 && location != null && redirects < MAX_REDIRECTS) {
                    url = new URL(new URL(url), location).toString();
                    if (status != 307 && status != 308) {
                        method = "GET";
                    }
                    conn.disconnect();
                    continue;
                }
                InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                byte[] data = in != null ? readAll(in) : new byte[0];
                conn.disconnect();
                if (cacheFile != null && isSuccess(r, status)) {
                    FileOutputStream out = new FileOutputStream(cacheFile);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                }
                return new MblResponse(r, status, data, null);
            }
        } catch (Exception e) {
            return new MblResponse(r, status, null, e);
        }
    }

    private static void writeBody(HttpURLConnection conn, MblRequest r) throws IOException {
        conn.setDoOutput(true);
        byte[] body;
        if (r.getData() != null) {
            body = r.getData().getBytes("UTF-8");
        } else if (hasFiles(r.getParams())) {
            String boundary = "----mbl" + UUID.randomUUID();
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Object[] p : r.getParams()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"").getBytes("UTF-8"));
                if (p[1] instanceof File || p[1] instanceof InputStream) {
                    String name = p[1] instanceof File ? ((File) p[1]).getName() : String.valueOf(p[0]);
                    out.write(("; filename=\"" + name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    out.write(readAll(p[1] instanceof File ? new FileInputStream((File) p[1]) : (InputStream) p[1]));
                } else {
                    out.write(("\r\n\r\n" + p[1]).getBytes("UTF-8"));
                }
                out.write("\r\n".getBytes("UTF-8"));
            }
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            body = out.toByteArray();
        } else {
            if (conn.getRequestProperty("Content-Type") == null) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            }
            body = encodeParams(r.getParams()).getBytes("UTF-8");
        }
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream os = conn.getOutputStream();
        try {
            os.write(body);
        } finally {
            os.close();
        }
    }

    private static boolean hasFiles(List<Object[]> params) {
        for (Object[] p : params) {
            if (p[1] instanceof File || p[1] instanceof InputStream) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSuccess(MblRequest r, int status) {
        if (r.getSuccessStatusCodes() == null) {
            return status >= 200 && status < 300;
        }
        for (int code : r.getSuccessStatusCodes()) {
            if (code == status) {
                return true;
            }
        }
        return false;
    }

    private static void deliver(final MblRequest r, final MblResponse res) {
        final MblApiCallback cb = r.getCallback();
        if (cb == null) {
            return;
        }
        Runnable action = new Runnable() {
            @Override
            public void run() {
                if (res.getData() != null && isSuccess(r, res.getStatusCode())) {
                    cb.onSuccess(res);
                } else {
                    cb.onFailure(res);
                }
            }
        };
        Handler handler = r.getCallbackHandler();
        if (handler != null) {
            handler.post(action);
        } else {
            MblUtils.getMainThreadHandler().post(action);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
