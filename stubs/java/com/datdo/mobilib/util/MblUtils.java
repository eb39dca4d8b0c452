// Stands in for com.datdo.mobilib.util.MblUtils of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.datdo.mobilib.event.MblCommonEvents;
import com.datdo.mobilib.event.MblEventCenter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Static helpers: current context, threads, prefs, keyboard, bitmaps, intents. */
public final class MblUtils {

    private static final String TAG = MblUtils.class.getSimpleName();
    private static final long BACKGROUND_DELAY = 1000;

    private static Context sAppContext;
    private static Handler sMainThreadHandler;
    private static final ExecutorService sAsyncExecutor = Executors.newCachedThreadPool();
    private static final List<WeakReference<Activity>> sLiveActivities = new ArrayList<WeakReference<Activity>>();
    private static WeakReference<Activity> sCurrentActivity;
    private static boolean sCurrentResumed;
    private static boolean sInForeground;
    private static boolean sKeyboardOn;
    private static Boolean sNetworkConnected;

    private MblUtils() {}

    /**
     * Initialises the library for this process; call it once from Application.onCreate().
     * Remembers the application context, forgets activities of an earlier run and starts watching connectivity
     * (posts {@link MblCommonEvents#NETWORK_ON}/{@link MblCommonEvents#NETWORK_OFF}).
     */
    public static void init(Context context) {
        sAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (sLiveActivities) {
            sLiveActivities.clear();
            sCurrentActivity = null;
            sCurrentResumed = false;
            sInForeground = false;
            sKeyboardOn = false;
        }
        sNetworkConnected = null;
        sAppContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                boolean connected = isNetworkConnected();
                if (sNetworkConnected != null && sNetworkConnected != connected) {
                    MblEventCenter.postEvent(null, connected ? MblCommonEvents.NETWORK_ON : MblCommonEvents.NETWORK_OFF);
                }
                sNetworkConnected = connected;
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    //--- activity tracking (called by MblBaseFragmentActivity) ---------------------------------

    public static void onActivityCreated(Activity activity) {
        if (sAppContext == null) {
            sAppContext = activity.getApplicationContext();
        }
        synchronized (sLiveActivities) {
            sLiveActivities.add(new WeakReference<Activity>(activity));
            sCurrentActivity = new WeakReference<Activity>(activity); // the app uses it as context from onCreate on
        }
    }

    public static void onActivityResumed(Activity activity) {
        boolean wasInBackground;
        synchronized (sLiveActivities) {
            sCurrentActivity = new WeakReference<Activity>(activity);
            sCurrentResumed = true;
            wasInBackground = !sInForeground;
            sInForeground = true;
        }
        if (wasInBackground) {
            MblEventCenter.postEvent(null, MblCommonEvents.GO_TO_FOREGROUND);
        }
    }

    public static void onActivityPaused(final Activity activity) {
        synchronized (sLiveActivities) {
            if (getCurrentActivity() == activity) {
                sCurrentResumed = false;
            }
        }
        getMainThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean wentToBackground = false;
                synchronized (sLiveActivities) {
                    if (!sCurrentResumed && sInForeground) {
                        sInForeground = false;
                        wentToBackground = true;
                    }
                }
                if (wentToBackground) {
                    MblEventCenter.postEvent(null, MblCommonEvents.GO_TO_BACKGROUND);
                }
            }
        }, BACKGROUND_DELAY);
    }

    public static void onActivityDestroyed(Activity activity) {
        synchronized (sLiveActivities) {
            for (int i = sLiveActivities.size() - 1; i >= 0; i--) {
                Activity a = sLiveActivities.get(i).get();
                if (a == null || a == activity) {
                    sLiveActivities.remove(i);
                }
            }
            if (getCurrentActivity() == activity) {
                Activity last = sLiveActivities.isEmpty() ? null : sLiveActivities.get(sLiveActivities.size() - 1).get();
                sCurrentActivity = last != null ? new WeakReference<Activity>(last) : null;
                sCurrentResumed = false;
            }
        }
    }

    public static void onKeyboardStatusChanged(boolean on) {
        if (sKeyboardOn != on) {
            sKeyboardOn = on;
            MblEventCenter.postEvent(null, on ? MblCommonEvents.KEYBOARD_SHOWN : MblCommonEvents.KEYBOARD_HIDDEN);
        }
    }

    public static boolean isTopActivity(Activity activity) {
        return getCurrentActivity() == activity;
    }

    private static Activity getCurrentActivity() {
        WeakReference<Activity> ref = sCurrentActivity;
        return ref != null ? ref.get() : null;
    }

    //--- context, threads, prefs --------------------------------------------------------------

    public static Context getCurrentContext() {
        Activity a = getCurrentActivity();
        return a != null ? a : sAppContext;
    }

    public static boolean isAppInForeGround() {
        return sInForeground;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static Handler getMainThreadHandler() {
        Handler h = sMainThreadHandler;
        if (h == null || h.getLooper() != Looper.getMainLooper()) {
            h = sMainThreadHandler = new Handler(Looper.getMainLooper());
        }
        return h;
    }

    public static void executeOnMainThread(Runnable action) {
        if (isMainThread()) {
            action.run();
        } else {
            getMainThreadHandler().post(action);
        }
    }

    public static void executeOnAsyncThread(Runnable action) {
        sAsyncExecutor.execute(action);
    }

    /** Runs task on the main thread every interval ms; running the returned Runnable stops it. */
    public static Runnable repeatDelayed(final Runnable task, final long interval) {
        final boolean[] stopped = new boolean[1];
        final Runnable[] loop = new Runnable[1];
        loop[0] = new Runnable() {
            @Override
            public void run() {
                if (stopped[0]) {
                    return;
                }
                task.run();
                if (!stopped[0]) {
                    getMainThreadHandler().postDelayed(loop[0], interval);
                }
            }
        };
        getMainThreadHandler().postDelayed(loop[0], interval);
        return new Runnable() {
            @Override
            public void run() {
                stopped[0] = true;
                getMainThreadHandler().removeCallbacks(loop[0]);
            }
        };
    }

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(sAppContext != null ? sAppContext : getCurrentContext());
    }

    public static LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(getCurrentContext());
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isWebUrl(String s) {
        return s != null && s.matches("(?i)^https?://.+");
    }

    public static boolean isLink(String s) {
        return s != null && (MblLinkRecognizer.WEB_URL.matcher(s).find() || MblLinkRecognizer.EMAIL.matcher(s).find()
                || MblLinkRecognizer.PHONE.matcher(s).find());
    }

    public static void logLongString(String tag, String msg) {
        if (msg == null) {
            Log.d(tag, "null");
            return;
        }
        for (int i = 0; i < msg.length(); i += 4000) {
            Log.d(tag, msg.substring(i, Math.min(msg.length(), i + 4000)));
        }
    }

    public static PackageInfo getAppPackageInfo() {
        Context c = getCurrentContext();
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getCacheAsbPath(String name) {
        return new File(getCurrentContext().getCacheDir(), name).getAbsolutePath();
    }

    public static byte[] readAssetFile(String path) throws IOException {
        InputStream in = getCurrentContext().getAssets().open(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    //--- device state ------------------------------------------------------------------------

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getCurrentContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isBluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static int[] getDisplaySizes() {
        DisplayMetrics dm = getCurrentContext().getResources().getDisplayMetrics();
        return new int[] { dm.widthPixels, dm.heightPixels };
    }

    public static int pxFromDp(int dp) {
        return Math.round(dp * getCurrentContext().getResources().getDisplayMetrics().density);
    }

    //--- keyboard, focus, views ---------------------------------------------------------------

    public static boolean isKeyboardOn() {
        return sKeyboardOn;
    }

    public static void hideKeyboard() {
        executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity a = getCurrentActivity();
                if (a == null) {
                    return;
                }
                View focus = a.getCurrentFocus();
                View v = focus != null ? focus : a.getWindow().getDecorView();
                InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
    }

    public static void hideKeyboard(boolean unused) {
        hideKeyboard();
    }

    public static void showKeyboard(final View edit) {
        executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                edit.requestFocus();
                InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public static void focusNothing(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        hideKeyboard();
    }

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    public static void scrollListViewToBottom(final ListView listView) {
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (listView.getCount() > 0) {
                    listView.setSelection(listView.getCount() - 1);
                }
            }
        });
    }

    public static void showToast(final String text, final int duration) {
        executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getCurrentContext(), text, duration).show();
            }
        });
    }

    //--- app / intents -----------------------------------------------------------------------

    /** Finishes every live activity of the app (rootActivity names the launcher activity). */
    public static void closeApp(Class<? extends Activity> rootActivity) {
        List<Activity> all = new ArrayList<Activity>();
        synchronized (sLiveActivities) {
            for (WeakReference<Activity> ref : sLiveActivities) {
                if (ref.get() != null) {
                    all.add(ref.get());
                }
            }
        }
        for (Activity a : all) {
            a.finish();
        }
    }

    public static void moveAppToBackground() {
        Activity a = getCurrentActivity();
        if (a != null) {
            a.moveTaskToBack(true);
        }
    }

    public static void openWebUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void sendEmail(String subject, String[] to, String[] cc, String[] bcc, String body,
                                 String[] attachmentPaths, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        if (to != null) intent.putExtra(Intent.EXTRA_EMAIL, to);
        if (cc != null) intent.putExtra(Intent.EXTRA_CC, cc);
        if (bcc != null) intent.putExtra(Intent.EXTRA_BCC, bcc);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (attachmentPaths != null && attachmentPaths.length > 0) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(attachmentPaths[0])));
        }
        startActivity(Intent.createChooser(intent, chooserTitle));
    }

    private static void startActivity(Intent intent) {
        Context c = getCurrentContext();
        if (!(c instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        c.startActivity(intent);
    }

    //--- bitmaps -----------------------------------------------------------------------------

    public static Bitmap loadBitmapMatchSpecifiedSize(int width, int height, String path) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            if (width > 0 && height > 0) {
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opts);
                int sample = 1;
                while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
                    sample *= 2;
                }
                opts = new BitmapFactory.Options();
                opts.inSampleSize = sample;
            }
            return BitmapFactory.decodeFile(path, opts);
        } catch (Throwable e) {
            Log.e(TAG, "Cannot load bitmap: " + path, e);
            return null;
        }
    }

    public static void recycleBitmap(Bitmap bm) {
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
    }

    public static Bitmap extractBitmap(ImageView imageView) {
        Drawable d = imageView.getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    public static Bitmap createSquareCroppedBitmap(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        if (w == h) {
            return src;
        }
        int size = Math.min(w, h);
        return Bitmap.createBitmap(src, (w - size) / 2, (h - size) / 2, size, size);
    }

    public static Bitmap createCircleCroppedBitmap(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight(), size = Math.min(w, h);
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect from = new Rect((w - size) / 2, (h - size) / 2, (w - size) / 2 + size, (h - size) / 2 + size);
        canvas.drawBitmap(src, from, new Rect(0, 0, size, size), paint);
        return out;
    }

    public static void loadBitmapForImageView(final String path, final ImageView imageView, final int width,
                                              final int height, final MblLoadBitmapForImageViewCallback callback) {
        executeOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bm = loadBitmapMatchSpecifiedSize(width, height, path);
                executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bm != null) {
                            imageView.setImageBitmap(bm);
                        }
                        if (callback != null) {
                            if (bm != null) {
                                callback.onSuccess();
                            } else {
                                callback.onError();
                            }
                        }
                    }
                });
            }
        });
    }

    public static abstract class MblLoadBitmapForImageViewCallback {
        public abstract void onSuccess();
        public abstract void onError();
    }

    /** Decodes srcPath, scales it so its longer side is at most maxSize, writes a JPEG into the cache dir. */
    public static void createImageFileForUpload(final String srcPath, final int maxSize,
                                                final MblCreateImageFileForUploadCallback callback) {
        executeOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                String path = null;
                try {
                    Bitmap bm = loadBitmapMatchSpecifiedSize(maxSize, maxSize, srcPath);
                    if (bm != null) {
                        int w = bm.getWidth(), h = bm.getHeight();
                        float scale = Math.min(1f, maxSize / (float) Math.max(w, h));
                        Bitmap scaled = scale < 1f
                                ? Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true)
                                : bm;
                        File out = new File(getCurrentContext().getCacheDir(), "upload_" + System.nanoTime() + ".jpg");
                        FileOutputStream fos = new FileOutputStream(out);
                        try {
                            scaled.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        } finally {
                            fos.close();
                        }
                        if (scaled != bm) {
                            recycleBitmap(scaled);
                        }
                        recycleBitmap(bm);
                        path = out.getAbsolutePath();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Cannot create image file for upload", e);
                }
                final String result = path;
                executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError();
                        }
                    }
                });
            }
        });
    }

    public static abstract class MblCreateImageFileForUploadCallback {
        public abstract void onSuccess(String path);
        public abstract void onError();
    }
}
