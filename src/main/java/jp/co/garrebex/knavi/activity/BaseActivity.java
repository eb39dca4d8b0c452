/*
 * Base activity for the app's screens that handles runtime permissions, foreground location
 * logging and uploading stored app logs. onCreate prepares a dialog engine, requests any missing
 * default permissions (launcher and walkthrough screens skip this), and starts the location
 * engine. onResume detects a return from background by comparing static activity hashes, saves a
 * location log, and, if the user is logged in and online, queues one SendLogTask. That task sends
 * logs in batches of up to 100 and moves a timestamp/id cursor kept in preferences after each
 * success. Static sSendingLog, guarded by sSendLock, keeps to one upload loop across all
 * instances, while per-instance flags guarded by mLocalSendLock coordinate the loop with the
 * server callbacks; onPause cancels the loop.
 */
package jp.co.garrebex.knavi.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.datdo.mobilib.base.MblBaseFragmentActivity;
import com.datdo.mobilib.event.MblEventListener;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.co.garrebex.dialogs.DialogEngine;
import jp.co.garrebex.knavi.Application;
import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.connectivity.NetworkDetector;
import jp.co.garrebex.knavi.engine.LocationEngine;
import jp.co.garrebex.knavi.model.AppLog;
import jp.co.garrebex.knavi.permission.KnaviPermission;
import jp.co.garrebex.knavi.screen.PhotoSubmitScreen;
import jp.co.garrebex.knavi.screen.ProfileEditScreen;
import jp.co.garrebex.knavi.screen.RegistrationInputScreen;
import jp.co.garrebex.knavi.screen.SpotDetailScreen;
import jp.co.garrebex.knavi.server.Api;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.Util;

/**
 * Subclasses inherit permission-result routing, the log upload cycle and a startActivity that only
 * runs when this activity is on top.
 */
public class BaseActivity extends MblBaseFragmentActivity implements
                          MblEventListener, ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Written by onPause and compared in onResume; being static, it is shared by every activity in
     * the process.
     */
    protected static volatile int sLastActivityHash = 0;
    protected static volatile int sCurrentActivityHash = 0;
    /**
     * Process-wide guard against two upload loops; set under sSendLock in sendLogToServer and
     * cleared by the task when it stops, by onError, or when the task is cancelled.
     */
    protected static volatile boolean sSendingLog = false;

    private static final int NUMBER_OF_TRIES_SEND_LOG = 2;
    /**
     * Timeout for each wait on mLocalSendLock while a batch is in flight; the wait loop rechecks
     * mLocalSending after every timeout or notify.
     */
    private static final long WAIT_MILLISECONDS_SEND_LOG = 200;
    protected static final Object sSendLock = new Object();
    private DialogEngine mDialogEngine;

    /**
     * True from the moment a batch is handed to the server until its callback runs, so the loop
     * never has two batches in flight.
     */
    private volatile boolean mLocalSending = false;
    /**
     * Cleared by onError to end the loop after a failed request; reset to true when a task starts.
     */
    private volatile boolean mLooping = true;
    protected final Object mLocalSendLock = new Object();

    /**
     * Core and max size of 1 plus an unbounded queue means tasks run one at a time and extra ones
     * wait; allowCoreThreadTimeOut lets the idle thread end after KEEP_ALIVE_TIME (5 s).
     */
    private final ThreadPoolExecutor mSendLogThreadPool;
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAX_POOL_SIZE = 1;
    private static final long KEEP_ALIVE_TIME = 5000L;
    /**
     * Set by cancelSendingLogs and checked at several points in the loop and its catch block; each
     * task clears it when it starts running.
     */
    private boolean mQuitSending = false;
    /**
     * When true, onPause cancels any upload in progress.
     */
    private static boolean sCancelSendingWhenPaused = true;

    public BaseActivity() {
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
        mSendLogThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
                             TimeUnit.MILLISECONDS, workQueue);
        mSendLogThreadPool.allowCoreThreadTimeOut(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The runnable is posted, so it runs after this onCreate and any subclass code after
        // super.onCreate have finished; it assigns unconditionally, replacing an engine that
        // getDialogEngine may have created first.
        if (mDialogEngine == null) {
            MblUtils.getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    mDialogEngine = new DialogEngine(getDecorView());
                }
            });
        }

        // Launcher and walkthrough screens return here, so they neither request permissions nor
        // start the location engine.
        if ((this instanceof LauncherActivity)
                || (this instanceof WalkthroughActivity)) {
            return;
        }

        List notGrantedPerms = new ArrayList<String>();

        // Util.isPermissionGranted fills notGrantedPerms with the missing ones; request code 1
        // falls to the default case in startTakeImageActivityIfNeeded, so a full grant here only
        // triggers saveInitialLocation for location.
        if (!Util.isPermissionGranted(Application.DEFAULT_NECESSARY_PERMISSIONS,
                                      notGrantedPerms)) {
            String[] requestPerms = Util.toStringArray(notGrantedPerms);
            ActivityCompat.requestPermissions(this, requestPerms, 1);
        }

        // Called only so the singleton gets created.
        LocationEngine.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "BaseActivity onResume");

        Log.d(TAG, "onResume called, sLastActivityHash=" + sLastActivityHash);
        sCurrentActivityHash = hashCode();
        Log.d(TAG, "onResume called, sCurrentActivityHash=" + sCurrentActivityHash);

        // get location when reopen app from background
        if ((sCurrentActivityHash == sLastActivityHash) && Util.isLocationPermissionGranted()) {
            MblUtils.executeOnAsyncThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "saveLocationLog(enter_foreground_app) called");
                    AppLog.saveLocationLog(BaseActivity.this, "enter_foreground_app");
                    // Runs on the async thread after the log is saved.
                    sLastActivityHash = sCurrentActivityHash;
                }
            });
        }

        // send log via ums
        Util.initSendLogTime();
        SpotServerApi server = SpotServerApi.getInstance();

        if (server.isLoggedIn()
                && NetworkDetector.INSTANCE.isOnline(BaseActivity.this)) {
            Log.d(TAG, "send log: let's send logs");
            sendLogToServer();
        } else {
            Log.d(TAG, "send log: user is not logged in, or device is offline. doesn't send logs");
        }
    }

    /**
     * The check-and-set on sSendingLog happens under sSendLock, so a second call from any activity
     * returns while a loop is running.
     */
    private void sendLogToServer() {
        synchronized (sSendLock) {
            if (sSendingLog) {
                Log.d(TAG, "BaseActivity#sendLogToServer() " + "sSendingLog is true, just return");
                return;
            } else {
                sSendingLog = true;
            }

            long lastSentTimestamp = MblUtils.getPrefs().getLong("last_log_timestamp", -1);

            if (lastSentTimestamp == -1) {
                throw new AssertionError("lastSentTimestamp could not be -1");
            }

            mSendLogThreadPool.execute(new SendLogTask());
        }
    }

    /**
     * Setting mQuitSending makes the running task stop at its next check; tasks still queued are
     * snapshotted and their bound threads, if any, are interrupted.
     */
    private void cancelSendingLogs() {
        if (mSendLogThreadPool != null) {
            mQuitSending = true;
            BlockingQueue workQueue = mSendLogThreadPool.getQueue();
            SendLogTask[] waitingTasks = new SendLogTask[workQueue.size()];
            workQueue.toArray(waitingTasks);
            int len = waitingTasks.length;
            synchronized (mSendLogThreadPool) {
                for (int i = 0; i < len; i++) {
                    Thread t = waitingTasks[i].getBoundThread();

                    if (t != null) {
                        t.interrupt();
                    }
                }
            }
        }
    }

    /**
     * True only while logs remain after the saved (id, timestamp) cursor and the loop has neither
     * failed (mLooping) nor been cancelled (mQuitSending).
     */
    private boolean isSendingAvailable() {
        long lastSentTimestamp = MblUtils.getPrefs().getLong(
                                     "last_log_timestamp", -1);
        long lastSentLogId = MblUtils.getPrefs().getLong(
                                 "last_sent_log_id", -1);
        return AppLog.getCount(null, lastSentLogId, lastSentTimestamp) > 0 &&
               mLooping && !mQuitSending;
    }

    /**
     * Prunes logs older than the given timestamp and records the delete time in preferences.
     */
    private void deleteLogsByTimestamp(long timestamp) {
        long now = System.currentTimeMillis();

        // 2147482647 is 1000 below Integer.MAX_VALUE; past it the table is dropped and recreated,
        // and the sent-id cursor restarts at 0.
        if (AppLog.getCount() > 2147482647) {
            Log.d(TAG, "send log: app_log's record is too large. recreates table");
            AppLog.recreateTable();
            MblUtils.getPrefs().edit()
            .putLong("last_sent_log_id", 0)
            .putLong("last_log_delete_timestamp", now)
            .commit();
        } else {
            int deletedCount = AppLog.deleteByTimestamp(timestamp);
            Log.d(TAG, "send log: delete interval passed. deleted count="
                  + deletedCount);

            // last_log_delete_timestamp is updated only when rows were removed, so a run that
            // deletes nothing leaves the interval check unchanged.
            if (deletedCount > 0) {
                MblUtils.getPrefs().edit()
                .putLong("last_log_delete_timestamp", now)
                .commit();
                Log.d(TAG, "send log: last_log_delete_timestamp=" + now);
            } else {
                Log.d(TAG, "send log: deleted count is less than 0. does not update delete_timestamp");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "BaseActivity onPause");

        // logging pause
        sLastActivityHash = hashCode();
        Log.d(TAG, "onPause called, sLastActivityHash=" + sLastActivityHash);

        if (sCancelSendingWhenPaused) {
            Log.d(TAG, "send log: onPause send log to be cancelled");
            cancelSendingLogs();
        }

        // Blocks the calling thread for 250 ms after cancelling; an interrupt here only prints the
        // stack trace.
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEvent(Object sender, String name, Object... args) {
        // just for overriding
    }

    /**
     * Creates the engine on demand if the runnable posted from onCreate has not run yet.
     */
    public DialogEngine getDialogEngine() {
        if (mDialogEngine == null) {
            mDialogEngine = new DialogEngine(getDecorView());
        }

        return mDialogEngine;
    }

    @Override
    public void startActivity(Intent intent) {
        // When this activity is not on top, the intent is dropped without notice.
        if (isTopActivity()) {
            super.startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // If the request was interrupted and both arrays are empty, revokedPerms stays empty and
        // the request-code dispatch below still runs.
        int len = permissions.length;
        List<String> revokedPerms = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            String permissionName = KnaviPermission.getMatchedPermissionName(permissions[i]);

            // Each granted location permission triggers saveInitialLocation, so a result holding
            // several location entries calls it more than once.
            if (KnaviPermission.LOCATION.matches(permissionName)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    saveInitialLocation();
                }
            }

            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                revokedPerms.add(permissionName);
            }
        }

        // Only the first denied permission is named in the dialog, while the camera check covers
        // all denied entries.
        if (!revokedPerms.isEmpty()) {
            boolean isCameraRevoked = revokedPerms.contains(KnaviPermission.CAMERA.getPermissionName());

            showPermissionErrorDialog(revokedPerms.get(0), isCameraRevoked);
        } else {
            startTakeImageActivityIfNeeded(requestCode);
        }
    }

    private void saveInitialLocation() {
        LocationEngine.getInstance().saveInitialLocation();
    }

    /**
     * Codes 2 to 5 come from the image-taking screens; code 1 from onCreate and any other code do
     * nothing.
     */
    private void startTakeImageActivityIfNeeded(int requestCode) {
        switch (requestCode) {
        case 4:
            RegistrationInputScreen.getInstance().startTakeImageActivity();
            break;

        case 3:
            ProfileEditScreen.getInstance().startTakeImageActivity();
            break;

        case 2:
            PhotoSubmitScreen.getInstance().startTakeImageActivity();
            break;

        case 5:
            SpotDetailScreen.getInstance(this).startTakeImageActivity();
            break;

        default:
            break;
        }
    }

    /**
     * The dialog cannot be dismissed without tapping OK; unless camera is among the denied
     * permissions, OK closes the app back to LauncherActivity, so a camera denial only dismisses
     * it.
     */
    private void showPermissionErrorDialog(String permissionName, final boolean isCameraRevoked) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.app_needs_xxx_permission, permissionName))
        .setTitle(R.string.confirm)
        .setCancelable(false)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!isCameraRevoked) {
                    MblUtils.closeApp(LauncherActivity.class);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Records the thread that runs it so cancelSendingLogs can interrupt that thread.
     */
    private class SendLogTask implements Runnable {
        private Thread mBoundThread;

        public SendLogTask() {
            super();
        }

        public Thread getBoundThread() {
            return mBoundThread;
        }

        public void setBoundThread(Thread t) {
            mBoundThread = t;
        }

        @Override
        public void run() {
            // Resets the per-instance flags, since an earlier task may have left mLooping false or
            // mQuitSending true.
            mBoundThread = Thread.currentThread();
            mLocalSending = false;
            mLooping = true;
            mQuitSending = false;
            // while loop only check `mLocalSending` have set to false,
            // because when this is false it mean the sending request
            // have responsed or canceled and we must continue the loop
            // to check `mLooping`.
            // when `mLooping` is false mean sending request have failed
            // to make sure the interval of sending requests is over a
            // specified time by sleeping.
            // finally `mLooping` will be set to false to stop this sending
            // loop.
            try {
                // Each pass sends one batch: wait out any batch in flight, read up to 100 logs
                // after the cursor, then hand them to the server; the callback updates the cursor
                // that the next pass reads.
                while (isSendingAvailable()) {
                    Log.d(TAG, "sendingAvailable. log count is greater than 0");

                    if (mQuitSending) {
                        Log.d(TAG, "send log: mQuitSending is true, just returns");
                        sSendingLog = false;
                        return;
                    }

                    // if `mLocalSending` is true wait other sending requests (with same `SendLogTask` thread) to finish
                    if (mLocalSending) {
                        synchronized (mLocalSendLock) {
                            while (mLocalSending) {
                                try {
                                    // Woken by notifyAll in either callback, or after 200 ms; an
                                    // interrupt from cancelSendingLogs exits only if mQuitSending
                                    // is set.
                                    mLocalSendLock.wait(WAIT_MILLISECONDS_SEND_LOG);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();

                                    if (mQuitSending) {
                                        return;
                                    }
                                }
                            }
                        }
                    }

                    // Reached after an error callback (mLooping false) or a wait that ended with a
                    // request still in flight.
                    if (mLocalSending || !mLooping) {
                        Log.d(TAG, "escaped from wait(), but still localSending is true or mLooping is false, just returns");

                        sSendingLog = false;
                        return;
                    }

                    final List<AppLog> appLogs;

                    synchronized (mLocalSendLock) {
                        // Set before the request so the next pass waits for this batch's callback.
                        mLocalSending = true;
                        long lastSentTimestamp = MblUtils.getPrefs().getLong(
                                                     "last_log_timestamp", -1L);
                        long lastSentLogId = MblUtils.getPrefs().getLong(
                                                 "last_sent_log_id", -1L);
                        // The limit is passed as the string "100"; the cursor is the last sent id
                        // and timestamp, with -1 when the preference is missing.
                        appLogs = AppLog.get(String.valueOf(100),
                                             lastSentLogId, lastSentTimestamp);

                        if (appLogs.isEmpty()) {
                            Log.d(TAG, "send log: appLogs is empty, just returns");
                            sSendingLog = false;
                            return;
                        }

                        if (mQuitSending) {
                            Log.d(TAG, "send log: mQuitSending is true, just returns");
                            sSendingLog = false;
                            return;
                        }

                        Log.d(TAG, "send log to ums.");
                        SpotServerApi server = SpotServerApi.getInstance();
                        server.sendLog(appLogs, new Api.SimpleCallback() {
                            @Override
                            public void onSuccess() {
                                synchronized (mLocalSendLock) {
                                    Log.d(TAG, "sending log has succeeded.");
                                    // Example: a batch of 100 logs gives lastIndex 99, and the
                                    // cursor moves to element 99's timestamp and id.
                                    int lastIndex = appLogs.size() - 1;
                                    int logSendingCount = lastIndex + 1;
                                    Log.d(TAG, "send log: sent log size is="
                                          + logSendingCount);

                                    long lastTimestamp = appLogs.get(lastIndex).getTimeStamp();
                                    MblUtils.getPrefs().edit().putLong(
                                        "last_log_timestamp", lastTimestamp).commit();
                                    Log.d(TAG, "send log: last timestamp=" + lastTimestamp);

                                    long lastId = appLogs.get(lastIndex).getId();
                                    MblUtils.getPrefs().edit().putLong(
                                        "last_sent_log_id", lastId).commit();
                                    Log.d(TAG, "send log: last id=" + lastId);

                                    long now = System.currentTimeMillis();
                                    MblUtils.getPrefs().edit().putLong(
                                        "last_log_sent_time", System.currentTimeMillis()).commit();
                                    Log.d(TAG, "send log: last_log_sent_time=" + now);

                                    // 604800000 ms is 7 days, so logs more than a week older than
                                    // the last sent log are deleted.
                                    if (Util.hasDeleteLogIntervalPassed()) {
                                        // delete all logs until last week
                                        deleteLogsByTimestamp(lastTimestamp -
                                                604800000L);
                                    }

                                    // Clearing the flag and notifying wakes the loop waiting at
                                    // mLocalSendLock.wait so it can read the next batch.
                                    mLocalSending = false;
                                    mLocalSendLock.notifyAll();
                                    Log.d(TAG, "send log: mSendingLog to be false");
                                }
                            }

                            @Override
                            public void onError(String errorMessage) {
                                synchronized (mLocalSendLock) {
                                    Log.e(TAG, errorMessage);
                                    Log.d(TAG, "sending log has failed, mSendingLog is false, "
                                          + "quit send loop");
                                    // Stops the loop and clears sSendingLog so a later onResume
                                    // can start a fresh upload.
                                    mLooping = false;
                                    mLocalSending = false;
                                    sSendingLog = false;
                                    mLocalSendLock.notifyAll();
                                }
                            }
                        }, true);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "send log: sending is interrupted");

                if (mQuitSending) {
                    Log.d(TAG, "send log: sSendingLog to be false, just returns");
                    sSendingLog = false;
                    return;
                }

                Log.e(TAG, "send log: mQuitSending is false, unexpected interruption");
                e.printStackTrace();
            }

            // Normal exit once isSendingAvailable turns false because logs ran out, an error
            // stopped the loop, or sending was cancelled.
            sSendingLog = false;
            Log.d(TAG, "send log: sending loop exited");
        }
    }
}
