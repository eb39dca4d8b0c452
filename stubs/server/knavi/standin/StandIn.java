/*
 * Stand-in for every server the knavi app and its SDKs call (PDS, spot/UMS, photo, route, KONNECT chat,
 * SCPF push, service.example, calendar, spot-service, NTP). None of them can be reached here, so this
 * one program answers them all on loopback with real in-memory state (see World).
 *
 * The app's host names reach it through the hosts file stubs/server/hosts, given to the JVM with
 * -Djdk.net.hosts.file=stubs/server/hosts (tests: surefire's argLine; start command: the java line).
 * TLS: a certificate for all those names is made at start and trusted by this JVM.
 * Ports: 443 (https/wss), 80 (http), UDP 123 (NTP), on the loopback address the hosts file gives the names
 * (127.0.0.1 in stubs/server/hosts; another hosts file with another 127.x address lets JVMs run side by side).
 */
package knavi.standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

public final class StandIn {

    /** every host name the app and the SDKs use; stubs/server/hosts maps each to 127.0.0.1 */
    static final String[] HOSTS = { "pds-server.example", "photo-server.example", "routes.example",
            "chat-host.example", "www2.xfarm.jp", "service.example", "www2.calendar.example",
            "spot-service.example", "ntp.example", "www.contact-site.example", "walkapp.example", "localhost" };

    /** one site per host name */
    interface Site {
        /** @return false when nothing answers this method and path (404) */
        boolean handle(Http h) throws Exception;
    }

    /** system property holding the stop action of the running servers, whichever class loader started them */
    private static final String RUNNING = "knavi.standin.running";
    private static final Runnable STOPPER = StandIn::stop;

    private static Server sServer;
    private static DatagramSocket sNtp;
    private static World sWorld;

    private StandIn() {
    }

    /** Starts all servers (does nothing when they already run). */
    public static synchronized World start() {
        if (sServer != null) {
            return sWorld;
        }
        Object other = System.getProperties().get(RUNNING);
        if (other instanceof Runnable) {
            ((Runnable) other).run(); // a copy of this class in another class loader (Robolectric sandbox) runs
        }
        try {
            World world = new World();
            Tls.initJdkTls();
            Tls tls = Tls.create(HOSTS);
            tls.trustInThisJvm();

            Map<String, Site> sites = new LinkedHashMap<>();
            SpotServer spot = new SpotServer(world);
            PdsServer pds = new PdsServer(world);
            sites.put("pds-server.example", h -> h.path.startsWith(SpotServer.PATH) ? spot.handle(h) : pds.handle(h));
            sites.put("photo-server.example", new PhotoServer(world));
            sites.put("routes.example", new RouteServer(world));
            ChatServer chat = new ChatServer(world);
            sites.put("chat-host.example", chat);
            sites.put("www2.xfarm.jp", new ScpfServer(world));
            ServiceServer service = new ServiceServer(world);
            sites.put("service.example", service);
            sites.put("www2.calendar.example", service);
            sites.put("spot-service.example", service);
            sites.put("www.contact-site.example", service);
            sites.put("walkapp.example", service);

            String address = java.net.InetAddress.getByName(HOSTS[0]).getHostAddress();
            Server server = new Server();
            HttpConfiguration https = new HttpConfiguration();
            SecureRequestCustomizer src = new SecureRequestCustomizer();
            src.setSniHostCheck(false);
            https.addCustomizer(src);
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStore(tls.keyStore);
            ssl.setKeyStorePassword(Tls.PASSWORD);
            ssl.setProvider("SunJSSE");
            ServerConnector tlsConnector = new ServerConnector(server,
                    new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(https));
            tlsConnector.setHost(address);
            tlsConnector.setPort(443);
            ServerConnector plain = new ServerConnector(server, new HttpConnectionFactory(new HttpConfiguration()));
            plain.setHost(address);
            plain.setPort(80);
            server.addConnector(tlsConnector);
            server.addConnector(plain);

            WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(server, container -> {
                container.setMaxBinaryMessageSize(64L << 20);
                container.setMaxTextMessageSize(16L << 20);
                container.setIdleTimeout(java.time.Duration.ofMinutes(30));
                container.addMapping(ChatServer.WS_PATH, (rq, rs, cb) -> chat.newSocket());
                container.addMapping(ServiceServer.WS_PATH, (rq, rs, cb) -> service.newSocket());
                container.addMapping(ServiceServer.SPOT_WS_PATH, (rq, rs, cb) -> service.newSocket());
            });
            ws.setHandler(new Handler.Abstract() {
                @Override
                public boolean handle(Request request, Response response, Callback callback) throws Exception {
                    Http h = new Http(request, response, callback);
                    Site site = sites.get(h.host);
                    try {
                        if (site == null || !site.handle(h)) {
                            h.send(404, "text/plain", ("no such page: " + h.path).getBytes());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        h.send(500, "text/plain", String.valueOf(e).getBytes());
                    }
                    return true;
                }
            });
            server.setHandler(ws);
            server.start();

            DatagramSocket ntp = new DatagramSocket(new InetSocketAddress(address,
                    123));
            Thread t = new Thread(() -> answerNtp(ntp), "standin-ntp");
            t.setDaemon(true);
            t.start();

            sServer = server;
            sNtp = ntp;
            sWorld = world;
            System.getProperties().put(RUNNING, STOPPER);
            return world;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers failed to start", e);
        }
    }

    /** Stops all servers; their state is dropped. */
    public static synchronized void stop() {
        if (sServer == null) {
            return;
        }
        try {
            sServer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        sNtp.close();
        System.getProperties().remove(RUNNING, STOPPER);
        sServer = null;
        sNtp = null;
        sWorld = null;
    }

    /** The state of the running servers (null when stopped). */
    public static synchronized World world() {
        return sWorld;
    }

    /** SNTP (RFC 4330) server answer: mode 4, stratum 1, our clock. */
    private static void answerNtp(DatagramSocket socket) {
        byte[] buf = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                if (p.getLength() < 48) {
                    continue;
                }
                long received = System.currentTimeMillis();
                ByteBuffer out = ByteBuffer.allocate(48);
                // The version is always 4 and the mode always 4, whatever the request held; an
                // SNTP server copies the request's version into its reply, and answers a mode 1
                // (symmetric active) request with mode 2 rather than 4.
                out.put((byte) ((4 << 3) | 4)); // LI 0, version 4, mode 4 (server)
                out.put((byte) 1);              // stratum 1
                out.put(buf[2]);                // poll, as asked
                out.put((byte) -20);            // precision ~1 µs
                out.putInt(0).putInt(0);        // root delay, root dispersion
                out.put("LOCL".getBytes());     // reference id
                putNtpTime(out, received);      // reference time
                out.put(buf, 40, 8);            // originate = the client's transmit time
                putNtpTime(out, received);      // receive time
                putNtpTime(out, System.currentTimeMillis()); // transmit time
                socket.send(new DatagramPacket(out.array(), 48, p.getSocketAddress()));
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void putNtpTime(ByteBuffer out, long millis) {
        long seconds = millis / 1000 + 2208988800L; // NTP era starts 1900
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        out.putInt((int) seconds).putInt((int) fraction);
    }

    /** Start command: runs the servers until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in servers running on " + java.net.InetAddress.getByName(HOSTS[0]).getHostAddress()
                + " (443, 80, udp 123) for:");
        for (String host : HOSTS) {
            System.out.println("  " + host);
        }
        System.out.println("clients: -Djdk.net.hosts.file=stubs/server/hosts -Djavax.net.ssl.trustStore="
                + System.getProperty("javax.net.ssl.trustStore") + " -Djavax.net.ssl.trustStorePassword=" + Tls.PASSWORD);
        Thread.currentThread().join();
    }
}
