/*
 * Static wrappers around android.util.Log that write only when mDebug is true; this class has no
 * way to change it from false. Null messages or exceptions are skipped.
 */
package jp.norvemex.scpf;

import android.util.Log;

/**
 * Log utility class 
 * 
 */
public class LogUtils {
	/** Log tag 
	 */
	final public static String TAG="SCPFPushSDK";
	
	/** Debug information ON/OFF
	 * 
	 * ONにすると詳細なログが出力される
	 */
	private static boolean mDebug=false;

	/**
	 * Writes at warning level, not through Log.wtf.
	 */
	public static void wtf(String tag,String msg){
		if(mDebug){
			if(msg!=null)
				Log.w(tag, msg);
		}
	}
	
	public static void e(String msg){
		if(mDebug){
			if(msg!=null)
				Log.e(TAG, msg);
		}
	}

	public static void e(String tag,String msg){
		if(mDebug){
			if(msg!=null)
				Log.e(tag, msg);
		}
	}

	/**
	 * The stack trace goes to standard error, not to Log.
	 */
	public static void e(Exception e){
		if(mDebug){
			if(e!=null)
				e.printStackTrace();
		}
	}

	public static void i(String msg){
		if(mDebug){
			if(msg!=null)
				Log.i(TAG, msg);
		}	}

	public static void i(String tag,String msg){
		if(mDebug){
			if(msg!=null)
				Log.i(tag, msg);
		}
	}
	
	/**
	 * Both v methods write at info level, not verbose.
	 */
	public static void v(String msg){
		if(mDebug){
			if(msg!=null)
				Log.i(TAG, msg);
		}
	}
	
	public static void v(String tag,String msg){
		if(mDebug){
			if(msg!=null)
				Log.i(tag, msg);
		}
	}

	public static void d(String msg) {
		if (mDebug) {
			if (msg != null)
				Log.d(LogUtils.TAG, msg);
		}
	}

	public static void d(String tag, String msg) {
		// The non-short-circuit & evaluates both sides, giving the same result as the other
		// methods.
		if (msg != null & mDebug) {
			Log.d(tag, msg);
		}
	}

}
