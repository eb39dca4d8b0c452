package jp.co.garrebex.knavi.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.datdo.mobilib.cache.MblCacheMaster;
import com.datdo.mobilib.util.MblSimpleImageLoader;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.garrebex.knavi.Application;
import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.model.AppLog;
import jp.co.garrebex.knavi.model.IBeacon;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.server.cache.UserCache;

/**
 * Common utilities of the app (resources, permissions, avatars, counts, analytics and log bookkeeping).
 */
public final class Util {

    /**
     * These keys are stored in preferences, so renaming one loses the saved value.
     */
    private static final String PREF_LAST_LOG_TIMESTAMP = "last_log_timestamp";
    private static final String PREF_LAST_SENT_LOG_ID = "last_sent_log_id";
    private static final String PREF_LAST_LOG_SENT_TIME = "last_log_sent_time";
    private static final String PREF_LAST_LOG_DELETE_TIMESTAMP = "last_log_delete_timestamp";

    // sent logs are deleted at most once a day
    private static final long DELETE_LOG_INTERVAL = 24 * 60 * 60 * 1000L;

    private static final int MAX_COUNT_SHOWN = 99;

    private Util() {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Resources
    ///////////////////////////////////////////////////////////////////////////

    /**
     * @return item {@code index} of a string-array, null if out of range
     */
    public static String getString(int arrayResId, int index) {
        String[] items = getStringArray(arrayResId);
        // Negative indexes also give null.
        return index >= 0 && index < items.length ? items[index] : null;
    }

    public static List<String> getStrings(int arrayResId) {
        // Copied into an ArrayList because Arrays.asList is fixed-size and callers may add or
        // remove items.
        return new ArrayList<>(Arrays.asList(getStringArray(arrayResId)));
    }

    /**
     * @return index of {@code value} in a string-array, -1 if absent
     */
    public static int getIndex(int arrayResId, String value) {
        return Arrays.asList(getStringArray(arrayResId)).indexOf(value);
    }

    private static String[] getStringArray(int arrayResId) {
        return MblUtils.getCurrentContext().getResources().getStringArray(arrayResId);
    }

    public static Bitmap getBitmapFromResource(int drawableResId) {
        return BitmapFactory.decodeResource(MblUtils.getCurrentContext().getResources(), drawableResId);
    }

    ///////////////////////////////////////////////////////////////////////////
    // App / device
    ///////////////////////////////////////////////////////////////////////////

    public static String getTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static String getOSVersion() {
        return AppLog.PREFIX_OS_VER + Build.VERSION.RELEASE;
    }

    /**
     * Debug features (debug screen, debug check-in) are only in debuggable builds.
     */
    public static boolean hasDebugFeatures() {
        ApplicationInfo info = MblUtils.getCurrentContext().getApplicationInfo();
        return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * @return milliseconds since the process started the app
     */
    public static long getPassedTimeFromAppLaunch() {
        // Application.sLaunchTime must be on the elapsedRealtime base for this difference to hold.
        return SystemClock.elapsedRealtime() - Application.sLaunchTime;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Permissions
    ///////////////////////////////////////////////////////////////////////////

    /**
     * @param notGranted receives the permissions which are not granted yet
     * @return true if all {@code permissions} are granted
     */
    public static boolean isPermissionGranted(String[] permissions, List<String> notGranted) {
        Context context = MblUtils.getCurrentContext();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(permission);
            }
        }
        // Permissions are appended without clearing, so a non-empty list passed in makes this
        // false even when all are granted.
        return notGranted.isEmpty();
    }

    public static boolean isLocationPermissionGranted() {
        return isPermissionGranted(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new ArrayList<String>());
    }

    public static boolean isCameraPermissionGranted() {
        return isPermissionGranted(Application.CAMERA_PERMISSION, new ArrayList<String>());
    }

    public static String[] toStringArray(List<String> list) {
        return list.toArray(new String[list.size()]);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Views, avatars and bitmaps
    ///////////////////////////////////////////////////////////////////////////

    public static void showKeyboard(EditText editText) {
        MblUtils.showKeyboard(editText);
    }

    /**
     * @return true if the view has been detached from the window (e.g. removed from its list)
     */
    public static boolean isOrphanView(View view) {
        // A view has no window token while it is not attached to a window.
        return view.getWindowToken() == null;
    }

    /**
     * Load the avatar of a user: the file is given to {@code callback} and/or shown in {@code imageView}
     * (as a round avatar, or the default avatar if the user has none).
     */
    public static void loadUserAvatar(String userId, final MblSimpleImageLoader.MblRetrieveImageCallback callback,
                                      final ImageView imageView) {
        final Photo.DownloadCallback downloadCallback = new Photo.DownloadCallback() {
            @Override
            public void onSuccess(final String path) {
                if (callback != null) {
                    // The file path reaches the callback before any bitmap is decoded.
                    callback.onRetrievedFile(path);
                }
                if (imageView != null) {
                    MblUtils.executeOnAsyncThread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap avatar = createAvatarBitmap(path);
                            setAvatar(imageView, avatar != null ? avatar : createDefaultAvatarBitmap());
                        }
                    });
                }
            }

            @Override
            public void onError() {
                if (callback != null) {
                    callback.onRetrievedError();
                }
                if (imageView != null) {
                    MblUtils.executeOnAsyncThread(new Runnable() {
                        @Override
                        public void run() {
                            setAvatar(imageView, createDefaultAvatarBitmap());
                        }
                    });
                }
            }
        };
        UserCache.getInstance().get(userId, new MblCacheMaster.MblGetOneCallback<User>() {
            @Override
            public void onSuccess(User user) {
                Photo.download(user.getIconImage(), downloadCallback);
            }

            @Override
            public void onError() {
                // A failed user lookup is handled like a failed download, so the default avatar is
                // shown.
                downloadCallback.onError();
            }
        });
    }

    private static void setAvatar(final ImageView imageView, final Bitmap avatar) {
        // The ImageView is touched only on the main thread. Decoding happens before this on an
        // async thread.
        MblUtils.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                imageView.setImageBitmap(avatar);
            }
        });
    }

    /**
     * @return round avatar made of the image file, null if it can not be decoded
     */
    public static Bitmap createAvatarBitmap(String path) {
        Bitmap bm = MblUtils.loadBitmapMatchSpecifiedSize(-1, -1, path);
        if (bm == null) {
            return null;
        }
        Bitmap avatar = MblUtils.createCircleCroppedBitmap(bm);
        // The source is recycled once the cropped copy exists. The caller owns the returned
        // bitmap.
        MblUtils.recycleBitmap(bm);
        return avatar;
    }

    public static Bitmap createDefaultAvatarBitmap() {
        Bitmap bm = getBitmapFromResource(R.drawable.default_avatar);
        Bitmap avatar = MblUtils.createCircleCroppedBitmap(bm);
        MblUtils.recycleBitmap(bm);
        return avatar;
    }

    /**
     * @param imagePath avatar image file (already downsized for upload), may be null
     * @return Base64 of the file, null if there is no file
     */
    public static String generateAvatarBase64(String imagePath) {
        if (imagePath == null) {
            return null;
        }
        // This is the service-package Util, fully qualified because its name clashes with this
        // class.
        byte[] data = jp.co.garrebex.knavi.service.Util.readBinaryFile(imagePath);
        // NO_WRAP keeps the Base64 on one line with no line breaks.
        return data != null ? Base64.encodeToString(data, Base64.NO_WRAP) : null;
    }

    /**
     * Blur a bitmap (box blur applied horizontally then vertically, 3 times ~ gaussian).
     * The source bitmap is left untouched.
     */
    public static Bitmap fastBlur(Bitmap src, int radius) {
        // Working on a mutable copy leaves src untouched. A radius below 1 returns that copy
        // unblurred.
        Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            // Horizontal writes pixels into tmp and vertical writes tmp back into pixels, so each
            // pass leaves its result in pixels for setPixels.
            boxBlur(pixels, tmp, w, h, radius, true);
            boxBlur(tmp, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * One box blur pass along rows ({@code horizontal}) or columns, with the edge pixels repeated.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            // A row starts at line*w and steps by 1. A column starts at its x and steps by w.
            int start = horizontal ? line * w : line;
            long a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[start + clamp(i, len) * step];
                // Alpha uses an unsigned shift so opaque pixels sum as 255, not as a negative
                // value.
                a += p >>> 24;
                red += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
            for (int i = 0; i < len; i++) {
                // Running sum over a window of 2r+1 with clamped edges. With r=1 and a red row of
                // 0,30,60, the sums are 30, 90 and 150, giving 10, 30 and 50.
                out[start + i * step] = (int) (a / window) << 24 | (int) (red / window) << 16
                        | (int) (g / window) << 8 | (int) (b / window);
                int pIn = in[start + clamp(i + r + 1, len) * step];
                int pOut = in[start + clamp(i - r, len) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                red += ((pIn >> 16) & 0xFF) - ((pOut >> 16) & 0xFF);
                g += ((pIn >> 8) & 0xFF) - ((pOut >> 8) & 0xFF);
                b += (pIn & 0xFF) - (pOut & 0xFF);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Counts
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Badge text: the count, or "99+" above 99.
     */
    public static String getCountString(int count) {
        // 100 and above show "99+".
        return count > MAX_COUNT_SHOWN ? MAX_COUNT_SHOWN + "+" : String.valueOf(count);
    }

    /**
     * Short count text: 999, 1.2K, 12K, 1.5M ... (rounded down).
     */
    public static String getCountStringFacebookStyle(int count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        long unit = count < 1000000 ? 1000 : 1000000;
        String suffix = count < 1000000 ? "K" : "M";
        // The long multiply avoids int overflow near Integer.MAX_VALUE. 1250 gives tenths 12,
        // shown as "1.2K". 12500 gives 125, shown as "12K". 2000 gives "2K", and 1500000 gives
        // "1.5M".
        long tenths = count * 10L / unit;
        if (tenths >= 100 || tenths % 10 == 0) {
            return (tenths / 10) + suffix;
        }
        // Locale.US keeps ASCII digits and a dot whatever the device locale is.
        return String.format(Locale.US, "%d.%d%s", tenths / 10, tenths % 10, suffix);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Beacons
    ///////////////////////////////////////////////////////////////////////////

    /**
     * @return entries of {@code map} whose keys are not in {@code other} (new beacons, or beacons that left)
     */
    public static Map<String, IBeacon> getArrangedMap(Map<String, IBeacon> map, Map<String, IBeacon> other) {
        // The result is a new map and neither input is modified. Keys and values come from map.
        Map<String, IBeacon> ret = new HashMap<>();
        for (Map.Entry<String, IBeacon> entry : map.entrySet()) {
            if (!other.containsKey(entry.getKey())) {
                ret.put(entry.getKey(), entry.getValue());
            }
        }
        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Analytics and log sending
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Record a screen view as a screen_transition log (sent to the server with the other logs).
     *
     * @param otherInfo screen dependent info (spot id, photo id, my stats...), may be null
     */
    public static void sendAnalytics(final String screenName, final String otherInfo) {
        // The log is saved off the calling thread.
        MblUtils.executeOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                AppLog.saveScreenTransitionLog(screenName, otherInfo);
            }
        });
    }

    /**
     * Start the log-sending bookkeeping on first use: logs are sent from now on, deletion is counted from now.
     */
    public static void initSendLogTime() {
        // Runs only on first use. Existing bookkeeping is never overwritten, and commit writes
        // synchronously.
        if (!MblUtils.getPrefs().contains(PREF_LAST_LOG_TIMESTAMP)) {
            long now = System.currentTimeMillis();
            MblUtils.getPrefs().edit()
                    .putLong(PREF_LAST_LOG_TIMESTAMP, now)
                    .putLong(PREF_LAST_SENT_LOG_ID, 0)
                    .putLong(PREF_LAST_LOG_DELETE_TIMESTAMP, now)
                    .commit();
        }
    }

    /**
     * @return true if the last sending happened at least a day after the last deletion of sent logs
     */
    public static boolean hasDeleteLogIntervalPassed() {
        long lastSentTime = MblUtils.getPrefs().getLong(PREF_LAST_LOG_SENT_TIME, 0);
        long lastDeleteTime = MblUtils.getPrefs().getLong(PREF_LAST_LOG_DELETE_TIMESTAMP, 0);
        // This compares the last send with the last deletion, not with now. Until a send time is
        // stored it reads 0, so the result stays false after initSendLogTime.
        return lastSentTime - lastDeleteTime >= DELETE_LOG_INTERVAL;
    }
}
