/*
 * Caches User records by id for five minutes, backed by User's database helpers. Misses are
 * fetched in one batched getUsers call to the spot server, and its success or error is passed
 * straight to the cache callback. When the user's own profile is synchronized, the event delivers
 * the fresh User, which is put in directly without a fetch.
 */
package jp.co.garrebex.knavi.server.cache;

import android.text.format.DateUtils;

import com.datdo.mobilib.cache.MblCacheMaster;
import com.datdo.mobilib.cache.MblPendingCacheMaster;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;

import java.util.List;

import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.Event;

public class UserCache extends MblPendingCacheMaster<User> implements MblEventListener {

    private static UserCache sInstance;

    public static UserCache getInstance() {
        if (sInstance == null) {
            sInstance = new UserCache();
        }
        return sInstance;
    }

    private UserCache() {
        super(User.class, DateUtils.MINUTE_IN_MILLIS * 5);
        MblEventCenter.addListener(this, Event.SYNCHRONIZED_MY_PROFILE);
    }

    @Override
    public void onEvent(Object sender, String name, Object... args) {
        if (name == Event.SYNCHRONIZED_MY_PROFILE) {
            // The event's first argument must be a User; it replaces any cached entry with the
            // same id.
            put((User) args[0]);
        }
    }

    @Override
    protected String getObjectId(User u) {
        return u.getId();
    }

    @Override
    protected List<User> fetchFromDatabase(List<String> ids) {
        return User.get(ids);
    }

    @Override
    protected void storeToDatabase(List<User> users) {
        User.upsert(users);
    }

    @Override
    protected void fetchFromServer(List<String> ids, final MblCacheMaster.MblGetManyCallback<User> callback) {
        // All ids go out in a single request, unlike the per-id requests of the other caches here.
        SpotServerApi.getInstance().getUsers(ids, new SpotServerApi.GetManyUsersCallback() {
            @Override
            public void onSuccess(List<User> users) {
                callback.onSuccess(users);
            }

            @Override
            public void onError(String errorMessage) {
                // The error message is dropped because the cache callback's onError takes no
                // argument.
                callback.onError();
            }
        });
    }

    @Override
    protected boolean fallbackToDatabaseWhenServerFail() {
        return true;
    }
}
