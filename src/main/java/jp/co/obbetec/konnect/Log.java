/*
 * Routes the package's logging through one replaceable sink. The static methods d, e, i, v and w
 * each forward to the matching instance method of the object held in log. By default that object
 * writes to android.util.Log. setLog swaps in a subclass that overrides those instance methods to
 * send output elsewhere.
 */
package jp.co.obbetec.konnect;

/**
 * 独自ログ出力クラスです。
 * setLogで出力先を差し替えられます。
 * デフォルトはandroid.util.Logへ出力します。
 */
class Log {
	public void debug(final String tag, final String msg) {
		android.util.Log.d(tag, msg);
	}

	public void debug(final String tag, final String msg, final Throwable t) {
		android.util.Log.d(tag, msg, t);
	}

	public void error(final String tag, final String msg) {
		android.util.Log.e(tag, msg);
	}

	public void error(final String tag, final String msg, final Throwable t) {
		android.util.Log.e(tag, msg, t);
	}

	public void info(final String tag, final String msg) {
		android.util.Log.i(tag, msg);
	}

	public void info(final String tag, final String msg, final Throwable t) {
		android.util.Log.i(tag, msg, t);
	}

	public void verbose(final String tag, final String msg) {
		android.util.Log.v(tag, msg);
	}

	public void verbose(final String tag, final String msg, final Throwable t) {
		android.util.Log.v(tag, msg, t);
	}

	public void warn(final String tag, final String msg) {
		android.util.Log.w(tag, msg);
	}

	public void warn(final String tag, final String msg, final Throwable t) {
		android.util.Log.w(tag, msg, t);
	}

	/**
	 * Set in the static initializer, so the static methods work before any setLog call.
	 */
	private static Log log;
	
	static {
		log = new Log();
	}
	
	/**
	 * Passing null leaves no sink, and the next static call throws NullPointerException.
	 */
	public static void setLog(final Log log) {
		Log.log = log;
	}

	public static void d(final String tag, final String msg) {
		log.debug(tag, msg);
	}

	public static void d(final String tag, final String msg, final Throwable t) {
		log.debug(tag, msg, t);
	}

	public static void e(final String tag, final String msg) {
		log.error(tag, msg);
	}

	public static void e(final String tag, final String msg, final Throwable t) {
		log.error(tag, msg, t);
	}

	public static void i(final String tag, final String msg) {
		log.info(tag, msg);
	}

	public static void i(final String tag, final String msg, final Throwable t) {
		log.info(tag, msg, t);
	}

	public static void v(final String tag, final String msg) {
		log.verbose(tag, msg);
	}

	public static void v(final String tag, final String msg, final Throwable t) {
		log.verbose(tag, msg, t);
	}

	public static void w(final String tag, final String msg) {
		log.warn(tag, msg);
	}

	public static void w(final String tag, final String msg, final Throwable t) {
		log.warn(tag, msg, t);
	}
}
