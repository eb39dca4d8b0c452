/*
 * Watches an open WebSocket connection from its own handler thread, which onOpen starts and
 * onClose stops. Every ten seconds a check forces a disconnect if a write has gone over ten
 * seconds without a read, or if nothing has been read for nine minutes. When heartbeat is on, the
 * check also sends "h" after thirty seconds without a read or heartbeat. onWrite and onRead record
 * the timestamps the check compares, and this object's lock guards all of that state.
 */
package jp.co.obbetec.konnect;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * NetworkMonitorクラス
 * WebSocketの送信・受信とクライアントが送受信するtext frameを持ち、クライアントの送信の書き込み
 * とtext frameの受信のタイムアウトを検出する
 */
class NetworkMonitor {
    private static final int HEARTBEAT_TIMEOUT = 30000;

    /**
     * 30000 × 18 = 540000 ms, or nine minutes.
     */
    private static final int IDLE_TIMEOUT = HEARTBEAT_TIMEOUT * 18;

    // 送信してから受信があるまでのタイムアウト期間(チェック間隔も兼ねる)
    private static final int WRITE_TIMEOUT = 1000 * 10;
    private WebSocketClient wsClient;
    private Handler handler;

    private long lastWrite, lastRead;
    private long lastHeartbeat;

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            synchronized (NetworkMonitor.this) {
                long now = System.currentTimeMillis();

                // lastWrite is -1 while no write is waiting for a reply. Because checks run every
                // ten seconds, a write at time t is caught at the first check after t + 10 s,
                // which can be up to about 20 s later.
                if (lastWrite > 0 && (now - lastWrite) > WRITE_TIMEOUT) {
                    disconnectOnTimeout("Write timeout");
                    return;
                }

                if (heartBeat) {
                    // Either a recent read or a recent heartbeat postpones the next heartbeat.
                    long lastAlive = Math.max(lastRead, lastHeartbeat);
                    if (now - lastAlive > HEARTBEAT_TIMEOUT) {
                        Log.v("KONNECTClient", "h");
                        wsClient.send("h");
                        lastHeartbeat = System.currentTimeMillis();
                    }
                }
                if (now - lastRead > IDLE_TIMEOUT) {
                    disconnectOnTimeout("Idle timeout");
                    return;
                }

                // The check reschedules itself only when no timeout fired, so a forced disconnect
                // ends the checks.
                handler.postDelayed(this, WRITE_TIMEOUT);
            }
        }
    };

    private void disconnectOnTimeout(String s) {
        Log.i("KONNECTClient", "Force disconnection: " + s);
        thread.quit();
        wsClient.disconnect();
    }

    private boolean heartBeat;
    private HandlerThread thread;

    public NetworkMonitor(boolean heartBeat) {
        this.heartBeat = heartBeat;
    }

    public synchronized void onClose() {
        if (thread != null) {
            handler.removeCallbacks(runnable);
            thread.quit();
            thread = null;
        }
    }

    public synchronized void onOpen(WebSocketClient wsClient) {
        // A second onOpen before onClose is ignored and keeps the first client.
        if (wsClient != null && thread == null) {
            this.wsClient = wsClient;
            lastWrite = -1;
            lastRead = System.currentTimeMillis();
            thread = new HandlerThread("MobiChatClient - NetworkMonitor");
            thread.start();
            handler = new Handler(thread.getLooper());
            handler.postDelayed(runnable, WRITE_TIMEOUT);
        }
    }

    public synchronized void onWrite() {
        lastWrite = System.currentTimeMillis();
    }

    public synchronized void onRead() {
        lastRead = System.currentTimeMillis();
        // A read counts as the reply to any pending write and clears the write timer.
        lastWrite = -1;
    }
}
