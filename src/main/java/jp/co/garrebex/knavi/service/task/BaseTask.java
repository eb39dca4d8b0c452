/*
 * Base for timer-driven tasks: initialize stores the context, timer, callbacks and action and
 * gives the task a serial id, which the v/d/i/w/e helpers prefix to each log line. Subclasses
 * override initialize, calling this one, and run, and read mAction to choose their behaviour;
 * update changes it later. finalize cancels the task and its timer.
 */
package jp.co.garrebex.knavi.service.task;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.garrebex.knavi.service.log.Log;

/*
 * タイマー基底クラス
 */
public class BaseTask extends TimerTask {
    public static final String TAG = BaseTask.class.getSimpleName();

    public static final int TASK_ACTION_PACE_NORMAL = 0;
    public static final int TASK_ACTION_PACE_HIGH   = 1;
    public static final int TASK_ACTION_PACE_LOW    = 2;
    public static final int TASK_ACTION_FORCE_SWITCH = 3;

    /**
     * Shared counter bumped by each initialize call, so the first initialized task gets id 1.
     */
    private static int sTaskId = 0;	    // デバッグ用識別ID

    // コールバックインターフェース
    public interface Callbacks {};

    /**
     * Stays 0 until initialize runs, so log lines written before that show [0].
     */
    protected int mTaskId = 0;
    protected Context mContext;
    protected Timer mTimer;
    protected Callbacks mCallbacks = null;
    /**
     * Holds one of the TASK_ACTION_ constants; each subclass decides what it means.
     */
    protected int mAction = TASK_ACTION_PACE_NORMAL;


    /*
     * 初期化処理（内部実装用）
     * @param context アプリケーションコンテキスト
     * @param timer タイマータスク
     * @param callbacks コールバック
     * @param action アクション指定
     * @return 初期化結果
     */
    public boolean initialize(Context context, Timer timer, Callbacks callbacks, int action) {
        // デバッグ用識別IDの付与
        mTaskId = ++sTaskId;

        mContext = context;
        mTimer = timer;
        mCallbacks = callbacks;
        mAction = action;
        return true;
    }

    /*
     * ファイナライズ
     */
    @Override
    public void finalize() {
        Log.d(TAG, "finalize : ");
        // Timer.cancel stops every task scheduled on that Timer, not only this one; nulling mTimer
        // makes a second finalize only log.
        if( mTimer != null ) {
            this.cancel();
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Only stores the value; it takes effect when a subclass next reads mAction.
     */
    public void update( int action ) {
        Log.d(TAG, "update : " + action);
        mAction = action; 
    }
    @Override
    public void run() {
    }
    
    public int getAction() {
        return mAction;
    }
    protected void v( String tag, String message ) {
        Log.v(tag, "[" + mTaskId + "] " + message);
    }

    protected void d( String tag, String message ) {
        Log.d(tag, "[" + mTaskId + "] " + message);
    }

    protected void i( String tag, String message ) {
        Log.i(tag, "[" + mTaskId + "] " + message);
    }

    protected void w( String tag, String message ) {
        Log.w(tag, "[" + mTaskId + "] " + message);
    }

    protected void e( String tag, String message ) {
        Log.e(tag, "[" + mTaskId + "] " + message);
    }

    protected void e( String tag, String message, Exception e ) {
        Log.e(tag, "[" + mTaskId + "] " + message, e);
    }

}
