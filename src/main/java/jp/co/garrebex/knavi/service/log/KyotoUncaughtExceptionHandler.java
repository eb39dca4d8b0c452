/*
 * Logs any exception left uncaught on a thread, along with that thread's id and liveness, then
 * ends the whole process with exit status 0.
 */
package jp.co.garrebex.knavi.service.log;

import android.content.Context;

public class KyotoUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static String TAG = KyotoUncaughtExceptionHandler.class.getSimpleName();
    private Context context = null;

    public KyotoUncaughtExceptionHandler(Context context){
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception){
        // Goes through the app's Log class, so the stack trace lands in the log file once
        // Log.initialize has run, and in logcat before that.
        Log.e(TAG, "uncaughtException", exception);
        Log.i(TAG, thread.getId() + " : " + thread.isAlive());

        System.exit(0);
    }
}
