package jp.co.obbetec.konnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.entity.mime.content.InputStreamBody;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Multipart upload of a file to a loopback server; the reply body is the new file id. */
@RunWith(RobolectricTestRunner.class)
public class UploadEngineTest {
    private HttpServer server;
    /**
     * Volatile because it is written on the server's handler thread and read by the test thread.
     */
    private volatile String received;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free loopback port; the URL below reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            // Header and body are joined by a newline, so startsWith checks the Content-Type and
            // contains checks the parts.
            received = exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("UTF-8");
            byte[] out = "file-42".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(out); }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A zero delay frees the port at once for the next test.
        server.stop(0);
    }

    @Test
    public void uploadSendsMultipartAndReturnsTheReplyBody() throws Exception {
        final String[] result = new String[1];
        final long[] progress = {0};
        // The callback may come from another thread, so the test waits on the latch; the arrays
        // let the anonymous class write results.
        final CountDownLatch done = new CountDownLatch(1);
        Map<String, InputStreamBody> files = new LinkedHashMap<>();
        files.put("file", new InputStreamBody(new ByteArrayInputStream("JPEGDATA".getBytes("UTF-8")), "a.jpg"));
        Map<String, String> params = new LinkedHashMap<>();
        params.put("roomId", "");
        params.put("auth_userId", "u1");
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/userapi/upload";
        UploadEngine.upload(url, files, params, true, true, new KONNECT.UploadCallback() {
            @Override public void onSuccess(String id) { result[0] = "ok:" + id; done.countDown(); }
            @Override public void onProgress(long transferred) { progress[0] = transferred; }
            @Override public void onCancel() { result[0] = "cancel"; done.countDown(); }
            @Override public void onError() { result[0] = "error"; done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertEquals("ok:file-42", result[0]);
        // Progress counts the whole multipart body, boundaries and params included, so it ends
        // above the 8 file bytes.
        assertTrue(progress[0] > "JPEGDATA".length());
        assertTrue(received, received.startsWith("multipart/form-data; boundary="));
        assertTrue(received, received.contains("name=\"file\"; filename=\"a.jpg\""));
        assertTrue(received, received.contains("JPEGDATA"));
        assertTrue(received, received.contains("name=\"auth_userId\"") && received.contains("u1"));
    }
}
