package jp.co.obbetec.konnect;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ファイルのアップロード・ダウンロード処理用のスレッドユーティリティ
 */
class FileLoadUtils {
	/**
	 * A cached pool starts a new thread when none is idle, so transfers never wait behind each
	 * other.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	private FileLoadUtils() {}

	/**
	 * バックグラウンドのスレッドで実行します
	 */
	static void executeOnAsyncThread(Runnable runnable) {
		executor.execute(runnable);
	}

	/**
	 * メインスレッドで実行します(メインスレッドから呼ばれた場合はすぐに実行)
	 */
	static void executeOnMainThread(Runnable runnable) {
		// On the main thread the runnable runs at once, synchronously, instead of on a later loop
		// pass.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}
}
