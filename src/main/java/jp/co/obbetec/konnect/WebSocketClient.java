package jp.co.obbetec.konnect;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

/**
 * WebSocketClientクラス
 * WebSocket接続(nv-websocket-client)をラップし、接続・受信・切断をListenerに通知する
 * 接続に失敗した場合もonDisconnect()で通知する
 */
class WebSocketClient {
    private static final String TAG = "WebSocketClient";

    // nullでない場合、SSL接続にこのTrustManagerを使う(証明書を検証しない場合)
    private static TrustManager[] sTrustManagers;

    /**
     * WebSocketのイベントを受け取るリスナー
     */
    public interface Listener {
        void onConnect();
        void onMessage(String message);
        void onMessage(byte[] data);
        void onDisconnect(int code, String reason);
    }

    private final String mUri;
    private final Listener mListener;
    /**
     * Passed as is to WebSocketFactory, which takes milliseconds.
     */
    private final int mConnectTimeout;
    private volatile WebSocket mSocket;
    // 接続中にdisconnect()が呼ばれたかどうか
    private volatile boolean mDisconnectRequested;

    public WebSocketClient(String uri, Listener listener, int connectTimeout) {
        mUri = uri;
        mListener = listener;
        mConnectTimeout = connectTimeout;
    }

    /**
     * Static, so it applies to every connect() called afterwards, not to connections already being
     * opened.
     */
    public static void setTrustManagers(TrustManager[] tm) {
        sTrustManagers = tm;
    }

    public Listener getListener() {
        return mListener;
    }

    /**
     * 非同期で接続を開始します。結果はonConnect()かonDisconnect()で通知されます
     */
    public void connect() {
        try {
            WebSocketFactory factory = new WebSocketFactory().setConnectionTimeout(mConnectTimeout);
            if (sTrustManagers != null) {
                SSLContext context = SSLContext.getInstance("TLS");
                // A null SecureRandom lets the platform pick its default source.
                context.init(null, sTrustManagers, null);
                factory.setSSLContext(context);
                // Hostname checking is switched off together with the custom trust managers, and
                // only when they are set.
                factory.setVerifyHostname(false);
            }
            WebSocket socket = factory.createSocket(mUri);
            socket.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
                    // disconnect() may come while the handshake is still running; the socket is
                    // then closed here so the caller never sees onConnect() for a connection it
                    // gave up.
                    if (mDisconnectRequested) {
                        websocket.disconnect();
                        return;
                    }
                    mListener.onConnect();
                }

                @Override
                public void onConnectError(WebSocket websocket, WebSocketException e) {
                    Log.w(TAG, "connect error: " + e.getMessage());
                    // A failed connect is reported as onDisconnect() with code 0, so callers
                    // handle both through one path.
                    mListener.onDisconnect(0, e.getMessage());
                }

                @Override
                public void onTextMessage(WebSocket websocket, String text) {
                    mListener.onMessage(text);
                }

                @Override
                public void onBinaryMessage(WebSocket websocket, byte[] binary) {
                    mListener.onMessage(binary);
                }

                @Override
                public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                           WebSocketFrame clientCloseFrame, boolean closedByServer) {
                    // The frame comes from whichever side closed; with no frame, as on a dropped
                    // link, code 0 and a null reason are reported.
                    WebSocketFrame frame = closedByServer ? serverCloseFrame : clientCloseFrame;
                    mListener.onDisconnect(frame != null ? frame.getCloseCode() : 0, frame != null ? frame.getCloseReason() : null);
                }
            });
            // Stored before connecting so disconnect() from another thread can reach a connection
            // still being opened.
            mSocket = socket;
            socket.connectAsynchronously();
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "connect: " + mUri, e);
            mListener.onDisconnect(0, e.getMessage());
        }
    }

    public void disconnect() {
        // The flag is set before mSocket is read, so a connect finishing in between sees it in
        // onConnected().
        mDisconnectRequested = true;
        WebSocket socket = mSocket;
        if (socket != null) {
            socket.disconnect();
        }
    }

    public boolean isConnected() {
        WebSocket socket = mSocket;
        // isOpen() is false while connecting, so this is true only after the handshake.
        return socket != null && socket.isOpen();
    }

    public void send(String data) {
        WebSocket socket = mSocket;
        if (socket != null) {
            // Text is silently dropped if connect() has not created a socket yet.
            socket.sendText(data);
        }
    }
}
