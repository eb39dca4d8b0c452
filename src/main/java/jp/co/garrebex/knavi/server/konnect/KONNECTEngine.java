/*
 * Keeps one lazily created KONNECT chat client and exposes it as photo comment operations, with
 * each photo id used as a public room id. App events for network, foreground and background, and
 * login drive connect and disconnect. Login results set the online flag and post chat online or
 * offline events. After a successful login, a serialized sequence finds the private one-to-one
 * notification room, leaves other rooms on the first login, stores that room's messages as
 * notifications, then announces being online and registers for push. Incoming messages in that
 * room become notifications and other user messages are posted as new comments, while caller
 * callbacks for comment operations are moved onto the main thread.
 */
package jp.co.garrebex.knavi.server.konnect;

import android.text.TextUtils;
import android.util.Log;

import com.datdo.mobilib.event.MblCommonEvents;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;
import com.datdo.mobilib.util.MblSerializer;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.obbetec.konnect.KONNECT;
import jp.co.obbetec.konnect.Msg;
import jp.co.obbetec.konnect.Room;
import jp.co.obbetec.konnect.RoomInfo;
import jp.co.obbetec.konnect.UserMsg;
import jp.co.garrebex.knavi.engine.ApplicationModeEngine;
import jp.co.garrebex.knavi.gcm.GCMRegistrar;
import jp.co.garrebex.knavi.model.Notification;
import jp.co.garrebex.knavi.model.PrivateNotification;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.Util;

public class KONNECTEngine {

    private static final String TAG = Util.getTag(KONNECTEngine.class);

    /**
     * Created by the first getInstance call; later calls return the same object.
     */
    private static KONNECTEngine sInstance;

    /**
     * Endpoints handed to KONNECT through AdvancedOptions in the constructor.
     */
    private static final String WS_URL = "wss://chat-host.example/ku-proxy-ws/cms/chat";
    private static final String UPLOAD_DATA_URL = "https://chat-host.example/ku-proxy/cms/userapi/upload";
    private static final String DOWNLOAD_DATA_URL = "https://chat-host.example/ku-proxy/cms/userapi/download";

    /**
     * Set true in onLoginSuccess and false in onLoginError, which the wrong-password, suspension,
     * maintenance and close callbacks all route through; read by isOnline.
     */
    private boolean mOnline;
    /**
     * Gets a notification directly when its targetPhoto() equals the notification's target id;
     * when null or not matching, the notification is broadcast as NOTIFICATION_DELIVERED instead.
     */
    private NotificationListener mNotificationListener;
    /**
     * Id of the private one-to-one room in world notify-room, set during onLoginSuccess;
     * msgToPrivateNotification compares each message's room id against it.
     */
    private String mPrivateNotificationRoomId;
    /**
     * Limits the leave-other-rooms step to the first login of this engine instance, so rooms
     * joined later survive reconnects.
     */
    private boolean mFirstLogin = true;

    /**
     * Result of getComments, called on the main thread; onSuccess receives only user messages, and
     * other message kinds are dropped.
     */
    public interface GetAllCommentsCallback {
        public void onSuccess(List<Comment> latestComments);
        public void onError();
    }

    /**
     * Result of join, postComment, editComment and deleteComment, delivered on the main thread in
     * every path shown.
     */
    public interface SimpleCallback {
        public void onSuccess();
        public void onError();
    }

    /**
     * targetPhoto is compared with a notification's target id to decide whether onNotify receives
     * it; onNotify is run on the main thread.
     */
    public interface NotificationListener {
        public String targetPhoto();
        public void onNotify(Notification n);
    }

    /**
     * The first call also initializes KONNECT and subscribes to app events, through the
     * constructor.
     */
    public static KONNECTEngine getInstance() {
        if (sInstance == null) {
            sInstance = new KONNECTEngine();
        }
        return sInstance;
    }

    /**
     * Initializes KONNECT with this engine's listener and endpoints, then subscribes
     * mEventListener; that field is set by its initializer, so it already exists when this body
     * runs.
     */
    private KONNECTEngine() {
        KONNECT.AdvancedOptions op = new KONNECT.AdvancedOptions();
        op.disableFillingAllMsgGapsInRoom = false;
        op.appInfo = "Areadne";
        op.verifyCert = true;
        op.forceCreateNewInstance = true;
        op.wsURL = WS_URL;
        op.uploadDataURL = UPLOAD_DATA_URL;
        op.downloadDataURL = DOWNLOAD_DATA_URL;
        KONNECT.initialize(MblUtils.getCurrentContext(), "chat-host.example", createKONNECTListener(),
                op);
        MblEventCenter.addListener(mEventListener, new String[] { MblCommonEvents.NETWORK_ON,
                MblCommonEvents.NETWORK_OFF, MblCommonEvents.GO_TO_FOREGROUND,
                MblCommonEvents.GO_TO_BACKGROUND, Event.GCM_REGISTER_SUCCESS,
                Event.GCM_REGISTERED, Event.LOGIN_SUCCESS });
    }

    /**
     * Builds the callbacks KONNECT invokes for login state and message traffic; every failure and
     * close callback ends in onLoginError.
     */
    private KONNECT.Listener createKONNECTListener() {
        return new KONNECT.Listener() {

            @Override
            public void onLoginError() {
                mOnline = false;
                MblEventCenter.postEvent(KONNECTEngine.this, Event.CHAT_OFFLINE);
            }

            @Override
            public void onWrongPassword() {
                onLoginError();
            }

            @Override
            public void onSuspendedByAdmin() {
                // The suspension event is posted before the offline event that onLoginError posts.
                MblEventCenter.postEvent(KONNECTEngine.this, Event.USER_SUSPENDED);
                onLoginError();
            }

            @Override
            public void onServerMaintenance() {
                // Flags maintenance mode in the app before going offline.
                ApplicationModeEngine.getInstance().setMaintenance(true);
                onLoginError();
            }

            @Override
            public void onClose() {
                onLoginError();
            }

            @Override
            public void onLoginSuccess(String serverVersion, boolean chatEnabled,
                    boolean pushEnabled, final List<String> blockeeIds, final List<Room> rooms) {

                mOnline = true;

                // serialize sequence of tasks
                MblSerializer serializer = new MblSerializer();

                serializer.run(new MblSerializer.Task() {

                    @Override
                    public void run(Runnable finishCallback) {

                        // Every room except the notification room is collected here, and on first
                        // login all of them are left, keeping only the notification room joined.
                        List<String> roomsToLeave = new ArrayList<String>();
                        for (Room r : rooms) {
                            // A room counts as the notification room when it is private,
                            // one-to-one and in world notify-room; if several match, the last one
                            // in the list wins.
                            if (r.isPrivate() && r.isOneToOne() && TextUtils.equals("notify-room", r.getWorld())) {
                                mPrivateNotificationRoomId = r.getId();
                            } else {
                                roomsToLeave.add(r.getId());
                            }
                        }

                        if (mFirstLogin) {
                            for (String id : roomsToLeave) {
                                KONNECT.getInstance().leave(id);
                            }
                            mFirstLogin = false;
                        }

                        // Lets the serializer start the next task; without it the fetch below
                        // would never run.
                        finishCallback.run();
                    }
                });

                serializer.run(new MblSerializer.Task() {

                    @Override
                    public void run(final Runnable finishCallback) {
                        // Asks for up to Integer.MAX_VALUE / 2 = 1073741823 of the newest
                        // messages, in effect the room's whole history.
                        KONNECT.getInstance().getLatestMsgs(mPrivateNotificationRoomId,
                                Integer.MAX_VALUE / 2, null, new KONNECT.GetLatestMsgsCallback() {

                                    @Override
                                    public void onSuccess(List<Msg> latestMessages) {

                                        final List<PrivateNotification> notifications = new ArrayList<PrivateNotification>();
                                        // A message that fails conversion is logged and skipped,
                                        // so one bad message does not drop the rest.
                                        for (Msg m : latestMessages) {
                                            if (m instanceof UserMsg) {
                                                UserMsg userMsg = (UserMsg) m;
                                                try {
                                                    PrivateNotification n = msgToPrivateNotification(userMsg);
                                                    if (n != null) {
                                                        notifications.add(n);
                                                    }
                                                } catch (Exception e) {
                                                    Log.e(TAG, "", e);
                                                }
                                            }
                                        }
                                        // The upsert runs on a background thread and
                                        // finishCallback runs only after it, so the online event
                                        // in the next task comes after the notifications are
                                        // stored.
                                        MblUtils.executeOnAsyncThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                PrivateNotification.upsert(notifications);
                                                finishCallback.run();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError() {
                                        // A failed fetch still advances to the next task, so going
                                        // online does not depend on loading the notification
                                        // history.
                                        finishCallback.run();
                                    }
                                });
                    }
                });

                serializer.run(new MblSerializer.Task() {

                    // Runs last, after notifications are stored or their fetch has failed.
                    @Override
                    public void run(Runnable finishCallback) {
                        // dispatch event
                        MblEventCenter.postEvent(KONNECTEngine.this, Event.CHAT_ONLINE);

                        // register GCM push token
                        GCMRegistrar.register();
                    }
                });

            }

            @Override
            public void onMsg(Msg msg) {
                // Messages that are not user messages are ignored.
                if (msg instanceof UserMsg) {
                    final UserMsg userMsg = (UserMsg) msg;
                    try {
                        // A message from the notification room becomes a notification; any other
                        // user message is treated as a comment on the photo whose id is its room
                        // id.
                        final PrivateNotification notification = msgToPrivateNotification(userMsg);
                        if (notification != null) {
                            MblUtils.executeOnAsyncThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Stored before delivery, so a receiver that reads the stored
                                    // notifications already finds this one.
                                    PrivateNotification.upsert(notification);
                                    // deliver notification
                                    if (mNotificationListener != null
                                            && TextUtils.equals(mNotificationListener.targetPhoto(),
                                                    notification.getTargetId())) {
                                        // onNotify is handed to the main thread, while the upsert
                                        // above stays on the background thread.
                                        MblUtils.executeOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mNotificationListener.onNotify(notification);
                                            }
                                        });
                                    } else {
                                        // Posted with a null sender, unlike the engine's other
                                        // events.
                                        MblEventCenter.postEvent(null,
                                                Event.NOTIFICATION_DELIVERED, notification);
                                    }
                                }
                            });
                        } else {
                            // Listeners get it as a Comment, whose getPhotoId returns the
                            // message's room id.
                            MblEventCenter.postEvent(KONNECTEngine.this,
                                    Event.CHAT_NEW_COMMENT, new Comment(userMsg));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }
            }

            // Read receipts, membership changes and room info updates are not used by this engine.
            @Override
            public void onMsgRead(UserMsg msg) {
            }

            // Delete and modify events carry a new Comment built from the changed message;
            // Comment.update lets a holder move that message into an existing instance.
            @Override
            public void onMsgDeleted(UserMsg msg) {
                MblEventCenter.postEvent(KONNECTEngine.this,
                        Event.CHAT_COMMENT_DELETED, new Comment(msg));
            }

            @Override
            public void onMsgModified(UserMsg msg) {
                MblEventCenter.postEvent(KONNECTEngine.this,
                        Event.CHAT_COMMENT_MODIFIED, new Comment(msg));
            }

            @Override
            public void onJoin(String roomId, String userId, String inviterId) {
            }

            @Override
            public void onLeave(String roomId, String userId) {
            }

            @Override
            public void onRoomInfoUpdated(String roomId, RoomInfo newInfo, RoomInfo oldInfo) {
            }

            @Override
            public void onRoomReadUpdateIdChanged(String roomId) {
            }
        };
    }

    /**
     * Does nothing until the spot server reports a logged-in user; a later LOGIN_SUCCESS event
     * calls it again. The account is set before each connect, so a changed user id or access token
     * takes effect.
     */
    public void connect() {
        if (SpotServerApi.getInstance().isLoggedIn()) {
            KONNECT.getInstance().setAccount(SpotServerApi.getInstance().getUserId(),
                    SpotServerApi.getInstance().getAccessToken());
            KONNECT.getInstance().connect();
        }
    }

    /**
     * Called when the network goes off or the app goes to the background.
     */
    public void disconnect() {
        KONNECT.getInstance().disconnect();
    }

    /**
     * A photo counts as joined when KONNECT holds a room with its id. An already joined photo
     * reports success at once, still posted to the main thread, so callers see the same threading
     * either way.
     */
    public void join(String photoId, final SimpleCallback callback) {
        if (isJoined(photoId)) {
            if (callback != null) {
                MblUtils.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess();
                    }
                });
            }
        } else {
            // Wraps the caller's callback to move it onto the main thread; with no caller
            // callback, null is passed to KONNECT.
            KONNECT.Callback hookedCallback = null;
            if (callback != null) {
                hookedCallback = new KONNECT.Callback() {

                    @Override
                    public void onSuccess() {
                        MblUtils.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess();
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        MblUtils.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError();
                            }
                        });
                    }
                };
            }
            // Photo comment rooms are public rooms keyed by the photo id.
            KONNECT.getInstance().subscribePublicRoom(photoId, hookedCallback);
        }
    }

    /**
     * Skips the KONNECT call for photos that are not joined.
     */
    public void leave(String photoId) {
        if (isJoined(photoId)) {
            KONNECT.getInstance().leave(photoId);
        }
    }

    public boolean isJoined(String photoId) {
        return KONNECT.getInstance().getRoom(photoId) != null;
    }

    /**
     * Fetches up to 20 messages from the photo's room, passing olderThanId to KONNECT unchanged.
     */
    public void getComments(String photoId, String olderThanId,
            final GetAllCommentsCallback callback) {
        KONNECT.GetLatestMsgsCallback hookedCallback = null;
        if (callback != null) {
            hookedCallback = new KONNECT.GetLatestMsgsCallback() {

                @Override
                public void onSuccess(List<Msg> latestComments) {
                    // The list is built on KONNECT's callback thread and handed to the main thread
                    // only once complete.
                    final List<Comment> result = new ArrayList<Comment>();
                    for (Msg m : latestComments) {
                        if (m instanceof UserMsg) {
                            result.add(new Comment((UserMsg) m));
                        }
                    }
                    MblUtils.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                }

                @Override
                public void onError() {
                    MblUtils.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError();
                        }
                    });
                }
            };
        }
        KONNECT.getInstance().getLatestMsgs(photoId, 20, olderThanId, hookedCallback);
    }

    /**
     * Sends the text to the photo's room under the current user's nickname; the new message id and
     * sending order are dropped, so callers learn only success or failure.
     */
    public void postComment(String photoId, String content, final SimpleCallback callback) {
        KONNECT.SendCallback hookedCallback = null;
        if (callback != null) {
            hookedCallback = new KONNECT.SendCallback() {

                @Override
                public void onSuccess(String messageId, int sendingOrder) {
                    MblUtils.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                }

                @Override
                public void onError(long suspendedDateTime) {
                    MblUtils.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError();
                        }
                    });
                }

                // An NG-word rejection reaches the caller as a plain onError, and neither error
                // path passes suspendedDateTime on.
                @Override
                public void onErrorDueToContainingNGWord(long suspendedDateTime) {
                    onError(suspendedDateTime);
                }
            };
        }
        KONNECT.getInstance().sendTextMsg(content, photoId, null,
                User.getMe().getNickname(), null, hookedCallback);
    }

    /**
     * Changes the message text by id alone, with no room id, unlike deleteComment; Comment objects
     * are not changed here, and the change arrives later through onMsgModified.
     */
    public void editComment(final String commentId, String content,
            final SimpleCallback callback) {
        KONNECT.ModifyMsgCallback hookedCallback = null;
        if (callback != null) {
            hookedCallback = new KONNECT.ModifyMsgCallback() {

                @Override
                public void onSuccess() {
                    MblUtils.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                }

                @Override
                public void onError() {
                    MblUtils.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError();
                        }
                    });
                }

                // An NG-word rejection reaches the caller as a plain onError.
                @Override
                public void onErrorDueToContainingNGWord() {
                    onError();
                }
            };
        }
        KONNECT.getInstance().modifyTextMsg(commentId, content, null, null,
                hookedCallback);
    }

    /**
     * Needs both the photo's room id and the comment id.
     */
    public void deleteComment(String photoId, String commentId,
            final SimpleCallback callback) {
        KONNECT.Callback hookedCallback = null;
        if (callback != null) {
            hookedCallback = new KONNECT.Callback() {

                @Override
                public void onSuccess() {
                    MblUtils.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess();
                        }
                    });
                }

                @Override
                public void onError() {
                    MblUtils.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError();
                        }
                    });
                }
            };
        }
        KONNECT.getInstance().deleteMsg(photoId, commentId, hookedCallback);
    }

    /**
     * Matches event names with == against the same constants passed at registration in the
     * constructor.
     */
    private MblEventListener mEventListener = new MblEventListener() {

        @Override
        public void onEvent(Object sender, String eventName, Object... arguments) {
            // A returning network reconnects only while the app is in the foreground, so a network
            // change in the background leaves the connection closed.
            if (eventName == MblCommonEvents.NETWORK_ON && MblUtils.isAppInForeGround()) {
                // reconnect
                connect();
            }
            if (eventName == MblCommonEvents.NETWORK_OFF) {
                // reconnect later
                disconnect();
            }
            if (eventName == MblCommonEvents.GO_TO_FOREGROUND) {
                // reconnect
                connect();
            }
            if (eventName == MblCommonEvents.GO_TO_BACKGROUND) {
                // reconnect later
                disconnect();
            }
            if (eventName == Event.GCM_REGISTER_SUCCESS || eventName == Event.GCM_REGISTERED) {
                // Both push registration events carry the registration id as their first argument.
                String regId = (String) arguments[0];
                KONNECT.getInstance().registerPushToken(regId);
            }
            if (eventName == Event.LOGIN_SUCCESS) {
                // reconnect
                if (MblUtils.isAppInForeGround()) {
                    connect();
                }
            }
        }
    };

    /**
     * Returns null for messages from any other room, which callers then treat as comments. While
     * the notification room id is still null, TextUtils.equals matches only messages whose room id
     * is also null.
     */
    private PrivateNotification msgToPrivateNotification(UserMsg userMsg) {
        // only messages in the private notification room become notifications
        return TextUtils.equals(userMsg.getRoomId(), mPrivateNotificationRoomId) ? new PrivateNotification(userMsg) : null;
    }

    /**
     * Replaces any previous listener; with null, every notification goes out as a
     * NOTIFICATION_DELIVERED event.
     */
    public void setNotificationListener(NotificationListener notificationListener) {
        this.mNotificationListener = notificationListener;
    }

    public NotificationListener getNotificationListener() {
        return this.mNotificationListener;
    }

    /**
     * Reflects the last login result or failure callback, not a live network check.
     */
    public boolean isOnline() {
        return this.mOnline;
    }

}
