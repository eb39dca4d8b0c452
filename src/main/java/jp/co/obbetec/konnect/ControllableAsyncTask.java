package jp.co.obbetec.konnect;

/**
 * キャンセルできる非同期処理 (KONNECT.Controllerから操作される)
 */
public abstract class ControllableAsyncTask {
	/**
	 * volatile so a cancel() from one thread is seen by doInBackground() polling on another.
	 */
	private volatile boolean cancelled = false;

	/**
	 * バックグラウンドのスレッドで処理を開始します
	 */
	public void execute() {
		FileLoadUtils.executeOnAsyncThread(new Runnable() {
			@Override
			public void run() {
				doInBackground();
			}
		});
	}

	/**
	 * 処理をキャンセルします。処理側はisCancelled()を見て中断します
	 */
	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** バックグラウンドで実行される処理 */
	protected abstract void doInBackground();
}
