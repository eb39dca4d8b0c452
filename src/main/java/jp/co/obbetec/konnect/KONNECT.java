/*
 * Provides the app-facing chat SDK object. It is a process-wide singleton that wraps a
 * KONNECTClient socket connection, mirrors server state into one SQLite database and reports
 * server events to a Listener. Most public calls forward to the client with a hook callback; on
 * success the hook updates local tables and then notifies the caller's callback. Connection state
 * lives in the online, connecting and forcedOffline flags. connect() clears forcedOffline, onOpen
 * logs in with the stored credentials, a successful login rebuilds the local tables and sets
 * online, and onClose schedules reconnects with exponential backoff. setAccount must store a user
 * before connecting, or login fails with reason 101 and the SDK goes forced offline.
 */
package jp.co.obbetec.konnect;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

import org.apache.http.entity.mime.content.InputStreamBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from initialize(), because the constructor is private; the created object is
 * kept in the static volatile instance field and returned by getInstance().
 */
public class KONNECT {
	/**
	 * KONNECT.initialize()の拡張オプションの構造体
	 */
	public static class AdvancedOptions {
		/** (省略可能) アプリのバージョン等のアプリに関する情報 */
		public String appInfo = null;
		/** (省略可能) ハートビートを利用するならtrueを指定 (デフォルトはtrue) */
		public boolean heartBeat = true;
		/** (省略可能) サーバ証明書を検証するならtrueを指定 (デフォルトはtrue) */
		public boolean verifyCert = true;
		/** (省略可能) パスワードの暗号化キー */
		public String secretKey = null;
		/** (省略可能) システムメッセージ(既読等)のユーザ既読を無視するならtrueを指定 (デフォルトはtrue) */
		public boolean ignoreSystemMsgUserRead = true;
		/** (省略可能) ログイン後にルーム内のメッセージの隙間を埋めないならtrueを指定 (デフォルトはtrue) */
		public boolean disableFillingAllMsgGapsInRoom = true;
		/** (省略可能) WSのURL (例: ws://test.example.com/chat)。超特殊なとき以外指定不要 */
		public String wsURL = null;
		/** (省略可能) アップロードURL (例: http://test.example.com/userapi/upload)。超特殊なとき以外指定不要 */
		public String uploadDataURL = null;
		/** (省略可能) ダウンロードURL (例: http://test.example.com/userapi/download)。超特殊なとき以外指定不要 */
		public String downloadDataURL = null;
		/** (省略可能) 常にKONNECTの新規インスタンスを生成するならtrueを指定 (デフォルトはfalse) */
		public boolean forceCreateNewInstance = false;

		/**
		 * secretKey is printed as *** when set, so the constructor's log line never shows the key.
		 * Every other option is printed as it is.
		 */
		@Override
		public String toString() {
			return "{" +
					"appInfo: '" + appInfo + '\'' +
					",heartBeat: " + heartBeat +
					",verifyCert: " + verifyCert +
					",secretKey: '" + (secretKey != null ? "***" : null) + '\'' +
					",ignoreSystemMsgUserRead: " + ignoreSystemMsgUserRead +
					",disableFillingAllMsgGapsInRoom: " + disableFillingAllMsgGapsInRoom +
					",wsURL: '" + wsURL + '\'' +
					",uploadDataURL: '" + uploadDataURL + '\'' +
					",downloadDataURL: '" + downloadDataURL + '\'' +
					",forceCreateNewInstance: '" + forceCreateNewInstance + '}';
		}
	}

	/**
	 * メッセージ受信等を処理するリスナ
	 */
	public interface Listener {
		/**
		 * ログイン成功
		 *
		 * @param serverVersion サーババージョン
		 * @param chatEnabled chatが許可される場合はtrueが渡される
		 * @param pushEnabled pushが許可される場合はtrueが渡される
		 * @param blockeeIds ブロック中のユーザID一覧
		 * @param rooms サブスクライブ中のルーム一覧
		 */
		void onLoginSuccess(String serverVersion, boolean chatEnabled, boolean pushEnabled, List<String> blockeeIds, List<Room> rooms);

		/**
		 * 管理者によるユーザの一時停止の通知
		 */
		void onSuspendedByAdmin();

		/** パスワード誤りによるログインエラーのときに呼ばれる */
		void onWrongPassword();

		/** ログインエラーのときに呼ばれる */
		void onLoginError();

		/** サーバメンテナンス中の為ログインができないときに呼ばれる */
		void onServerMaintenance();

		/**
		 * 切断されたときに呼ばれる
		 */
		void onClose();

		/** メッセージを受け取ったときに呼ばれる */
		void onMsg(Msg msg);

		/** メッセージが編集されたときに呼ばれる */
		void onMsgModified(UserMsg msg);

		/** ユーザのメッセージが読まれたときに呼ばれる */
		void onMsgRead(UserMsg msg);

		/** ユーザのメッセージが取り消されたときに呼ばれる */
		void onMsgDeleted(UserMsg msg);

		/**
		 * ユーザのルーム参加を受け取ったときに呼ばれる
		 * @param addedUserId 参加したユーザID
		 * @param adderUserId 招待したユーザID
		 */
		void onJoin(String roomId, String addedUserId, String adderUserId);

		/**
		 * ルームからのユーザの脱退を受け取ったときに呼ばれる
		 * @param userId 脱退したユーザID
		 */
		void onLeave(String roomId, String userId);

		/**
		 * ルーム情報が更新されたときに呼ばれる
		 * @param roomInfo 更新後の情報
		 * @param oldRoomInfo 更新前の情報
		 */
		void onRoomInfoUpdated(String roomId, RoomInfo roomInfo, RoomInfo oldRoomInfo);

		/**
		 * ルームのreadUpdateIdが変更されたときに呼ばれる。
		 * getMsgsReadMembersData と組み合わせると、メッセージの既読情報を更新できる。
		 */
		void onRoomReadUpdateIdChanged(String roomId);
	}

	/** 既読情報取得のコールバック */
	public interface RetrieveMsgsReadMembersDataCallback extends BaseCallback {
		/**
		 * The map is keyed by message ID and holds (user ID, read time) pairs.
		 * getMsgsReadMembersData puts an entry, possibly an empty list, for every requested ID.
		 */
		void onSuccess(Map<String, List<Pair<String, Date>>> readMembers);
	}
	
	/** 汎用コールバック */
	public interface Callback extends BaseCallback {
		void onSuccess();
	}

	/** getLatestMsgs()のコールバック */
	public interface GetLatestMsgsCallback extends BaseCallback {
		void onSuccess(List<Msg> msgs);
	}
	
	/** getAccountConfig()のコールバック */
	public interface GetAccountConfigCallback extends BaseCallback {
		void onSuccess(AccountConfig accountConfig);
	}
	
	/** create11PrivateRoom()のコールバック */
	public interface Create11PrivateRoomCallback extends BaseCallback {
		/**
		 * online is the other user's online state as returned by the server; the same value is
		 * written into the local room row.
		 */
		void onSuccess(String roomId, boolean online);
	}
	
	/** findPublicRooms()のコールバック */
	public interface FindPublicRoomsCallback extends BaseCallback {
		void onSuccess(List<String> roomIds);
	}
	
	/** createGroupPrivateRoom()のコールバック */
	public interface CreateGroupPrivateRoomCallback extends BaseCallback {
		/**
		 * otherUserIds are the IDs the server returned as valid, which are not necessarily the
		 * requested list; onlines is stored together with them in the local room.
		 */
		void onSuccess(String roomId, List<String> otherUserIds, List<Boolean> onlines);
	}

	/** send***Msg()のコールバック */
	public interface SendCallback {
		/**
		 * srvUnixtime is the server's timestamp for the delivered message, as an int.
		 */
		void onSuccess(String msgId, int srvUnixtime);
		/**
		 * pendingMsgId identifies the row kept in the pending-message table. Pass it to
		 * sendPendingMsg to retry the send, or to deletePendingMsg to drop the row.
		 */
		void onError(long pendingMsgId);
		/**
		 * Called when the server rejects with reason 501. Before this is called, the pending row
		 * is flagged as containing an NG word.
		 */
		void onErrorDueToContainingNGWord(long pendingMsgId);
	}

	/** modify***Msg()のコールバック */
	public interface ModifyMsgCallback {
		void onSuccess();
		void onError();
		/**
		 * A failed modification leaves nothing in the pending table, so unlike SendCallback these
		 * methods carry no ID.
		 */
		void onErrorDueToContainingNGWord();
	}

	/** getOtherUserInfo()のコールバック */
	public interface OtherUserInfoCallback extends BaseCallback {
		void onSuccess(OtherUserInfo[] otherUserInfo);
	}

	/** setRoomInfo()のコールバック */
	public interface SetRoomInfoCallback extends Callback {
		void onErrorDueToContainingNGWord();
	}

	/** getRoomsInfoのコールバック */
	public interface GetRoomsInfoCallback extends BaseCallback {
		void onSuccess(RoomInfo[] roomsInfo);
	}

	/** getPushOptionのコールバック */
	public interface GetPushOptionCallback extends BaseCallback {
		void onSuccess(Room.PushOption[] pushOption);
	}

	/** invite()のコールバック */
	public interface InviteCallback extends BaseCallback {
		/**
		 * userIds and onlines are index-aligned. invite() stores each pair as a room subscriber
		 * before passing both arrays on.
		 */
		void onSuccess(String[] userIds, boolean[] onlines);
	}

	/** DownloadDataのコールバック */
	public interface DownloadCallback extends BaseCallback {
		void onSuccess();
		void onProgress(int num);
	}

	/** UploadDataのコールバック */
	public interface UploadCallback extends BaseCallback {
		void onSuccess(String id);
		/**
		 * transferred is the amount uploaded so far for the current stream. sendOrMofifyImage adds
		 * the finished image amount to the thumbnail amount before reporting it.
		 */
		void onProgress(long transferred);
		void onCancel();
	}

	/** HttpEngineのコールバック */
	public interface HttpCallback extends BaseCallback { void onSuccess(int code, String result); }

	/** sendPendingMsg()のコールバック */
	public interface SendPendingMsgCallback extends SendCallback {
		/**
		 * Called when no pending row exists for the ID, for example after deletePendingMsg or
		 * after logout has rebuilt the tables. No request is sent in that case.
		 */
		void onErrorDueToPendingMsgNotFound(long pendingMsgId);
	}

	/** sendImageのコールバック */
	public interface SendImageCallback extends SendCallback, MessageImageUploadCallback {
	}

	/** modifyImageのコールバック */
	public interface ModifyImageCallback extends ModifyMsgCallback, MessageImageUploadCallback {
	}

	/** メッセージ画像のアップロード用のコールバック */
	private interface MessageImageUploadCallback {
		/**
		 * imageId and thumbnailId are the server file IDs returned by the two uploads. They are
		 * reported before the message itself is sent or modified, so a later send failure still
		 * leaves them usable.
		 */
		void onUploadSuccess(String imageId, String thumbnailId);
		void onUploadProgress(long transferred);
		void onUploadCancel();
		void onUploadError();
	}

	/** 汎用ベースコールバック */
	private interface BaseCallback {
		/** エラーが起きたときに呼ばれる */
		void onError();
	}

	/** 非同期処理のコントローラ (キャンセルができる) */
	public abstract static class Controller {
		/**
		 * Assigned on the main thread inside execute(). A cancel() that runs before that runnable
		 * finds null and has no effect.
		 */
		private ControllableAsyncTask mAsyncTask;

		/**
		 * Creating and starting the task are deferred to the main thread through FileLoadUtils.
		 * The method returns this at once so callers can keep the Controller and cancel later.
		 */
		public Controller execute() {
			FileLoadUtils.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					mAsyncTask = generate();
					mAsyncTask.execute();
				}
			});
			return this;
		}

		public Controller cancel() {
			if (mAsyncTask != null) {
				mAsyncTask.cancel();
			}
			return this;
		}

		/**
		 * Called once per execute(), so each execution runs a freshly built task.
		 */
		protected abstract ControllableAsyncTask generate();
	}

	/** ログタグ */
	private static final String TAG = "KONNECT";
	// バージョンチェックをするときはtrue
    private boolean enableVersionCheck = false;
    /** 期限切れにするメッセージの期限（秒）。0なら期限切れ処理はしない（デフォルト） */
    private int msgExpireSec = 0;
    /**
	 * KONNECTの唯一のインスタンス
	 */
	private static volatile KONNECT instance = null;
	/** 自分のユーザIDのキャッシュ */
	private String myUserId;
	/** コンテキスト */
	private Context mContext;
	/** サーバ証明書を検証するか否か */
	private boolean validateSSLCertificate;
	/** WebSocket URL */
	private String wsUrl;
	/** 各種通信を行うクラス */
	private KONNECTClient client;
	/** リスナ */
	private Listener listener;
	/** ダウンロードURL */
	private String downloadUrl;
	/** アップロードURL */
	private String uploadUrl;
	/** 単一のデータベースインスタンス */
	private SQLiteDatabase db;
	/** システムメッセージからのユーザ既読を無視するフラグ */
	private boolean ignoreSystemMsgUserRead;
	/** ログイン後、ルーム内のメッセージの隙間を埋めないフラグ */
	private boolean disableFillingAllMsgGapsInRoom;
	/** 再接続Handler */
	private Handler reconnectHandler;
	/** 再接続Runnable */
	private Runnable delayedReconnector;
	/** コネクト中か再接続中か否か */
	private boolean connecting;
	/** 再接続用の指数バックオフ */
	private ExponentialBackoff exponentialBackoff;
	/** ログイン済みか否か (ログイン成功から切断までがtrue) */
	private boolean online;
	/** オフライン指示をした */
	private boolean forcedOffline;
	/** functionCallHandler */
	private Handler functionCallHandler;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param server サーバーアドレス
	 * @param listener リスナー
	 * @param advancedOptions 拡張オプション
	 */
	private KONNECT(Context context, String server, Listener listener, AdvancedOptions advancedOptions) {
		// advancedOptions is logged through its toString, which masks secretKey.
		Log.i(TAG, "Constructor: sdk_ver=" + getVersion() + ", server=" + server + ", advancedOptions=" + advancedOptions);
		this.ignoreSystemMsgUserRead = advancedOptions.ignoreSystemMsgUserRead;
		this.disableFillingAllMsgGapsInRoom = advancedOptions.disableFillingAllMsgGapsInRoom;
		this.validateSSLCertificate = advancedOptions.verifyCert;
		this.mContext = context.getApplicationContext();
		this.wsUrl = advancedOptions.wsURL;
		if (this.wsUrl == null) {
			this.wsUrl = "wss://" + server + "/chat";
		}
		KONNECTMixpanel.createInstance(mContext, server);
		String appName = getApp(context);
		// A non-empty appInfo is appended after a dot to the package/version string from getApp.
		// For example, pkg/1.0 with appInfo beta gives pkg/1.0.beta, which the client sends as the
		// application name.
		if (!TextUtils.isEmpty(advancedOptions.appInfo)) {
			appName += "." + advancedOptions.appInfo;
		}
		// The client is given makeAsyncListener(), so every socket event comes back into this
		// instance's database and listener. The heartbeat and certificate options are handed to
		// the client unchanged.
		client = new KONNECTClient(appName, wsUrl, makeAsyncListener(), advancedOptions.heartBeat, validateSSLCertificate);
		this.listener = listener;
		this.downloadUrl = advancedOptions.downloadDataURL;
		if (this.downloadUrl == null) {
			this.downloadUrl = getDownloadUrl(wsUrl);
		}
		this.uploadUrl = advancedOptions.uploadDataURL;
		if (this.uploadUrl == null) {
			this.uploadUrl = getUploadUrl(wsUrl);
		}

		// パスワードの暗号化キーを設定
		DBUser.enablePasswordEncrypt(context, advancedOptions.secretKey);

		// SQLiteDatabase を単一にしてキャッシュしておく
		db = new DB(context).getWritableDatabase();

		// DB に問題があるなら例外を投げる
        if (!DB.isDatabaseValid(db)) {
			Log.e(TAG, "Database is invalid");
			// データベース削除・再構築
			DB.dropAndCreateTable(db);
			// The tables are rebuilt before the exception is thrown, so a later initialize call
			// finds a rebuilt database. The static instance keeps its old value, because the
			// assignment in initialize never completes.
			throw new RuntimeException("Database is invalid");
		}

		// 再接続用
		reconnectHandler = new Handler(context.getMainLooper());
		// This runnable is posted to the main looper by reconnectIfNecessary and removed by
		// disconnect(). It calls client.connect directly, because connecting was already set when
		// it was scheduled.
		delayedReconnector = new Runnable() {
			@Override
			public void run() {
				client.connect();
			}
		};
		connecting = false;
		exponentialBackoff = new ExponentialBackoff();

		// A dedicated background thread runs the chained fetch steps, gap filling and the listener
		// call posted by leave(). Its looper backs functionCallHandler.
		HandlerThread thread = new HandlerThread("functionCallThread");
		thread.start();
		functionCallHandler = new Handler(thread.getLooper());

		// A new instance starts both forced offline and offline, so nothing connects until
		// connect() is called.
		forcedOffline = true;
		online = false;
	}

	/** シングルトンインスタンス生成 (advancedOptionsを省略した場合のデフォルトの拡張オプション付き) */
	public static KONNECT initialize(Context context, String server, Listener listener, String appInfo, boolean heartBeat, boolean verifyCert, String secretKey) {
		// Only the four given options are set; every other option keeps the defaults of
		// AdvancedOptions.
		AdvancedOptions advancedOptions = new AdvancedOptions();
		advancedOptions.appInfo = appInfo;
		advancedOptions.heartBeat = heartBeat;
		advancedOptions.verifyCert = verifyCert;
		advancedOptions.secretKey = secretKey;
		return initialize(context, server, listener, advancedOptions);
	}

	/**
	 * シングルトンインスタンス生成 (advancedOptionsでオプション付き)
	 *
	 * 既存のインスタンスがあればそれを返す (forceCreateNewInstance 指定時を除く)。
	 */
	public static KONNECT initialize(Context context, String server, Listener listener, AdvancedOptions advancedOptions) {
		// A null options object means all defaults, including forceCreateNewInstance false.
		if (advancedOptions == null) {
			advancedOptions = new AdvancedOptions();
		}
		// Double-checked creation: the volatile instance is checked once without the lock and
		// again inside it. With forceCreateNewInstance both checks pass, so every such call builds
		// a new instance and replaces the stored one.
		if (instance == null || advancedOptions.forceCreateNewInstance) {
			synchronized (KONNECT.class){
				if (instance == null || advancedOptions.forceCreateNewInstance) {
					instance = new KONNECT(context, server, listener, advancedOptions);
				}
			}
		}
		return instance;
	}

	/** シングルトンインスタンス取得 */
	public static KONNECT getInstance() {
		// Returns null until initialize has succeeded once.
		return instance;
	}

	/** バージョン表示 */
	public static String getVersion() {
		return "1.1.${81da699}";
	}

	/** ログアウト */
	public void logout() {
		// DBを削除
		DB.dropAndCreateTable(db);
		// myUserId の削除
		myUserId = null;
		// ログアウトに合わせてオフライン
		disconnect();
	}

	/** アカウントのセット */
	public void setAccount(String userId, String password) {
		// The account is stored with an empty tenant ID.
		setAccount(userId, password,"");
	}

	public void setAccount(String userId, String password, String tenantId) {
		Log.i(TAG, "setAccount");
		// Null and empty tenant IDs are both stored as the empty string.
		if (TextUtils.isEmpty(tenantId)) {
			tenantId = "";
		}
		// updateAccount reports whether the stored account changed. When it did not change,
		// nothing else happens and an open connection is kept.
		boolean accountChanged = DBUser.updateAccount(db, userId, password, tenantId);
		if (accountChanged) {
			myUserId = userId;
			// アカウントが変わったときは push token を未登録状態にする
			DBPushToken.unsetRegistered(db);
			// 切って (ログイン時にpush tokenは再登録される)
			if (isOnline()) {
				// Only the client is closed, not disconnect(), so forcedOffline stays false. The
				// onClose that follows then schedules a reconnect, which logs in with the new
				// account and registers the push token again.
				client.disconnect();
			}
		}
	}

	/** MyUserIdの取得 */
	private String getMyUserId() {
		// myUserId is filled lazily from the stored user row. It stays null while no user is
		// stored, and logout sets it back to null.
		if (myUserId == null) {
			User me = getMe();
			if (me != null) {
				myUserId = me.getId();
			}
		}
		return myUserId;
	}

	/**
	 * connectをする
	 *
	 * 「connectをしたい」という指示であり、
	 * "すでに"connectionが存在する場合、新規の接続を開始しないことがある。
	 *
	 * @return 新規の接続を開始したか否か
	 */
	public boolean connect() {
		Log.i(TAG, "keepTryingToBeOnline");

		// Restarting the backoff sequence means an explicit connect never inherits the long delays
		// of earlier failed reconnects.
		exponentialBackoff.reset();

		synchronized (this) {
			// forcedOffline is cleared under the instance lock, because connectIfNecessary and
			// reconnectIfNecessary read it under the same lock.
			forcedOffline = false;
		}

		// 必要なら接続を開始する
		return connectIfNecessary();
	}

	/** disconnect */
	public void disconnect() {
		Log.i(TAG, "forceOffline");

		// 指数バックオフリセット
		exponentialBackoff.reset();

		// 状態入れ替え
		synchronized (this) {
			// forcedOffline is set before client.disconnect, so the onClose that follows finds it
			// set and reconnectIfNecessary does not schedule anything.
			forcedOffline = true;

			if (connecting) {
				Log.i(TAG, "Reconnect canceled");
			}

			// connecting is cleared so that a later connect() can start a new attempt, even if a
			// delayed reconnect had been pending.
			connecting = false;
		}

		// ディレイドリコネクト解除
		reconnectHandler.removeCallbacks(delayedReconnector);

		// 切る (forcedOffline なので再接続はしない)
		client.disconnect();
	}

	/**
	 * オンラインか否か
	 * @return オンライン
	 */
	private boolean isOnline() {
		// Read under the same lock that the login and close paths use when they change online.
		synchronized (this) {
			return online;
		}
	}

	/**
	 * Block user
	 * @param userId ユーザID
	 * @param callback コールバック
	 */
	public void blockUser(final String userId, final Callback callback) {
		KcCallback hookCallback = new KcCallback() {
			@Override
			public void onOK() {
				// The local blockee table changes only after the server confirms. On failure the
				// table is left unchanged and only onError is reported.
				DBBlockee.block(db, userId);
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onNG(int reason) {
				if (callback != null) {
					callback.onError();
				}
			}
		};
		client.blockUser(userId, hookCallback);
	}

	/**
	 * Unblock user
	 *
	 * @param userId ユーザID
	 * @param callback コールバック
	 */
	public void unblockUser(final String userId, final Callback callback) {
		KcCallback hookCallback = new KcCallback() {
			@Override
			public void onOK() {
				// The block is removed locally only after the server confirms, which keeps
				// getBlockees and isBlocked in step with the server.
				DBBlockee.unblock(db, userId);
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onNG(int reason) {
				if (callback != null) {
					callback.onError();
				}
			}
		};
		client.unblockUser(userId, hookCallback);
	}

	/**
	 * push通知を有効にします
	 *
	 * @param callback コールバック
	 */
	public void enablePush(final Callback callback) {
		KcCallback hookCallback = new KcCallback() {
			@Override
			public void onOK() {
				// The local push flag follows the server's answer; a rejected request leaves it as
				// it was.
				DBUser.enablePush(db);
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onNG(int reason) {
				if (callback != null) {
					callback.onError();
				}
			}
		};
		client.enablePush(hookCallback);
	}

	/**
	 * push通知を無効にします
	 *
	 * @param callback コールバック
	 */
	public void disablePush(final Callback callback) {
		KcCallback hookCallback = new KcCallback() {
			@Override
			public void onOK() {
				DBUser.disablePush(db);
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onNG(int reason) {
				if (callback != null) {
					callback.onError();
				}
			}
		};
		client.disablePush(hookCallback);
	}

	/**
	 * アカウント設定を取得します
	 *
	 * @param callback コールバック
	 */
	public void getAccountConfig(final GetAccountConfigCallback callback) {
		// The settings are not cached locally, so every call asks the server and fails with
		// onError when the request fails.
		client.getAccountConfig(new KcGetAccountConfigCallback() {
			@Override
			public void onNG(int reason) {
				if (callback != null) {
					callback.onError();
				}
			}

			@Override
			public void onOK(AccountConfig accountConfig) {
				if (callback != null) {
					callback.onSuccess(accountConfig);
				}
			}
		});
	}

	/**
	 * アカウント設定をセットします
	 *
	 * @param accountConfig アカウント設定
	 * @param callback コールバック
	 */
	public void setAccountConfig(AccountConfig accountConfig, final Callback callback) {
		client.setAccountConfig(accountConfig, new KcCallback() {
			@Override
			public void onNG(int reason) {
				if (callback != null) {
					callback.onError();
				}
			}

			@Override
			public void onOK() {
				if (callback != null) {
					callback.onSuccess();
				}
			}
		});
	}

	/**
	 * 1:1プライベートルーム作成
	 */
	public void create11PrivateRoom(final String world, final String otherUserId, RoomInfo _roomInfo, final Create11PrivateRoomCallback callback) {
		final RoomInfo roomInfo;
		// A null RoomInfo is replaced by an empty one, so both the server request and the later
		// local update get a non-null object.
		if (_roomInfo != null) {
			roomInfo = _roomInfo;
		} else {
			roomInfo = new RoomInfo();
		}
		KcCreate11PrivateRoomCallback hookCallback = new KcCreate11PrivateRoomCallback() {
			@Override
			public void onOK(String roomId, boolean online) {
				// The room row is created first and its info written afterwards. Both happen only
				// once the server has returned the room ID.
				DBSubscribedRoom.create11PrivateRoom(db, roomId, otherUserId, world, online);
				DBSubscribedRoom.updateRoomInfo(db, roomId, roomInfo);
				if (callback != null) {
					callback.onSuccess(roomId, online);
				}
			}

			@Override
			public void onNG(int reason) {
				if (callback != null) {
					callback.onError();
				}
			}
		};
		// The analytics event is tracked right after the request is issued, not after it succeeds;
		// members is 1 for a one-to-one room.
		client.create11PrivateRoom(world, otherUserId, roomInfo, hookCallback);
		Map<String, Integer> otherProps = new HashMap<String, Integer>();
		otherProps.put("members", 1);
		KONNECTMixpanel.getInstance().track("new_room", new JSONObject(otherProps));
	}

	/**
	 * グループプライベートルーム作成
	 */
	public void createGroupPrivateRoom(final String world, final List<String> otherUserIds, RoomInfo _roomInfo, final CreateGroupPrivateRoomCallback callback) {
		// Public group creation always asks for a room that is not hidden.
		createGroupPrivateRoom(world, otherUserIds, false, _roomInfo, callback);
	}

	/**
	 * グループプライベートルーム作成
	 */
	private void createGroupPrivateRoom(final String world, final List<String> otherUserIds, boolean hidden, RoomInfo _roomInfo, final CreateGroupPrivateRoomCallback callback) {
		final RoomInfo roomInfo;
		if (_roomInfo != null) {
			roomInfo = _roomInfo;
		} else {
			roomInfo = new RoomInfo();
		}
		KcCreateGroupPrivateRoomCallback hookCallback = new KcCreateGroupPrivateRoomCallback() {
			@Override
			public void onOK(String roomId, List<String> validOtherUserIds, List<Boolean> onlines) {
				// getMe() is dereferenced here, so a stored user row must exist when the server
				// answers.
				DBSubscribedRoom.createGroupPrivateRoom(db, roomId, world, getMe().getDomainId(), validOtherUserIds, onlines);
				DBSubscribedRoom.updateRoomInfo(db, roomId, roomInfo);
				if (callback != null) {
					callback.onSuccess(roomId, validOtherUserIds, onlines);
				}
			}

			@Override
			public void onNG(int reason) {
				if (callback != null) {
					callback.onError();
				}
			}
		};
		client.createGroupPrivateRoom(world, otherUserIds, hidden, roomInfo, hookCallback);
		Map<String, Integer> otherProps = new HashMap<String, Integer>();
		// members counts the requested other users, so three IDs track members 3, whatever the
		// server later accepts.
		otherProps.put("members", otherUserIds.size());
		KONNECTMixpanel.getInstance().track("new_room", new JSONObject(otherProps));
	}

	/**
	 * パブリックルーム検索
	 *
	 * @param roomInfo 検索条件のルーム情報
	 * @param callback コールバック
	 */
	public void findPublicRooms(String world, RoomInfo roomInfo, Date fromTime, Date toTime, Integer limit, Integer skipNum, Boolean sortAsc, final FindPublicRoomsCallback callback) {
		KcFindPublicRoomsCallback hookCallback = new KcFindPublicRoomsCallback() {
			@Override
			public void onOK(List<String> roomIds) {
				if (callback != null) {
					callback.onSuccess(roomIds);
				}
			}

			@Override
			public void onNG(int reason) {
				if (callback != null) {
					callback.onError();
				}
			}
		};
		// Search results are only passed on; the found rooms are not stored until
		// subscribePublicRoom is called.
		client.findPublicRooms(world, roomInfo, fromTime, toTime, limit, skipNum, sortAsc, hookCallback);
	}

	/**
	 * パブリックルームサブスクライブ
	 */
	public void subscribePublicRoom(final String roomId, final Callback callback) {
		KcCallback hookCallback = new KcCallback() {
			@Override
			public void onOK() {
				// A subscribed public room is stored as not private and not one-to-one, with an
				// empty world and domain and no member list.
				DBSubscribedRoom.createPrivateRoom(db, roomId, false, false, "", "",
						new ArrayList<String>(), new ArrayList<Boolean>());
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onNG(int reason) {
				if (callback != null) {
					callback.onError();
				}
			}
		};
		client.subscribePublicRoom(roomId, hookCallback);
	}

	/**
	 * ルーム情報設定
	 * @param roomId ルームID
	 * @param roomInfo ルーム情報
	 * @param callback コールバック
	 */
	public void setRoomInfo(final String roomId, RoomInfo roomInfo, final SetRoomInfoCallback callback) {
		// The local room row is not written here. Room info is stored by onPrivateRoomInfoUpdated
		// and by getRoomsInfo.
		client.setRoomInfo(roomId, roomInfo, new KcCallback() {
			@Override
			public void onOK() {
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onNG(int reason) {
				// 501: NGワードを含む
				if (reason == 501) {
					// Reason 501 goes to the NG-word callback; any other reason goes to onError.
					if (callback != null) {
						callback.onErrorDueToContainingNGWord();
					}
				} else {
					if (callback != null) {
						callback.onError();
					}
				}
			}
		});
	}

	/**
	 * ルーム情報を取得し、ローカル情報の更新も行う
	 * @param roomIds 取得したいルームID
	 * @param callback コールバック
	 */
	public void getRoomsInfo(final String[] roomIds, final GetRoomsInfoCallback callback) {
		KcGetRoomsInfoCallback hookCallback = new KcGetRoomsInfoCallback() {
			@Override
			public void onOK(RoomInfo[] roomsInfo) {
				// All returned room infos are written in one transaction, so either every row
				// updates or none does. The caller's callback runs only after the commit.
				db.beginTransaction();
				try {
					for (RoomInfo ri : roomsInfo) {
						DBSubscribedRoom.updateRoomInfo(db, ri.getId(), ri);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				if (callback != null) {
					callback.onSuccess(roomsInfo);
				}
			}

			@Override
			public void onNG(int reason) {
				if (callback != null) {
					callback.onError();
				}
			}
		};
		client.getRoomsInfo(roomIds, hookCallback);
	}

	/**
	 * Push設定
	 *
	 * @param roomId ルームID
	 * @param pushOption push設定
	 * @param callback コールバック
	 */
	public void setPushOption(String roomId, Room.PushOption pushOption, final Callback callback) {
		// The push option is sent as the room's subscription status. Nothing is cached locally, so
		// getPushOption always asks the server.
		client.setSubscriptionStatus(roomId, pushOption, new KcCallback() {
			@Override
			public void onOK() {
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onNG(int reason) {
				if (callback != null) {
					callback.onError();
				}
			}
		});
	}

	/**
	 * Push設定取得
	 *
	 * @param roomIds ルームID配列
	 * @param callback コールバック
	 */
	public void getPushOption(String[] roomIds, final GetPushOptionCallback callback) {
		client.getSubscriptionStatus(roomIds, new KcGetPushOptionCallback() {
			@Override
			public void onNG(int reason) {
				if (callback != null) {
					callback.onError();
				}
			}

			@Override
			public void onSuccess(Room.PushOption[] pushOptions) {
				if (callback != null) {
					callback.onSuccess(pushOptions);
				}
			}
		});
	}

	/**
	 * ユーザをinviteする
	 * @param roomId ルームID
	 * @param userIds ユーザIDの配列
	 * @param callback コールバック
	 */
	public void invite(final String roomId, String[] userIds, final InviteCallback callback) {
		KcInviteCallback hookCallback = new KcInviteCallback() {
			@Override
			public void onOK(String[] userIds, boolean[] onlines) {
				// A null userIds array skips the local insert but still reports success with the
				// arrays as received.
				if (userIds != null) {
					for (int i = 0; i < userIds.length; i++) {
						DBPrivateRoomSubscriber.insert(db, roomId, userIds[i], onlines[i]);
					}
				}
				if (callback != null) {
					callback.onSuccess(userIds, onlines);
				}
			}

			@Override
			public void onNG(int reason) {
				if (callback != null) {
					callback.onError();
				}
			}
		};
		client.addUsersToGroupPrivateRoom(roomId, userIds, hookCallback);
	}

	/**
	 * サーバから読めるメッセージを limit 件になるまで取得し、DBに保存する
	 */
	private void onlineGetLatestMsgs(final String roomId, final int limit, final String olderThanId, final GetLatestMsgsCallback callback) {
		// loadedMsgs collects readable messages across repeated server calls. It is shared because
		// the same hookCallback object is passed to every following page.
		final List<Msg> loadedMsgs = new ArrayList<Msg>();
		GetLatestMsgsCallback hookCallback = new GetLatestMsgsCallback() {
			@Override
			public void onSuccess(final List<Msg> msgs) {
				// DBへのインサート
				db.beginTransaction();
				try {
					// Every fetched message is stored, readable or not, so system messages also
					// fill in the local timeline.
					DBMsg.insert(db, msgs);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				// 返り値にするもの作成
				for (Msg m : msgs) {
					if (m.isReadableMsg()) {
						loadedMsgs.add(m);
					}
				}
				// 戻る
				if (msgs.size() > 0 && loadedMsgs.size() < limit) {
					// 足りない分を別スレッドで続けて取得
					final GetLatestMsgsCallback self = this;
					// While the server keeps returning messages and fewer than limit readable ones
					// are collected, another page older than this page's last message is
					// requested, asking only for the shortfall. For example, with limit 20 and 12
					// readable messages on the first page, the next call asks for 8. An empty page
					// ends the loop with whatever has been collected.
					functionCallHandler.post(new Runnable() {
						@Override
						public void run() {
							_onlineGetLatestMsgs(roomId, limit - loadedMsgs.size(), msgs.get(msgs.size()-1).getId(), self);
						}
					});
				} else {
					if (callback != null) {
						callback.onSuccess(loadedMsgs);
					}
				}
			}

			@Override
			public void onError() {
				if (callback != null) {
					callback.onError();
				}
			}
		};
		// The first page starts from the caller's olderThanId; later pages start from the last
		// message of the previous page.
		_onlineGetLatestMsgs(roomId, limit, olderThanId, hookCallback);
	}

	/**
	 * An adapter from the client's onOK/onNG to GetLatestMsgsCallback; the reason code of a
	 * failure is dropped.
	 */
	private void _onlineGetLatestMsgs(String roomId, int limit, String olderThanId, final GetLatestMsgsCallback callback) {
		KcGetLatestMsgsCallback hookCallback = new KcGetLatestMsgsCallback() {
			@Override
			public void onNG(int reason) {
				if (callback != null) {
					callback.onError();
				}
			}

			@Override
			public void onOK(List<Msg> msgs) {
				if (callback != null) {
					callback.onSuccess(msgs);
				}
			}
		};
		client.getLatestMsgs(roomId, limit, olderThanId, hookCallback);
	}

	public void getOtherUserInfo(String[] userIds, final OtherUserInfoCallback callback) {
		client.otherUserInfo(userIds, new KcOtherUserInfoCallback() {
			@Override
			public void onOK(OtherUserInfo[] otherUserInfo) {
				if (callback != null) {
					callback.onSuccess(otherUserInfo);
				}
			}

			@Override
			public void onNG(int reason) {
				if (callback != null) {
					callback.onError();
				}
			}
		});
	}

	/**
	 * 自分のユーザ情報を取得
	 * @return 自分のユーザ情報、無ければnull
	 */
	public User getMe() {
		return DBUser.get(db);
	}

	/**
	 * Push Tokenの登録
	 * @param pushToken 取得したPush Token
	 */
	public void registerPushToken(String pushToken) {
		// The token is stored first, so a token given while offline is still registered at the
		// next login, where unregistered tokens are sent.
		DBPushToken.remember(db, pushToken);
		if (isOnline()) {
			// When online, the token is sent at once; on failure it stays unregistered and the
			// next login retries it.
			registerRememberedPushToken(pushToken);
		}
	}

	/**
	 * ブロックユーザ取得
	 * @return ブロックユーザ一覧
	 */
	public List<String> getBlockees() {
		return DBBlockee.getBlockees(db);
	}

	/**
	 * 対象のユーザをブロックしているかどうか
	 * @param userId ユーザーID
	 * @return trueならブロックしている
	 */
	public boolean isBlocked(String userId) {
		return DBBlockee.isBlocked(db, userId);
	}

	/**
	 * すべてのルームを取得
	 * @return 所属しているすべてのルーム一覧
	 */
	public List<Room> getAllRooms() {
		return DBSubscribedRoom.getAll(db);
	}

	/**
	 * ルーム取得
	 * @param roomId ルームID
	 * @return ルーム、無ければnull
	 */
	public Room getRoom(String roomId) {
		return DBSubscribedRoom.getOne(db, roomId);
	}

	/** ルームの他のメンバーのユーザID一覧を取得 */
	public List<String> getRoomMembers(String roomId) {
		// Returns an empty list, never null, when the room has no stored other members.
		List<String> ret = new ArrayList<String>();
		List<PrivateRoomSubscriber> subscribers = DBPrivateRoomSubscriber.getOthersInRoom(db, roomId);
		if (subscribers != null) {
			for (PrivateRoomSubscriber s : subscribers) {
				ret.add(s.getOtherUserId());
			}
		}
		return ret;
	}

	public Msg getLatestMsg(String roomId) {
		// Looks only at the local database; there is no server call.
		return DBMsg.getLatestReadableMsgOfRoom(db, roomId);
	}

	/**
	 * olderThanId より古い読めるメッセージを新しい順で最大 limit 件取得します。<br>
	 * ローカルに足りない分や隙間がある場合はサーバから取得します。<br>
	 *
	 * @param roomId ルームID
	 * @param limit 取得limit
	 * @param olderThanId この msgId 以前のログを新しい順で limit 件取得する
	 * @param callback コールバック
	 */
	public void getLatestMsgs(final String roomId, final int limit, final String olderThanId, final GetLatestMsgsCallback callback) {
		GetLatestMsgsCallback hookCallback = new GetLatestMsgsCallback() {
			// currentLimit is the size of the local window to read. It grows by 20 on each retry
			// while there are too few readable messages.
			int currentLimit = limit;

			@Override
			public void onSuccess(final List<Msg> msgs) {
				List<Msg> readableMsgs = new ArrayList<Msg>();
				for (Msg m : msgs) {
					// Collection stops at limit readable messages, so the caller never gets more
					// than limit.
					if (readableMsgs.size() >= limit) {
						break;
					}
					if (m.isReadableMsg()) {
						readableMsgs.add(m);
					}
				}
				// A retry happens only when the previous pass returned a full window of at least
				// currentLimit messages, which means more may exist. For example, with limit 10 a
				// window of 10 that holds 6 readable messages grows to 30 and is read again. A
				// shorter result means the source ran out and the messages found are returned.
				if (msgs.size() >= currentLimit && readableMsgs.size() < limit) {
					currentLimit += 20;
					final GetLatestMsgsCallback self = this;
					// The retry is posted to functionCallHandler instead of being called inline,
					// so the next pass runs on the background thread rather than nesting inside
					// this callback.
					functionCallHandler.post(new Runnable() {
						@Override
						public void run() {
							_getLatestMsgs(roomId, currentLimit, olderThanId, self);
						}
					});
				} else {
					if (callback != null) {
						callback.onSuccess(readableMsgs);
					}
				}
			}

			@Override
			public void onError() {
				if (callback != null) {
					callback.onError();
				}
			}
		};
		_getLatestMsgs(roomId, limit, olderThanId, hookCallback);
	}

	private void _getLatestMsgs(final String roomId, final int limit, final String olderThanId, final GetLatestMsgsCallback callback) {
		// Reads up to limit local messages older than olderThanId, together with a flag that is
		// set when any of them may border a gap.
		final LatestMsgsOfRoom latestMsgs = DBMsg.getLatestMsgsOfRoom(db, roomId, olderThanId, limit);
		final List<Msg> msgs = latestMsgs.getMsgs();
		final boolean containsMayBeGap = latestMsgs.containsMayBeGap();
		// Offline, the local rows are returned as they are, even if there are too few or they
		// contain gaps.
		if (!isOnline()) {
			if (callback != null) {
				callback.onSuccess(msgs);
			}
		} else if (msgs.isEmpty()) {
			// Nothing is stored locally, so the server result is the answer and a server error is
			// passed through as onError.
			onlineGetLatestMsgs(roomId, limit, olderThanId, callback);
		} else if (msgs.size() < limit) {
			// A possible gap means the local rows may not be contiguous, so the whole range is
			// fetched again from olderThanId. On failure the local rows are still returned through
			// onSuccess.
			if (containsMayBeGap) {
				onlineGetLatestMsgs(roomId, limit, olderThanId, new GetLatestMsgsCallback() {
					@Override
					public void onSuccess(final List<Msg> onlineMsgs) {
						if (callback != null) {
							callback.onSuccess(onlineMsgs);
						}
					}

					@Override
					public void onError() {
						if (callback != null) {
							callback.onSuccess(msgs);
						}
					}
				});
			} else {
				// The local rows are contiguous but too few, so only the missing count is fetched,
				// older than the oldest local row. For example, limit 20 with 15 local rows asks
				// the server for 5. The answer is then read again from the database, which now
				// also holds the new rows, so both parts come back as one list.
				onlineGetLatestMsgs(roomId, limit - msgs.size(), msgs.get(msgs.size() - 1).getId(), new GetLatestMsgsCallback() {
					@Override
					public void onSuccess(final List<Msg> onlineMsgs) {
						LatestMsgsOfRoom res = DBMsg.getLatestMsgsOfRoom(db, roomId, olderThanId, limit);
						if (callback != null) {
							callback.onSuccess(res.getMsgs());
						}
					}

					@Override
					public void onError() {
						if (callback != null) {
							callback.onSuccess(msgs);
						}
					}
				});
			}
		} else {
			// There are enough local rows but a possible gap among them, so the server is asked;
			// on error the local rows are returned.
			if (containsMayBeGap) {
				onlineGetLatestMsgs(roomId, limit, olderThanId, new GetLatestMsgsCallback() {
					@Override
					public void onSuccess(final List<Msg> onlineMsgs) {
						if (callback != null) {
							callback.onSuccess(onlineMsgs);
						}
					}

					@Override
					public void onError() {
						if (callback != null) {
							callback.onSuccess(msgs);
						}
					}
				});
			} else if (callback != null) {
				callback.onSuccess(msgs);
			}
		}
	}

	/** 全ルームのメッセージの隙間を埋める (非同期処理) */
	private void fillAllRoomsMsgGap(final Callback callback) {
		// The rooms are taken from a snapshot of the current list and removed from the front, one
		// room at a time. The list is synchronized because the steps run on different threads.
		final List<Room> rooms = Collections.synchronizedList(getAllRooms());
		// Each room gets a new HookCallback whose success posts the next room to the background
		// thread. The first error stops the whole walk and reports onError, so the remaining rooms
		// are not processed.
		class HookCallback implements Callback {
			@Override
			public void onError() {
				callback.onError();
			}

			@Override
			public void onSuccess() {
				// 次のルームは別スレッドで処理する（全ルーム終了時に onSuccess を呼ぶ）
				functionCallHandler.post(new Runnable() {
					@Override
					public void run() {
						getNext();
					}
				});
			}
			public void getNext() {
				// An empty list means every room is done, which also covers having no rooms at
				// all.
				if (rooms.size() <= 0) {
					callback.onSuccess();
				} else {
					final Room r = rooms.remove(0);
					// olderThanId null starts each room from its newest message.
					fillMsgGap(r.getId(), null, new HookCallback());
				}
			}
		}
		new HookCallback().getNext();
	}

	/**
	 * ルームのメッセージの隙間を埋める (非同期処理)
	 * @param olderThanId このメッセージIDより古いメッセージを対象にする (nullなら最新から)
	 */
	private void fillMsgGap(final String roomId, final String olderThanId, final Callback callback) {
		// A room without any possible-gap messages needs nothing. The check runs on every step, so
		// the walk ends once the room has no such messages left.
		if (!DBMsg.roomHasMayBeGapMsg(db, roomId)) {
			callback.onSuccess();
		} else if (!isOnline()) {
			callback.onError();
		} else {
			// The room is processed in windows of 20 local messages, moving to older messages on
			// each step.
			final LatestMsgsOfRoom latestMsgs = DBMsg.getLatestMsgsOfRoom(db, roomId, olderThanId, 20);
			final List<Msg> msgs = latestMsgs.getMsgs();
			final boolean containsMayBeGap = latestMsgs.containsMayBeGap();
			if (msgs.isEmpty()) {
				callback.onSuccess();
			} else {
				// 以下の2つで使うので定義
				GetLatestMsgsCallback hook = new GetLatestMsgsCallback() {
					@Override
					public void onError() {
						callback.onError();
					}

					@Override
					public void onSuccess(List<Msg> msgs) {
						if (msgs.isEmpty()) {
							callback.onSuccess();
						} else {
							// Each step continues from the last message of the window just
							// handled; an empty window ends the room.
							fillMsgGap(roomId, msgs.get(msgs.size() - 1).getId(), callback);
						}
					}
				};

				// 隙間があればサーバから取得、無ければ次へ
				if (containsMayBeGap) {
					// A window with a possible gap is fetched again from the server from the same
					// starting point, up to 20 readable messages, and stored.
					onlineGetLatestMsgs(roomId, 20, olderThanId, hook);
				} else {
					// Even a window without a gap is handled as a posted task, so each window runs
					// on its own instead of as a nested call on the current stack.
					functionCallHandler.post(new Runnable() {
						@Override
						public void run() {
							hook.onSuccess(msgs);
						}
					});
				}
			}
		}
	}

	/** メッセージを取得 */
	public Msg getMsg(String roomId, String msgId) {
 		// Reads only the local database and does not ask the server for a missing message.
 		return DBMsg.find(db, roomId, msgId);
	}

	/** ローカルのメッセージの最新 limit 件を取得 */
	public List<Msg> getLocalLatestMsgs(String roomId, int limit) {
		// Unlike getLatestMsgs, this never goes to the server and does not filter out messages
		// that are not readable.
		LatestMsgsOfRoom ret = DBMsg.getLatestMsgsOfRoom(db, roomId, null, limit);
		return ret.getMsgs();
	}

	/**
	 * テキストメッセージを送る
	 * @param textMsg テキスト
	 * @param roomId 所属しているルームID
	 * @param toUsers 宛先ユーザのIDがあるなら配列で指定
	 * @param senderName 送信者名
	 * @param callback コールバック
	 */
	public void sendTextMsg(String textMsg, String roomId, String[] toUsers, String senderName, String senderExtra, final SendCallback callback) {
		// msgSize is the byte length of the text in the platform default charset, or 0 for null
		// text. It is used only for the analytics event.
		send(roomId, textMsg, "text", null, textMsg == null ? 0 : textMsg.getBytes().length, toUsers, senderName, senderExtra, callback);
	}

	/**
	 * テキストメッセージを編集する
	 * @param msgId メッセージID
	 * @param textMsg テキスト
	 * @param toUsers 宛先ユーザのIDがあるなら配列で指定
	 * @param callback コールバック
	 */
	public void modifyTextMsg(String msgId, String textMsg, String[] toUsers, String senderExtra, final ModifyMsgCallback callback) {
		modifyMsg(msgId, textMsg, "text", null, toUsers, senderExtra, callback);
	}

	/** スタンプメッセージを送る */
	public void sendStampMsg(String stampCode, String stampText, String roomId, String[] toUsers, String senderName, String senderExtra, SendCallback callback) {
		// stampCode travels in the data field and the stamp text is the body.
		send(roomId, stampText, "stamp", stampCode, stampText == null ? 0 : stampText.getBytes().length, toUsers, senderName, senderExtra, callback);
	}

	/**
	 * スタンプメッセージを編集する
	 */
	public void modifyStampMsg(String msgId, String stampCode, String stampText, String[] toUsers, String senderExtra, final ModifyMsgCallback callback) {
		modifyMsg(msgId, stampText, "stamp", stampCode, toUsers, senderExtra, callback);
	}

	/** 画像メッセージを送る */
	public Controller sendImageMsg(InputStream image, InputStream thumbnail, String imageText, String roomId, String[] toUsers, String senderName, String senderExtra, final SendImageCallback callback) {
		// Uploads the image, then the thumbnail, then sends. The returned Controller is the one
		// from the image upload.
		return sendOrMofifyImage(null, image, thumbnail, imageText, roomId, toUsers, senderName, senderExtra, callback, true);
	}

	/**
	 * 画像メッセージを送る (imageId / thumbnailId はファイルアップロードAPI(upload)で取得したもの)
	 */
	public void sendImageMsg(String imageId, String thumbnailId, String imageText, String roomId, String[] toUsers, String senderName, String senderExtra, final SendImageCallback callback) {
		// IDs from earlier uploads skip the upload step; ImageMsg.getDataFromIds packs both IDs
		// into the data field.
		send(roomId, imageText, "image", ImageMsg.getDataFromIds(imageId, thumbnailId), imageText != null ? imageText.getBytes().length : 0, toUsers, senderName, senderExtra, callback);
	}

	/** 画像メッセージを編集する */
	public Controller modifyImageMsg(String msgId, InputStream image, InputStream thumbnail, String imageText, String[] toUsers, String senderExtra, final ModifyImageCallback callback) {
		// With isSend false the result goes to modifyMsg, which finds the room from the stored
		// message instead of a given room ID.
		return sendOrMofifyImage(msgId, image, thumbnail, imageText, null, toUsers, null, senderExtra, callback, false);
	}

	/**
	 * 画像メッセージを編集する (imageId / thumbnailId はファイルアップロードAPI(upload)で取得したもの)
	 */
	public void modifyImageMsg(String msgId, String imageId, String thumbnailId, String imageText, String[] toUsers, String senderExtra, final ModifyImageCallback callback) {
		// Modifies the message with already uploaded file IDs and does no upload.
		modifyMsg(msgId, imageText, "image", ImageMsg.getDataFromIds(imageId, thumbnailId), toUsers, senderExtra, callback);
	}

	/** send or modify で共通する Image関連の処理 */
	private Controller sendOrMofifyImage(final String msgId, final InputStream image, final InputStream thumbnail, final String imageText, final String roomId, final String[] toUsers, final String senderName, final String senderExtra, final MessageImageUploadCallback callback, final boolean isSend) {
		// The uploads run strictly one after the other: the thumbnail upload starts only inside
		// the image upload's onSuccess. Both use the file names modified_file and
		// modified_thumbnail_file, for sending and for modifying alike.
		return upload(image, roomId, "modified_file", new UploadCallback() {
			// This holds the last progress value of the image upload. It is added to the thumbnail
			// progress so the caller sees one growing total; for example, an image finished at
			// 4000 plus a thumbnail at 500 reports 4500.
			private long mImageTransferred;

			@Override
			public void onSuccess(final String imageId) {
				upload(thumbnail, roomId, "modified_thumbnail_file", new UploadCallback() {
					private long mThumbnailTransferred;

					@Override
					public void onSuccess(String thumbnailId) {
						if (callback != null) {
							callback.onUploadSuccess(imageId, thumbnailId);
						}
						if (isSend) {
							// callback is cast back to SendImageCallback. Only sendImageMsg passes
							// isSend true, and it always passes that type. The message size is the
							// total amount uploaded.
							send(roomId, imageText, "image", ImageMsg.getDataFromIds(imageId, thumbnailId), mImageTransferred + mThumbnailTransferred, toUsers, senderName, senderExtra, (SendImageCallback)callback);
						} else {
							// The modify branch relies on modifyImageMsg, which passes isSend
							// false with a ModifyImageCallback.
							modifyMsg(msgId, imageText, "image", ImageMsg.getDataFromIds(imageId, thumbnailId), toUsers, senderExtra, (ModifyImageCallback)callback);
						}
					}

					@Override
					public void onProgress(long transferred) {
						mThumbnailTransferred = transferred;
						if (callback != null) {
							callback.onUploadProgress(mImageTransferred + transferred);
						}
					}

					@Override
					public void onError() {
						if (callback != null) {
							callback.onUploadError();
						}
					}

					@Override
					public void onCancel() {
						if (callback != null) {
							callback.onUploadCancel();
						}
					}
				});
			}

			@Override
			public void onProgress(long transferred) {
				mImageTransferred = transferred;
				if (callback != null) {
					callback.onUploadProgress(transferred);
				}
			}

			@Override
			public void onError() {
				if (callback != null) {
					callback.onUploadError();
				}
			}

			@Override
			public void onCancel() {
				if (callback != null) {
					callback.onUploadCancel();
				}
			}
		});
	}
	
	/**
	 * URLメッセージを送る
	 */
	public void sendUrlMsg(String fullQualifiedUrl, String urlText, String roomId, String[] toUsers, String senderName, String senderExtra, SendCallback callback) {
		// The full URL travels in the data field and urlText is the body.
		send(roomId, urlText, "url", fullQualifiedUrl, urlText == null ? 0 : urlText.getBytes().length, toUsers, senderName, senderExtra, callback);
	}
		
	/**
	 * URLメッセージを編集する
	 */
	public void modifyUrlMsg(String msgId, String fullQualifiedUrl, String urlText, String[] toUsers, String senderExtra, ModifyMsgCallback callback) {
		modifyMsg(msgId, urlText, "url", fullQualifiedUrl, toUsers, senderExtra, callback);
	}

	/** メッセージ削除 */
	public void deleteMsg(String roomId, String msgId, final Callback callback) {
		// Nothing is removed locally here; the database is not changed by this call.
		client.deleteMsg(roomId, msgId, new KcCallback() {
			@Override
			public void onOK() {
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onNG(int reason) {
				if (callback != null) {
					callback.onError();
				}
			}
		});
	}

	/** メッセージ送信 */
	private void send(String roomId, String body, String type, String data, long msgSize, String[] toUsers, String senderName, String senderExtra, final SendCallback callback) {
		// The message is first saved as a pending row with the sender's ID, so a failed or
		// interrupted send can be retried with sendPendingMsg.
		final long pendingMsgId = DBPendingMsg.insert(db, roomId, body, type, data, toUsers, getMyUserId(), senderExtra);
		// SendingMsgs tracks pending IDs that have a request in flight; both outcomes below remove
		// the ID again.
		SendingMsgs.add(pendingMsgId);
		KcChatCallback chatCallback = new KcChatCallback() {
			@Override
			public void onOK(String msgId, int srvUnixtime) {
				// On success the pending row is deleted before the caller is told.
				deletePendingMsg(pendingMsgId);
				SendingMsgs.remove(pendingMsgId);
				if (callback != null) {
					callback.onSuccess(msgId, srvUnixtime);
				}
			}

			@Override
			public void onNG(int reason) {
				SendingMsgs.remove(pendingMsgId);
				// 501: NGワードを含む
				if (reason == 501) {
					// The pending row is kept but flagged, so the caller can edit or drop it.
					DBPendingMsg.setContainsNGWord(db, pendingMsgId);
					if (callback != null) {
						callback.onErrorDueToContainingNGWord(pendingMsgId);
					}
				} else {
					if (callback != null) {
						callback.onError(pendingMsgId);
					}
				}
			}
		};
		client.chat(roomId, body, type, data, toUsers, senderName, senderExtra, chatCallback);
		// The analytics properties: type defaults to text when missing, bytes is added only when
		// there is a body, and world is added only when the room has a non-empty one.
		Map<String, Object> otherProps = new HashMap<String, Object>();
		otherProps.put("type", type == null || type.length() < 1 ? "text" : type);
		if (body != null) {
			otherProps.put("bytes", msgSize);
		}
		String world = DBSubscribedRoom.getWorld(db, roomId);
		if (world != null && !"".equals(world)) {
			otherProps.put("world", world);
		}
		KONNECTMixpanel.getInstance().track("send", new JSONObject(otherProps));
	}

	/**
	 * メッセージ編集
	 *
	 * @param msgId メッセージID
	 * @param body メッセージ本文
	 * @param type メッセージタイプ
	 * @param data メッセージ本文以外のデータ
	 * @param toUsers 宛先ユーザIDの配列
	 * @param senderExtra 付加情報
	 * @param callback コールバック
	 */
	private void modifyMsg(String msgId, String body, String type, String data, String[] toUsers, String senderExtra, final ModifyMsgCallback callback) {
		// The room ID is looked up from the stored message, so only messages present in the local
		// database can supply it.
		String roomId = DBMsg.getRoomId(db, msgId);
		client.modifyMsg(msgId, roomId, body, type, data, toUsers, senderExtra, new KcCallback() {
			@Override
			public void onOK() {
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onNG(int reason) {
				// 501: NGワードを含む
				if (reason == 501) {
					if (callback != null) {
						callback.onErrorDueToContainingNGWord();
					}
				} else {
					if (callback != null) {
						callback.onError();
					}
				}
			}
		});
	}

	public List<UserMsg> getPendingMsgs(String roomId) {
		return DBPendingMsg.getAllOfRoom(db, roomId);
	}

	public UserMsg getPendingMsg(Long pendingId) {
		return DBPendingMsg.get(db, pendingId);
	}

	/**
	 * send***Msg()のonErrorとonErrorDueToContainingNGWordで
	 * 得られたパラメータを入力として PendingMsg から送信を試行します。
	 *
	 * @param pendingMsgId send***Msg()のcallbackで得られたパラメータ
	 */
	public void sendPendingMsg(final long pendingMsgId, String senderName, final SendPendingMsgCallback callback) {
		// Everything is resent as stored: room, body, type, data, recipients and extra come from
		// the row, and only senderName is supplied fresh.
		final UserMsg msg = DBPendingMsg.get(db, pendingMsgId);
		if (msg == null) {
			if (callback != null) {
				callback.onErrorDueToPendingMsgNotFound(pendingMsgId);
			}
		} else {
			SendingMsgs.add(pendingMsgId);
			KcChatCallback chatCallback = new KcChatCallback() {
				@Override
				public void onOK(String msgId, int srvUnixtime) {
					// The row is deleted only on success; on failure it stays so the retry can be
					// repeated.
					deletePendingMsg(msg.getPendingId());
					SendingMsgs.remove(pendingMsgId);
					if (callback != null) {
						callback.onSuccess(msgId, srvUnixtime);
					}
				}

				@Override
				public void onNG(int reason) {
					SendingMsgs.remove(pendingMsgId);
					// 501: NGワードを含む
					if (reason == 501) {
						DBPendingMsg.setContainsNGWord(db, pendingMsgId);
						if (callback != null) {
							callback.onErrorDueToContainingNGWord(pendingMsgId);
						}
					} else {
						if (callback != null) {
							callback.onError(pendingMsgId);
						}
					}
				}
			};
			// This calls the client directly, so unlike send() no new pending row and no analytics
			// event are created.
			client.chat(msg.getRoomId(), msg.getBody(), msg.getType(), msg.getData(), msg.getToUsers(), senderName, msg.getExtra(), chatCallback);
		}
	}

	/**
	 * Removes the pending row whether or not a send is still in flight.
	 */
	public void deletePendingMsg(long pendingMsgId) {
		DBPendingMsg.delete(db, pendingMsgId);
	}

	/** read する (既読通知済みのメッセージは無視される) */
	public void read(final String roomId, final Callback callback) {
		// Collects the stored messages this user has not yet reported as read. An empty result
		// succeeds without a network call.
		List<String> lstMsgIds = DBMsg.findReadUnnotified(db, roomId, getMyUserId());
		final String[] arrMsgIds = lstMsgIds.toArray(new String[lstMsgIds.size()]);

		if (arrMsgIds.length == 0) {
			if (callback != null) {
				callback.onSuccess();
			}
		} else {
			onlineRead(roomId, arrMsgIds, callback);
		}
	}

	/**
	 * ログイン直後、オフラインでread処理したメッセージIDのサーバへの反映
	 */
	private void readAfterLogin() {
		// Offline reads are grouped by room and sent as one request per room. Each room's saved
		// IDs are cleared only when its own request succeeds.
		Map<String, List<String>> roomsMsgs = DBOfflineReadMsg.getAllRoomsAndMsgs(db);
		for (final String roomId : roomsMsgs.keySet()) {
			List<String> msgIds = roomsMsgs.get(roomId);
			final String arrMsgIds[] = msgIds.toArray(new String[msgIds.size()]);
			onlineRead(roomId, arrMsgIds, new Callback() {
				@Override
				public void onSuccess() {
					DBOfflineReadMsg.clearRoom(db, roomId);
				}

				@Override
				public void onError() {
					// オフライン既読として残るので次回ログイン時に再送される
				}
			});
		}
	}

	/** オンラインの状態でreadする (成功時に既読通知済みフラグが立つ) */
	private void onlineRead(final String roomId, final String[] arrMsgIds, final Callback callback) {
		// The read-notified flags are set only after the server acknowledges.
		client.read(roomId, arrMsgIds, new KcCallback() {
			@Override
			public void onOK() {
				//フラグを立てる
				db.beginTransaction();
				try {
					for (String msgId : arrMsgIds) {
						// All flags are set in one transaction, so a failure part way leaves none
						// of them set.
						DBMsg.setReadNotified(db, msgId, getMyUserId());
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onNG(int reason) {
				// On failure the IDs are saved as offline reads, so readAfterLogin sends them
				// again at the next login, whether this was a live read or a replay.
				DBOfflineReadMsg.save(db, roomId, arrMsgIds);
				if (callback != null) {
					callback.onError();
				}
			}
		});
	}

	public void clearUnreadCount(final String roomId, final Callback callback) {
		// Both local counters are zeroed before the server call, so the local count is zero at
		// once whatever the outcome.
		DBSubscribedRoom.resetUnreadCount(db, roomId);
		DBSubscribedRoom.resetUnreadCount2(db, roomId);
		client.clearUnreadCount(roomId, new KcCallback() {
			@Override
			public void onOK() {
				if (callback != null) {
					callback.onSuccess();
				}
			}

			@Override
			public void onNG(int reason) {
				// On failure the latest local message ID is queued as an offline clear. Login
				// sends the queued clears and then empties the queue.
				String latestMsgId = DBMsg.getLatestMsgIdOfRoom(db, roomId);
				if (latestMsgId != null) {
					DBOfflineClearUnreadCount.save(db, roomId, latestMsgId);
				}
				if (callback != null) {
					callback.onError();
				}
			}
		});
	}

	/** 既読数（ユーザ一覧）取得 */
	public void getMsgsReadMembersData(final String roomId, final List<String> messageIds, final RetrieveMsgsReadMembersDataCallback callback) {
		// Filled by the local lookup with the IDs whose cached readers are missing or out of date.
		final List<String> expiredMessageIds = new ArrayList<>();
		final Map<String, List<Pair<String, Date>>> ret = getMsgsReadMembersData_local(roomId, messageIds, expiredMessageIds);
		// 期限切れのものがまったくない場合はサーバからとる必要なし
		if (expiredMessageIds.size() == 0) {
			if (callback != null) {
				callback.onSuccess(ret);
			}
		} else {
			// Only the expired IDs are requested. After the reply is stored, the local result is
			// rebuilt for every requested ID.
			client.getMsgReadMembers(roomId, expiredMessageIds, new KcGetMsgReadMembersCallback() {
				@Override
				public void onOK(String readUpdateId, List<MsgReadMembers> datas) {
					DBMsgReadMembers.update(db, roomId, readUpdateId, datas, false);
					if (callback != null) {
						callback.onSuccess(getMsgsReadMembersData_local(roomId, messageIds, new ArrayList<String>()));
					}
				}

				@Override
				public void onNG(int reason) {
					// エラー時もローカルのデータを返す
					if (callback != null) {
						// Errors still report success with the local data, which may be out of
						// date or empty.
						callback.onSuccess(getMsgsReadMembersData_local(roomId, messageIds, new ArrayList<String>()));
					}
				}
			});
		}
	}

	/** メッセージ既読ごとのユーザID/時間取得（ローカルのみ） */
	private Map<String, List<Pair<String, Date>>> getMsgsReadMembersData_local(String roomId, List<String> messageIds, List<String> expiredMessageIds) {
		// A message's cached readers are current only when their readUpdateId equals the room's
		// stored readUpdateId. IDs with no row, no readUpdateId, or a different one go into
		// expiredMessageIds; in the last two cases the cached readers are still returned. For
		// example, three IDs with a matching row, an outdated row and no row give one current ID
		// and two expired ones.
		String oldRoomReadUpdateId = DBMsgReadMembers.getRoomReadUpdateId(db, roomId);
		// expiredMessageIds is an output list and is emptied first.
		expiredMessageIds.clear();
		Map<String, List<Pair<String, Date>>> ret = new HashMap<>();
		Map<String, MsgReadMembers> datas = DBMsgReadMembers.findReadMembers(db, roomId, messageIds);
		for (String msgId : messageIds) {
			// Every requested ID gets an entry, which stays an empty list when nothing is cached.
			ret.put(msgId, new ArrayList<Pair<String, Date>>());
			MsgReadMembers data = datas.get(msgId);
			if (data == null) {
				expiredMessageIds.add(msgId);
				continue;
			}
			if (data.getReadUpdateId() == null) {
				expiredMessageIds.add(msgId);
				ret.put(msgId, data.getUserIdDates());
				continue;
			}
			if (!TextUtils.equals(data.getReadUpdateId(), oldRoomReadUpdateId)) {
				expiredMessageIds.add(msgId);
				ret.put(msgId, data.getUserIdDates());
				continue;
			}
			ret.put(msgId, data.getUserIdDates());
		}
		return ret;
	}

	/** room から退室する */
	public void leave(final String roomId) {
		// Local data is removed right away without waiting for the server. A failed unsubscribe is
		// queued and sent with the next login.
		client.unsubscribe(roomId, new KcCallback() {
			@Override
			public void onOK() {
			}

			@Override
			public void onNG(int reason) {
				DBOfflineUnsubscribe.save(db, roomId);
			}
		});
		DBSubscribedRoom.delete(db, roomId);
		DBMsg.deleteAllMsgsOfRoom(db, roomId);
		DBPendingMsg.deleteAllOfRoom(db, roomId);
		// onLeave is posted to the background thread, so the listener is called asynchronously and
		// not on the caller's thread.
		functionCallHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onLeave(roomId, getMyUserId());
			}
		});
	}

	/** アプリ名を取得 (接続時のapplicationパラメータ用) */
	private String getApp(Context context) {
		// Returns the package name and versionName joined by a slash, or null when either one
		// cannot be read.
		String packageName = null;
		String versionName = null;
		try {
			packageName = context.getPackageName();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(TAG, "Could not get app name and version", e);
		}
		return packageName == null || versionName == null ? null : packageName + "/" + versionName;
	}

	/**
	 * 全てのオフラインデータを取得し、連結したものを返す
	 * @return 連結文字列
	 */
	private String getAllOfflineData() {
		// Builds a snapshot of the queued unsubscribes and unread-count clears that can be
		// compared as a string. onOpen compares the snapshot from before and after login. Only the
		// unsubscribe IDs are sorted; the clear lists keep their stored order.
		ArrayList<String> offlineUnsubscribeRoomIds = new ArrayList<String>();
		ArrayList<String> offlineClearUnreadCountRoomIds = new ArrayList<String>();
		ArrayList<String> offlineClearUnreadCountMsgIds = new ArrayList<String>();
		DBOfflineUnsubscribe.getAll(db, offlineUnsubscribeRoomIds);
		DBOfflineClearUnreadCount.getAll(db, offlineClearUnreadCountRoomIds, offlineClearUnreadCountMsgIds);
		Collections.sort(offlineUnsubscribeRoomIds);
		return offlineUnsubscribeRoomIds.toString() +
				offlineClearUnreadCountRoomIds.toString() +
				offlineClearUnreadCountMsgIds.toString();
	}

	/**
	 * 非同期リスナを作成して返す
	 * @return 非同期リスナ
	 */
	private AsyncListener makeAsyncListener() {
		// Every socket event goes through this listener: it updates the database first and then
		// calls the app's Listener.
		return new AsyncListener() {
			@Override
			public void onOpen() {
				Log.i(TAG, "onOpen");

				// ログイン前のオフラインデータを取得
				final String oldDatas = getAllOfflineData();

				// ログインコールバック用
				final KcLoginCallback loginCallback = new KcLoginCallback() {
					@Override
					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					public void onOK(final String serverVersion, final String token, final boolean chatEnabled, final boolean pushEnabled, final String domainId, final int permitLevel, final List<String> blockeeIds, final List<PrivateRoom> privateRooms) {
						Log.i(TAG, "Login OK");

						// ログイン完了時のオフラインデータ
						String newDatas = getAllOfflineData();

						// ログイン中にオフラインデータが変更された場合、ログインをやり直す
						if (!oldDatas.equals(newDatas)) {
							// The queues sent with the login were captured before it. If they
							// changed meanwhile, the server never saw the new entries and the
							// queue reset below would lose them, so the session is dropped and
							// started again after 1000 ms.
							Log.w(TAG, "Relogin (Offline data was modified)");
							// 一度切る
							disconnect();
							// 1000ms後接続 (再接続)
							reconnectHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// connect() clears the forcedOffline that disconnect set above
									// and restarts the backoff.
									connect();
								}
							}, 1000);
						} else {
							// 指数バックオフリセット
							exponentialBackoff.reset();

							// Collects the rooms whose readUpdateId differs from the stored one;
							// they are reported to the listener after login.
							final List<String> maRoomReadUpdateIdChangedRoomIds = new ArrayList<String>();
							try {
								// DB初期化
								if (Build.VERSION.SDK_INT >= 11) {
									// A non-exclusive transaction is used when the API level is 11
									// or higher, and a plain one otherwise.
									db.beginTransactionNonExclusive();
								} else {
									db.beginTransaction();
								}
								try {
									DBUser.updateAtLogin(db, token, chatEnabled, pushEnabled, domainId, permitLevel);
									DBBlockee.reset(db, blockeeIds);

									// All stored messages are first marked as possible gaps. The
									// fetch and fill logic then treats them as unverified until
									// the server confirms them.
									DBMsg.setMayBeGap(db);
									for (PrivateRoom r : privateRooms) {
										// 未subscribeのものはメッセージ / pendingメッセージ削除
										if (DBSubscribedRoom.getOne(db, r.getId()) == null) {
											// Rooms the server lists but that are not in the local
											// subscribed table lose their old messages and pending
											// rows before the latest ones are inserted.
											DBMsg.deleteAllMsgsOfRoom(db, r.getId());
											DBPendingMsg.deleteAllOfRoom(db, r.getId());
										}

										DBMsg.insert(db, r.getLatestMsgs());
										String oldReadUpdateId = DBMsgReadMembers.getRoomReadUpdateId(db, r.getId());
										if (!TextUtils.equals(oldReadUpdateId, r.getReadUpdateId())) {
											maRoomReadUpdateIdChangedRoomIds.add(r.getId());
										}
										// The new room readUpdateId is stored with no per-message
										// data, so cached readers with the old ID count as expired
										// in getMsgsReadMembersData_local.
										DBMsgReadMembers.update(db, r.getId(), r.getReadUpdateId(), Collections.<MsgReadMembers>emptyList(), false);
									}

									// The subscribed table is replaced with the server's room
									// list.
									DBSubscribedRoom.reset(db, privateRooms);

									// The queued offline actions were sent with the login, so
									// their queues are emptied inside the same transaction.
									DBOfflineClearHistory.reset(db);
									DBOfflineUnsubscribe.reset(db);
									DBOfflineClearUnreadCount.reset(db);

									// 期限切れメッセージの削除
									if (msgExpireSec > 0) {
										// With the default msgExpireSec of 0, no messages are
										// expired.
										DBMsg.expire(db, msgExpireSec);
									}

									db.setTransactionSuccessful();
								} finally {
									db.endTransaction();
								}

								// 登録されていないPushTokenを登録する
								PushToken pushToken = DBPushToken.get(db);
								// A token that is stored but not yet registered, for example after
								// setAccount or after being given while offline, is sent now.
								if (pushToken != null && !pushToken.isRegistered()) {
									registerRememberedPushToken(pushToken.getToken());
								}
							} finally {
								// 状態入れ替え
								synchronized (KONNECT.this) {
									// connecting is cleared in finally, so a database failure
									// cannot leave the flag stuck and block later connects.
									connecting = false;
								}
							}

							synchronized (KONNECT.this) {
								// online is set only after the database has been rebuilt, so calls
								// that check isOnline see fresh local data.
								online = true;
							}

							// With gap filling disabled, the listener is told at once. Otherwise
							// onLoginSuccess waits until every room's gaps are filled, and any
							// failure becomes onLoginError, in which case the offline reads are
							// not sent.
							if (disableFillingAllMsgGapsInRoom) {
								// リスナ
								listener.onLoginSuccess(serverVersion, chatEnabled, pushEnabled, blockeeIds, getAllRooms());

								// オフライン時の既読をサーバに反映させる
								readAfterLogin();
							} else {
								fillAllRoomsMsgGap(new Callback() {
									@Override
									public void onSuccess() {
										// リスナ
										listener.onLoginSuccess(serverVersion, chatEnabled, pushEnabled, blockeeIds, getAllRooms());

										// オフライン時の既読をサーバに反映させる
										readAfterLogin();
									}

									@Override
									public void onError() {
										// リスナ
										listener.onLoginError();
									}
								});
							}

							// These notifications are sent right after the branch above has
							// started, so with gap filling enabled they can arrive before
							// onLoginSuccess.
							for (String roomId : maRoomReadUpdateIdChangedRoomIds) {
								listener.onRoomReadUpdateIdChanged(roomId);
							}
						}
					}

					@Override
					public void onNG(int reason) {
						Log.w(TAG, "Login NG, error: " + reason);

						synchronized (this) {
							connecting = false;
						}

						// 認証関連
						if (isAccountRelated(reason)) {
							// Reason 3 reports a suspension, 1 a general login error and 2 a wrong
							// password; 101 also counts as account related but gets no listener
							// call. Every account-related failure ends with disconnect(), so there
							// is no automatic reconnect.
							if (reason == 3) {
								listener.onSuspendedByAdmin();
								// 再接続はしない
								disconnect();
							} else {
								if (reason == 1) {
									listener.onLoginError();
								} else if (reason == 2) {
									listener.onWrongPassword();
								}
								disconnect();
							}
						}
						// サーバ関連
						else {
							// Any other reason is treated as a server problem, and 50 means
							// maintenance. Only the client is closed, so onClose reconnects with
							// backoff.
							if (reason == 50) {
								listener.onServerMaintenance();
							} else {
								listener.onLoginError();
							}
							client.disconnect();
						}
					}
				};

				KcCheckVersionCallback checkVersionCallback = new KcCheckVersionCallback() {
					@Override
					public void onOK(String serverVersion) {
						loginWithSavedCredentials(loginCallback);
					}

					@Override
					public void onNG(String serverVersion) {
						// A rejected version disconnects with forcedOffline set, so nothing
						// reconnects. A failed check only closes the client and is retried.
						disconnect(); // 再接続なし
					}

					@Override
					public void onNG(int reason) {
						client.disconnect();
					}
				};

				// enableVersionCheck starts false and is not changed here, so login normally
				// begins at once.
				if (enableVersionCheck) {
					// バージョンチェック
					Log.i(TAG, "checkVersion");
					client.checkVersion(checkVersionCallback);
				} else {
					// ログイン (バージョンチェックへ進まない)
					loginWithSavedCredentials(loginCallback);
				}
			}

			@Override
			public void onClose() {
				Log.i(TAG, "onClose");

				synchronized (this) {
					// Both flags are cleared so reconnectIfNecessary sees an idle state; it still
					// does nothing while forcedOffline is set.
					online = false;
					connecting = false;
				}

				listener.onClose();

				// Called after the listener, so a reconnect is scheduled even when the app reacts
				// to onClose.
				reconnectIfNecessary();
			}

			@Override
			public void onChat(Msg msg) {
				// With ignoreSystemMsgUserRead set, read notices are dropped entirely: they are
				// neither stored nor reported.
				if (msg instanceof ReadMsg && ignoreSystemMsgUserRead) {
					// 既読のシステムメッセージは無視する
				} else {
					// DBに保存
					db.beginTransaction();
					Msg targetMsg = null;
					try {
						DBMsg.insert(db, msg);
						if (msg instanceof UserMsg) {
							boolean myMsg = TextUtils.equals(msg.getUserId(), getMyUserId());
							// The unread counter grows only for other users' messages. The second
							// counter also grows when this user is among the recipients.
							if (!myMsg) { // 自分の投稿は未読数を増やさない
								DBSubscribedRoom.incUnreadCount(db, msg.getRoomId());
								if (Arrays.asList(msg.getToUsers()).contains(getMyUserId())) {
									DBSubscribedRoom.incUnreadCount2(db, msg.getRoomId());
								}
							}
						}
						if (msg.getOriginMsg() != null) {
							// For read, delete and modify notices, the original message is looked
							// up inside the same transaction, after the notice was inserted, so
							// the listener gets the stored target.
							targetMsg = DBMsg.find(db, msg.getRoomId(), msg.getOriginMsg());
						}
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
					// リスナ
					if (msg instanceof ReadMsg) {
						// A notice whose target is not stored locally, or is not a user message,
						// produces no callback.
						if (targetMsg != null && targetMsg instanceof UserMsg) {
							listener.onMsgRead((UserMsg)targetMsg);
						}
					} else if (msg instanceof DeletedMsg) {
						if (targetMsg != null && targetMsg instanceof UserMsg) {
							listener.onMsgDeleted((UserMsg)targetMsg);
						}
					} else if (msg instanceof ModifiedMsg) {
						if (targetMsg != null && targetMsg instanceof UserMsg) {
							listener.onMsgModified((UserMsg)targetMsg);
						}
					} else {
						// Any other message type, including read notices when they are not
						// ignored, falls through to the checks above; only new messages reach
						// onMsg.
						listener.onMsg(msg);
					}
				}
			}

			@Override
			public void onPrivateRoomUserAdded(String roomId, String userId, boolean online, String addUserId) {
				// The member row is stored with the online state from the event before the
				// listener hears of the join.
				DBPrivateRoomSubscriber.insert(db, roomId, userId, online);

				// リスナ
				listener.onJoin(roomId, userId, addUserId);
			}

			@Override
			public void onPrivateRoomMeAdded(String roomId, boolean isPrivate, boolean oneToOne, String world, String domainId, List<String> otherUserIds, List<Boolean> otherUserOnlines, String addUserId) {
				// Any existing local data for the room is cleared before the room is recreated
				// from the event.
				DBSubscribedRoom.delete(db, roomId); // 念のため既存のルームのデータを削除してから作り直す
				DBMsg.deleteAllMsgsOfRoom(db, roomId);
				DBPendingMsg.deleteAllOfRoom(db, roomId);
				DBSubscribedRoom.createPrivateRoom(db, roomId, isPrivate, oneToOne, world, domainId, otherUserIds, otherUserOnlines);

				// リスナ
				listener.onJoin(roomId, getMyUserId(), addUserId);
			}

			@Override
			public void onPrivateRoomUserRemoved(String roomId, String userId) {
				DBPrivateRoomSubscriber.delete(db, roomId, userId);
				// When the removed user is this user, the room, its messages and its pending rows
				// are deleted locally as well.
				if (TextUtils.equals(getMyUserId(), userId)) {
					DBSubscribedRoom.delete(db, roomId);
					DBMsg.deleteAllMsgsOfRoom(db, roomId);
					DBPendingMsg.deleteAllOfRoom(db, roomId);
				}

				// リスナ
				listener.onLeave(roomId, userId);
			}

			@Override
			public void onPrivateRoomUserOnline(String roomId, String userId) {
				// Only the stored member row changes; the Listener has no online/offline callback.
				DBPrivateRoomSubscriber.updateUserOnlineStatus(db, roomId, userId, true);
				// リスナは通知しない
			}

			@Override
			public void onPrivateRoomUserOffline(String roomId, String userId) {
				DBPrivateRoomSubscriber.updateUserOnlineStatus(db, roomId, userId, false);
				// リスナは通知しない
			}

			@Override
			public void onPrivateRoomInfoUpdated(String roomId, RoomInfo roomInfo) {
				// old is an empty RoomInfo when the room is not stored locally.
				RoomInfo old = new RoomInfo();
				Room r = DBSubscribedRoom.getOne(db, roomId);
				if (r != null) {
					old = r.getRoomInfo();
				}
				DBSubscribedRoom.updateRoomInfo(db, roomId, roomInfo);
				// リスナ
				listener.onRoomInfoUpdated(roomId, roomInfo, old);
			}

			@Override
			public void onMsgReadMembersChanged(String roomId, String msgId, String readUpdateId, List<Pair<String, Date>> userIdDates) {
				MsgReadMembers readMembersData = new MsgReadMembers();
				readMembersData.setMessageId(msgId);
				readMembersData.setReadUpdateId(readUpdateId);
				readMembersData.setUserIdDates(userIdDates);
				// The event's readUpdateId is stored together with this message's readers, so
				// getMsgsReadMembersData can then serve the message from local data.
				DBMsgReadMembers.update(db, roomId, readUpdateId, Arrays.asList(readMembersData), true);
				listener.onRoomReadUpdateIdChanged(roomId);
			}
		};
	}

	/**
	 * ログインエラーがアカウント関連によるものかどうかの判定をするメソッド
	 * @param reason エラー理由
	 * @return アカウント関連ならtrue
	 */
	private boolean isAccountRelated(int reason) {
		// These are the codes that stop reconnects: 1, 2 and 3 from the server, and 101 raised
		// locally when no credentials are stored.
		return 	reason == 1 ||
				reason == 2 ||
				reason == 3 ||
				reason == 101;
	}

	/**
	 * ネットワークに接続しているかどうかを返す
	 * @param context コンテキスト
	 * @return 接続していればtrue
	 */
	private static boolean hasNet(Context context) {
		// Wi-Fi is checked first, then mobile, then the active network; any one connected network
		// is enough.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetwork != null && wifiNetwork.isConnected()) {
			return true;
		}
		NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileNetwork != null && mobileNetwork.isConnected()) {
			return true;
		}
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * 接続必要ならする
	 * @return 接続処理を始めたか否か
	 */
	private boolean connectIfNecessary() {
		boolean ret = false;
		boolean havingNet = hasNet(mContext);
		Log.i(TAG, "connectIfNecessary: havingNet=" + havingNet + ", forceOffline=" + forcedOffline + ", online=" + online + ", connecting=" + connecting);
		synchronized (this) {
			// All four conditions must hold: not online, no attempt under way, not forced offline,
			// and a network present. connecting is set under the lock so that two callers cannot
			// both start a connection.
			if (!online && !connecting && !forcedOffline && havingNet) {
				connecting = true;
				ret = true;
				Log.i(TAG, "start connect...");
			} else {
				Log.i(TAG, "NOT start connect...");
			}
		}
		if (ret) {
			// client.connect is called outside the lock.
			client.connect();
		}
		return ret;
	}

	/**
	 * 再接続必要ならする
	 * @return 再接続したか否か
	 */
	private boolean reconnectIfNecessary() {
		boolean ret = false;
		boolean havingNet = hasNet(mContext);
		Log.i(TAG, "reconnectIfNecessary: havingNet=" + havingNet + ", forceOffline=" + forcedOffline + ", online=" + online + ", connecting=" + connecting);
		synchronized (this) {
			if (!online && !connecting && !forcedOffline && havingNet) {
				connecting = true;
				ret = true;
				// 指数バックオフ
				int delay = exponentialBackoff.nextDelay();
				Log.i(TAG, "start reconnect: after " + delay + "ms");
				// ディレイドリコネクト
				reconnectHandler.postDelayed(delayedReconnector, delay);
			} else {
				Log.i(TAG, "NOT start reconnect");
			}
		}
		return ret;
	}

	/**
	 * ログインをします
	 * @param callback コールバック
	 */
	private void loginWithSavedCredentials(final KcLoginCallback callback) {
		Log.d(TAG, "loginWithSavedCredentials");
		User me = DBUser.get(db);
		// No stored user fails with reason 101, which onNG treats as account related and answers
		// with disconnect.
		if (me == null) {
			Log.w(TAG, "DBUser is empty");
			callback.onNG(101);
		} else {
			String token = me.getToken();
			String userId = me.getId();
			String tenantId = me.getTenantId();

			if (token == null && userId == null) {
				Log.w(TAG, "DBUser token is null && userId is null");
				// A stored row with neither token nor user ID fails the same way; either one is
				// enough to try a login.
				callback.onNG(101);
			} else {
				String password = me.getPassword();

		  		List<String> clearHistoryRoomIds = new ArrayList<String>();
		  		List<String> clearHistoryLastMsgIds = new ArrayList<String>();
		  		// The queued offline actions are read here and sent with the login request, and
		  		// onOK empties these queues.
		  		DBOfflineClearHistory.getAll(db, clearHistoryRoomIds, clearHistoryLastMsgIds);

		  		List<String> unsubscribeRoomIds = new ArrayList<String>();
		  		DBOfflineUnsubscribe.getAll(db, unsubscribeRoomIds);

		  		List<String> clearUnreadCountRoomIds = new ArrayList<String>();
		  		List<String> clearUnreadCountMsgIds = new ArrayList<String>();
		  		DBOfflineClearUnreadCount.getAll(db, clearUnreadCountRoomIds, clearUnreadCountMsgIds);

		  		// The analytics user is set and a connected event is flushed before the login
		  		// request is sent.
		  		KONNECTMixpanel.getInstance().identify(userId);
				KONNECTMixpanel.getInstance().track("connected", new JSONObject());
				KONNECTMixpanel.getInstance().flush();
				client.login(token, userId, password, tenantId, callback,
		  				clearHistoryRoomIds, clearHistoryLastMsgIds, unsubscribeRoomIds,
		  				clearUnreadCountRoomIds, clearUnreadCountMsgIds);
			}
		}
	}

	/**
	 * Push Tokenを登録します
	 * @param pushToken Push Token
	 */
	private void registerRememberedPushToken(String pushToken) {
		Log.d(TAG, "registerRememberedPushToken");
		client.registerPushToken(pushToken, new KcCallback(){
			@Override
			public void onOK() {
				Log.i(TAG, "registerPushToken OK");
				// Marking the token as registered stops it from being sent again at the next
				// login; a failure leaves it unregistered so login retries it.
				DBPushToken.setRegistered(db);
			}

			@Override
			public void onNG(int reason) {
				Log.e(TAG, "registerPushToken NG (resend at next login): error = " + reason);
			}
		});
	}

	public Controller upload(InputStream uploadData, String roomId, String filename, final UploadCallback callback) {
		// The stream is sent as the multipart part file under the given filename, with roomId as a
		// text field. uploadData adds the auth fields.
		Map<String, InputStreamBody> multiPartFileParam = new LinkedHashMap<String, InputStreamBody>();
		multiPartFileParam.put("file", new InputStreamBody(uploadData, filename));
		Map<String, String> multiPartStringParams = new LinkedHashMap<String, String>();
		multiPartStringParams.put("roomId", roomId);
		return uploadData(uploadUrl, multiPartFileParam, multiPartStringParams, callback);
	}

	private Controller uploadData(String url, Map<String, InputStreamBody> multiPartFileParam, Map<String, String> multiPartStringParams, UploadCallback callback) {
		setApiAuthParams(multiPartStringParams);
		return UploadEngine.upload(url, multiPartFileParam, multiPartStringParams, true, validateSSLCertificate, callback);
	}

	private void setApiAuthParams(Map<String, String> httpParams) {
		User me = getMe();

		// getMe() is dereferenced, so uploads, downloads and deletes all need a stored user row.
		httpParams.put("auth_userId", me.getId());
		httpParams.put("auth_cookie", me.getToken());
		httpParams.put("auth_tenantId", me.getTenantId());
	}

	public void download(String serverFileId, OutputStream output, final DownloadCallback callback) {
		Map<String, String> httpParams = new LinkedHashMap<String, String>();
		// The file ID is sent as the id parameter and also serves as the cache key for
		// DownloadEngine.
		httpParams.put("id", serverFileId);
		downloadData(downloadUrl, serverFileId, output, httpParams, callback);
	}

	private void downloadData(String url, String fileCacheKey, OutputStream output, Map<String, String> httpParams, final DownloadCallback callback) {
		// The JUnit asserts throw at runtime for an empty cache key or a null output stream.
		Assert.assertFalse(TextUtils.isEmpty(fileCacheKey));
		Assert.assertNotNull(output);

		setApiAuthParams(httpParams);
		DownloadEngine.download(mContext, fileCacheKey, output, url, httpParams, validateSSLCertificate, callback);
	}

	public void getRoomBgImg(String roomId, String uniqueKey, OutputStream output, final DownloadCallback callback) {
		Map<String, String> httpParams = new LinkedHashMap<String, String>();
		// The room ID is part of the URL, so no id parameter is sent; uniqueKey is the cache key.
		downloadData(getRoomBgImgUrl(roomId), uniqueKey, output, httpParams, callback);
	}

	public void getRoomIcon(String roomId, String uniqueKey, OutputStream output, final DownloadCallback callback) {
		Map<String, String> httpParams = new LinkedHashMap<String, String>();
		downloadData(getRoomIconUrl(roomId), uniqueKey, output, httpParams, callback);
	}

	public Controller setRoomBgImg(String roomId, InputStream uploadData, UploadCallback callback) {
		Map<String, InputStreamBody> multiPartFileParam = new LinkedHashMap<String, InputStreamBody>();
		// The image goes under the part name data, and the reply is checked for a JSON error
		// field.
		multiPartFileParam.put("data", new InputStreamBody(uploadData, "roomBgImg"));
		Map<String, String> httpParams = new LinkedHashMap<String, String>();
		UploadCallback hookCallback = createJsonReplyCheckUploadCallback("setRoomBgImg", callback);
		return uploadData(getRoomBgImgUrl(roomId), multiPartFileParam, httpParams, hookCallback);
	}

	public Controller setRoomIcon(String roomId, InputStream uploadData, UploadCallback callback) {
		Map<String, InputStreamBody> multiPartFileParam = new LinkedHashMap<String, InputStreamBody>();
		multiPartFileParam.put("data", new InputStreamBody(uploadData, "roomIcon"));
		Map<String, String> httpParams = new LinkedHashMap<String, String>();
		final UploadCallback hookCallback = createJsonReplyCheckUploadCallback("setRoomIcon", callback);
		return uploadData(getRoomIconUrl(roomId), multiPartFileParam, httpParams, hookCallback);
	}

	/**
	 * Wraps a caller's callback: progress, cancel and error pass straight through. Success is
	 * reported only when the reply JSON has error 0, and then with an empty ID.
	 */
	private UploadCallback createJsonReplyCheckUploadCallback(final String comment, final UploadCallback callback) {
		return new UploadCallback() {
			@Override
			public void onProgress(long transferred) {
				callback.onProgress(transferred);
			}

			@Override
			public void onCancel() {
				callback.onCancel();
			}

			@Override
			public void onError() {
				callback.onError();
			}

			@Override
			public void onSuccess(String result) {
				if (checkApiReplyJson(comment, result)) {
					callback.onSuccess("");
				} else {
					callback.onError();
				}
			}
		};
	}

	private boolean checkApiReplyJson(String comment, String reply) {
		boolean ok;
		try {
			// Only an integer error field equal to 0 counts as success. A missing field, any other
			// value or a reply that is not JSON counts as failure.
			ok = new JSONObject(reply).getInt("error") == 0;
			if (!ok) {
				Log.w(TAG, comment + "error on reply[" + reply + "]");
			}
		} catch (JSONException e) {
			Log.e(TAG, comment + ": json error on reply[" + reply + "]");
			ok = false;
		}
		return ok;
	}

	public void deleteRoomBgImg(String roomId, final HttpCallback callback) {
		Map<String, String> httpParams = new LinkedHashMap<String, String>();

		setApiAuthParams(httpParams);
		HttpCallback hookCallback = createJsonReplyCheckHttpCallback("deleteRoomBgImg", callback);
		// An HTTP DELETE with the auth parameters; success needs both status 200 and error 0 in
		// the body.
		HttpEngine.execute("DELETE", getRoomBgImgUrl(roomId), httpParams, validateSSLCertificate, hookCallback);
	}

	public void deleteRoomIcon(String roomId, final HttpCallback callback) {
		Map<String, String> httpParams = new LinkedHashMap<String, String>();

		setApiAuthParams(httpParams);
		HttpCallback hookCallback = createJsonReplyCheckHttpCallback("deleteRoomIcon", callback);
		HttpEngine.execute("DELETE", getRoomIconUrl(roomId), httpParams, validateSSLCertificate, hookCallback);
	}

	private HttpCallback createJsonReplyCheckHttpCallback(final String comment, final HttpCallback callback) {
		return new HttpCallback() {
			@Override
			public void onError() {
				callback.onError();
			}

			@Override
			public void onSuccess(int code, String result) {
				// A status other than 200 is an error even when the body would parse.
				if (code != HttpURLConnection.HTTP_OK) {
					Log.e(TAG, comment + ": http status code = " + code);
					callback.onError();
				} else if (checkApiReplyJson(comment, result)) {
					callback.onSuccess(code, result);
				} else {
					callback.onError();
				}
			}
		};
	}

	private String getDownloadUrl(String wsUri) {
		return getProtocol(wsUri) + getHost(wsUri) + "/userapi/download";
	}

	private String getUploadUrl(String wsUri) {
		return getProtocol(wsUri) + getHost(wsUri) + "/userapi/upload";
	}

	private String getRoomIconUrl(String roomId) {
		return getProtocol(wsUrl) + getHost(wsUrl) + "/userapi/roomIcon/" + roomId;
	}

	private String getRoomBgImgUrl(String roomId) {
		return getProtocol(wsUrl) + getHost(wsUrl) + "/userapi/roomBgImg/" + roomId;
	}

	private String getProtocol(String wsUri) {
		// wss maps to https and anything else to http; a null URI gives an empty scheme.
		return wsUri == null ? "" : wsUri.startsWith("wss://") ? "https://" : "http://";
	}

	private String getHost(String wsUri) {
		Pattern p = Pattern.compile("^wss?://([^/]+)/?.*$");
		Matcher m = p.matcher(wsUri);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * ルームの未読数を取得する
	 * @param roomId ルームID
	 * @return 未読数
	 */
	public int getRoomUnreadCount(String roomId) {
		return DBSubscribedRoom.getUnreadCount(db, roomId);
	}

	/**
	 * ルームの自分宛て未読数を取得する
	 * @param roomId ルームID
	 * @return 自分宛て未読数
	 */
	public int getRoomUnreadCount2(String roomId) {
		// The second counter counts only the messages addressed to this user, as incremented in
		// onChat.
		return DBSubscribedRoom.getUnreadCount2(db, roomId);
	}

	/**
	 * メッセージの既読数を取得する
	 * @param msgId メッセージID
	 * @return 既読数
	 */
	public int getMessageReadCount(String msgId) {
		// Reads the locally stored count; there is no server call.
		return DBMsg.getReadCount(db, msgId);
	}
}
