/*
 * Keeps the logged-in user's profile and the spot data in step with the spot server, triggered by
 * app events. A listener registered in the private constructor reacts to login, foreground,
 * network and user-activity events. syncMyProfile and syncSpots queue tasks on one shared
 * MblSerializer, and each task calls its finishCallback on every outcome. Spot sync is
 * incremental: mSpotLastUpdate holds the newest spot timestamp seen, is kept in preferences, and
 * is passed to getAllSpots. resetSpotLastUpdate clears it and the last-sync time so the next sync
 * starts from zero.
 */
package jp.co.garrebex.knavi.server.sync;

import android.annotation.SuppressLint;
import android.util.Log;

import com.datdo.mobilib.event.MblCommonEvents;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;
import com.datdo.mobilib.event.MblStrongEventListener;
import com.datdo.mobilib.util.MblSerializer;
import com.datdo.mobilib.util.MblUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.garrebex.knavi.model.Notification;
import jp.co.garrebex.knavi.model.PrivateNotification;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.Event;

/**
 * Engine to synchronize data between app and server
 *
 */
@SuppressLint("CommitPrefEdits")
public class SyncEngine {

    public static final String TAG = SyncEngine.class.getSimpleName();
    private static final String PREF_SPOT_LAST_UPDATE = "SyncEngine.last_update";
    private static final String PREF_LAST_SYNC_SPOTS_CALLED = "SyncEngine.last_sync_spots_called";
    private static SyncEngine sInstance;

    private MblEventListener mEventListener = new MblStrongEventListener() {

        // Every event is ignored unless SpotServerApi reports a logged-in user.
        @Override
        public void onEvent(Object sender, String name, Object... params) {
            //if user is logged in, try to sync
            if (SpotServerApi.getInstance().isLoggedIn()) {
                // Names are compared by reference with ==, so the posted name must be the very
                // same String constant used at registration.
                if (name == Event.LOGIN_SUCCESS
                        || name == MblCommonEvents.GO_TO_FOREGROUND
                        || name == MblCommonEvents.NETWORK_ON) {
                    syncMyProfile();
                    syncSpots();
                }

                if (name == Event.USER_REGISTERED
                        || name == Event.PROFILE_UPDATED
                        || name == Event.BEACON_NEW_CHECKIN
                        || name == Event.BEACON_NEW_STAY
                        || name == Event.NEW_COMPLETED_ROUTE
                        || name == Event.NEW_STAMP
                        || name == Event.NEW_MEDAL) {
                    syncMyProfile();
                    Log.d(TAG, "syncMyProfile called");
                }

                if (name == Event.ME_UPLOAD_PHOTO
                        || name == Event.ME_DELETE_PHOTO) {
                    // Waits 5 * 1000 = 5000 ms on the main thread before fetching the profile
                    // again.
                    MblUtils.getMainThreadHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            syncMyProfile();
                            Log.d(TAG, "syncMyProfile called");
                        }
                    }, 5 * 1000);
                }

                if (name == Event.NOTIFICATION_DELIVERED) {
                    // For this event, params[0] must be a Notification.
                    Notification notification = (Notification) params[0];
                    if (notification instanceof PrivateNotification) {
                        PrivateNotification pn = (PrivateNotification) notification;
                        if (pn.getType() == PrivateNotification.Type.MY_PHOTO_LIKED
                                || pn.getType() == PrivateNotification.Type.MY_PHOTO_PICKED_UP
                                || pn.getType() == PrivateNotification.Type.MY_COMMENT_PICKED_UP) {
                            MblUtils.getMainThreadHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    syncMyProfile();
                                    Log.d(TAG, "syncMyProfile called");
                                }
                            }, 5 * 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * The first call builds the engine, which also registers its event listener.
     */
    public static SyncEngine getInstance() {
        if (sInstance == null) {
            sInstance = new SyncEngine();
        }
        return sInstance;
    }

    private final ReentrantLock mSyncSpotsLock = new ReentrantLock();
    /**
     * Set while a spot sync is queued or running, and cleared on both the success path and the
     * error path. It is volatile because it is cleared from the async and callback threads.
     */
    private volatile boolean mSyncronizingSpots = false;
    private long mSpotLastUpdate;
    private MblSerializer mSerializer;

    private SyncEngine() {
        mSerializer = new MblSerializer();
        // Loads the saved timestamp, using 0 when none has been stored.
        mSpotLastUpdate = MblUtils.getPrefs().getLong(PREF_SPOT_LAST_UPDATE, 0);
        MblEventCenter.addListener(mEventListener,
                Event.LOGIN_SUCCESS,
                MblCommonEvents.GO_TO_FOREGROUND,
                MblCommonEvents.NETWORK_ON,
                Event.USER_REGISTERED,
                Event.PROFILE_UPDATED,
                Event.BEACON_NEW_CHECKIN,
                Event.BEACON_NEW_STAY,
                Event.ME_UPLOAD_PHOTO,
                Event.ME_DELETE_PHOTO,
                Event.NOTIFICATION_DELIVERED,
                Event.NEW_COMPLETED_ROUTE);
    }

    private void syncMyProfile() {
        mSerializer.run(new MblSerializer.Task() {
            @Override
            public void run(final Runnable finishCallback) {
                // Fetches a one-element list holding only the current user's id.
                SpotServerApi.getInstance().getUsers(Arrays.asList(SpotServerApi.getInstance().getUserId()), new SpotServerApi.GetManyUsersCallback() {
                    @Override
                    public void onSuccess(final List<User> users) {
                        if (!users.isEmpty()) {
                            // me is read before the upsert, so it still holds the previous medal
                            // data.
                            User me = User.getMe();
                            User.upsert(users.get(0));

                            // new medal
                            if (me != null && me.getMedalCount() != users.get(0).getMedalCount()) {
                                List<Integer> old_ids = me.getMedalIds();
                                List<Integer> new_ids = users.get(0).getMedalIds();
                                // remove(Object) is chosen because id is an Integer, so it removes
                                // by value, not by index. For example, old [1,2] and new [1,2,5]
                                // leave [5], which is posted as NEW_MEDAL.
                                for (Integer id : old_ids) {
                                    new_ids.remove(id);
                                }
                                if (!new_ids.isEmpty()) {
                                    MblEventCenter.postEvent(SyncEngine.this, Event.NEW_MEDAL, new_ids);
                                }
                            }
                            // [END] new medal

                            MblEventCenter.postEvent(SyncEngine.this, Event.SYNCHRONIZED_MY_PROFILE, users.get(0));
                            finishCallback.run();
                        } else {
                            // An empty result goes through onError so the serializer task still
                            // finishes.
                            this.onError("");
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        finishCallback.run();
                    }
                });
            }
        });
    }

    private void syncSpots() {
        Log.d(TAG, "syncSpots called");

        try {
            // The lock makes the check-and-set of mSyncronizingSpots atomic. It is released as
            // soon as the task is queued, and the flag covers the rest of the fetch.
            mSyncSpotsLock.lock();

            long lastSyncSpotsCalled = MblUtils.getPrefs().getLong(PREF_LAST_SYNC_SPOTS_CALLED, 0);
            long now = System.currentTimeMillis();
            long deltaTime = now - lastSyncSpotsCalled;

            // Skips the sync if one is already pending or the last successful sync was under 3000
            // ms ago. For example, a last sync at 10000 and now at 12500 gives 2500, so the call
            // returns. The time is written only on success, so a failed sync does not start this
            // window.
            if (mSyncronizingSpots || deltaTime < 3000) {
                Log.d(TAG, "#syncSpots has just been called, just returns");
                return;
            }

            mSyncronizingSpots = true;

            mSerializer.run(new MblSerializer.Task() {
                @Override
                public void run(final Runnable finishCallback) {
                    SpotServerApi.getInstance().getAllSpots(mSpotLastUpdate, new SpotServerApi.GetManySpotsCallback() {
                        @Override
                        public void onSuccess(final List<Spot> spots) {
                            Log.d(TAG, "syncSpots' onSuccess called");

                            // Keeps the largest timestamp. A stored 100 and spots at 90, 150 and
                            // 120 give 150.
                            for (Spot s : spots) {
                                if (mSpotLastUpdate < s.getLastUpdate()) {
                                    mSpotLastUpdate = s.getLastUpdate();
                                }
                            }

                            long now = System.currentTimeMillis();
                            // commit writes synchronously, so both values are on disk before the
                            // upsert starts.
                            MblUtils.getPrefs().edit().putLong(PREF_SPOT_LAST_UPDATE, mSpotLastUpdate).putLong(PREF_LAST_SYNC_SPOTS_CALLED, now).commit();
                            // Upserting runs off the main thread. The flag is cleared and the task
                            // finished only after the data is written and SYNCHRONIZED_SPOTS is
                            // posted, so no second sync can overlap the write.
                            MblUtils.executeOnAsyncThread(new Runnable() {
                                @Override
                                public void run() {
                                    Spot.upsert(spots);
                                    MblEventCenter.postEvent(SyncEngine.this, Event.SYNCHRONIZED_SPOTS);
                                    mSyncronizingSpots = false;
                                    finishCallback.run();
                                }
                            });
                        }

                        @Override
                        public void onError(String errorMessage) {
                            Log.e(TAG, "syncSpots' onError called");
                            mSyncronizingSpots = false;
                            finishCallback.run();
                        }
                    });
                }
            });

        } finally {
            mSyncSpotsLock.unlock();
        }
    }

    /**
     * Reset time to sync spots earlier
     */
    public void resetSpotLastUpdate() {
        // Zeroing the last-sync time too lets the next syncSpots run at once, bypassing the 3000
        // ms window, and fetch from 0. An in-progress sync still blocks it through
        // mSyncronizingSpots.
        mSpotLastUpdate = 0;
        MblUtils.getPrefs().edit().putLong(PREF_SPOT_LAST_UPDATE, 0).putLong(PREF_LAST_SYNC_SPOTS_CALLED, 0).commit();
    }


}
