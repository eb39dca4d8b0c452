package jp.co.garrebex.knavi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.garrebex.knavi.activity.CarrierActivity;
import jp.co.garrebex.knavi.activity.LauncherActivity;
import jp.co.garrebex.knavi.activity.OptinActivity;
import jp.co.garrebex.knavi.activity.RegistrationActivity;
import jp.co.garrebex.knavi.engine.LocationEngine;
import jp.co.garrebex.knavi.engine.SettingEngine;
import jp.co.garrebex.knavi.engine.ApplicationModeEngine;
import jp.co.garrebex.knavi.engine.SoundEngine;
import jp.co.garrebex.knavi.model.DBHelper;
import jp.co.garrebex.knavi.server.cache.SpotAvatarCache;
import jp.co.garrebex.knavi.server.cache.SpotMarkerTypeCache;
import jp.co.garrebex.knavi.server.cache.StampCache;
import jp.co.garrebex.knavi.server.cache.UserCache;
import jp.co.garrebex.knavi.server.konnect.KONNECTEngine;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.server.sync.SyncEngine;
import knavi.standin.World;

/**
 * Shared test support: the stand-in servers, the app's sounds for Robolectric's MediaPlayer, the main looper
 * idled while background threads and servers work, activities started the way the system starts them
 * (Robolectric only records startActivity), and a user logged in and registered through the app's own screens.
 */
public final class TestSupport {

    /**
     * Each sound needs media info, or Robolectric's MediaPlayer cannot prepare it.
     */
    private static final int[] SOUNDS = { R.raw.button82, R.raw.knavi_sound, R.raw.one11, R.raw.one16, R.raw.rankup };

    /** activities the app started, bottom first */
    private static final List<ActivityController<? extends Activity>> sStack = new ArrayList<>();

    /** started intents no activity of the app answers (browser, settings...) */
    public static final List<Intent> sOtherIntents = new ArrayList<>();

    /**
     * Static helpers only.
     */
    private TestSupport() {
    }

    /**
     * Call from @Before: starts the stand-in servers, gives the sounds and permissions, forgets the session kept
     * by the singleton from an earlier test (a fresh install) and the activities of an earlier test.
     */
    public static World start() {
        World world = startServers();
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (int id : SOUNDS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // This must come after the media info, since the remade engine's players need it.
        giveSoundsToSoundEngine();
        // as in a new process: the app keeps the first Application's context (and its preferences) in statics
        forget(jp.co.garrebex.knavi.service.ConfigurationManager.class, "sContext");
        forget(jp.co.garrebex.knavi.service.DataManager.class, "sContext");
        // Initialized only after sContext is cleared, so this test's Application is the one kept.
        jp.co.garrebex.knavi.service.ConfigurationManager.initialize(app);
        ApplicationModeEngine.getInstance().setMaintenance(false);
        KONNECTEngine.getInstance().disconnect(); // the chat of an earlier test's user
        shadowOf(app).grantPermissions(Application.DEFAULT_NECESSARY_PERMISSIONS);
        shadowOf(app).grantPermissions(Application.CAMERA_PERMISSION);
        SpotServerApi.getInstance().reset();
        freshInstall();
        // Failures are ignored: an activity that already ended cannot be paused or stopped again.
        for (int i = sStack.size() - 1; i >= 0; i--) { // an earlier test's activities end: their screens stop listening
            try {
                sStack.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // ended already
            }
        }
        sStack.clear();
        sOtherIntents.clear();
        // an animation left running by an earlier test (its frames dropped with the looper) would freeze all others
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
        return world;
    }

    /** The ports are fixed (443, 80): while another test JVM on this host holds them, wait (at most 5 min). */
    public static World startServers() {
        // The attempts are 1 s apart, and the 301st failure is thrown, which is about 5 minutes.
        // An interrupt ends the wait with the server failure.
        for (int i = 0; ; i++) {
            try {
                return knavi.standin.StandIn.start();
            } catch (IllegalStateException e) {
                if (i == 300) {
                    throw e;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    /**
     * The field must be static, since it is set with a null target.
     */
    private static void forget(Class<?> cls, String staticField) {
        try {
            Field f = cls.getDeclaredField(staticField);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Application.onCreate made the SoundEngine before a test could give the sounds (its players are null then):
     * make it again, the old one stops listening.
     */
    private static void giveSoundsToSoundEngine() {
        try {
            Field instance = SoundEngine.class.getDeclaredField("sInstance");
            Field player = SoundEngine.class.getDeclaredField("mNewStampPlayer");
            instance.setAccessible(true);
            player.setAccessible(true);
            SoundEngine old = (SoundEngine) instance.get(null);
            // The engine is remade only when its players are null. An engine that already has
            // players is kept.
            if (old != null && player.get(old) == null) {
                // The old engine is unregistered first, or it would go on receiving events next to
                // the new one.
                MblEventCenter.removeListenerFromAllEvents(old);
                instance.set(null, null);
                SoundEngine.getInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's singletons outlive a test (Robolectric keeps the classes loaded): those holding the data of the
     * earlier test's install (database, caches, spot sync time, settings, the location timer) are dropped and stop listening; the
     * ones Application.onCreate makes are made again, as in a new process.
     */
    private static void freshInstall() {
        try {
            for (Class<?> c : new Class<?>[] { DBHelper.class, SyncEngine.class, SettingEngine.class, LocationEngine.class,
                    StampCache.class, UserCache.class, SpotAvatarCache.class, SpotMarkerTypeCache.class }) {
                Field instance = c.getDeclaredField("sInstance");
                instance.setAccessible(true);
                Object old = instance.get(null);
                if (old == null) {
                    continue;
                }
                // Listener objects held in fields of the singleton are registered on their own, so
                // they are removed as well as the singleton.
                for (Field f : c.getDeclaredFields()) {
                    if (MblEventListener.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        MblEventCenter.removeListenerFromAllEvents((MblEventListener) f.get(old));
                    }
                }
                if (old instanceof MblEventListener) {
                    MblEventCenter.removeListenerFromAllEvents((MblEventListener) old);
                }
                // The database is closed so that the next DBHelper opens it anew instead of
                // sharing the old handle.
                if (old instanceof DBHelper) {
                    ((DBHelper) old).close();
                }
                instance.set(null, null);
            }
            // Made again as Application.onCreate makes it, the others only when first used.
            SyncEngine.getInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main looper within the next {@code millis} of its clock, and starts/stops activities. */
    public static void idle(long millis) {
        // Pumping before and after catches activities started or finished by what the idle ran.
        pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /** Idles the main looper until the condition holds (background threads and servers run meanwhile), at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The 20 s deadline is wall-clock time. Each round advances the looper clock by 100 ms and
        // sleeps 20 ms real time so background threads and servers make progress. The condition is
        // checked after at least one idle.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle(100);
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; shown: " + current() + " " + texts());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts an activity as the system does (created, resumed, visible) on top of the others. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // As the system does, the current top is paused before a new activity covers it.
        if (!sStack.isEmpty()) {
            sStack.get(sStack.size() - 1).pause();
        }
        // setup() runs create, start, postCreate, resume and makes the activity visible.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        sStack.add(c);
        pump();
        return c.get();
    }

    /** Starts the activities the app asked for, ends the finished ones and resumes the one below. */
    public static void pump() {
        Intent next;
        // Each started intent is consumed once. An intent without a component (implicit) goes to
        // sOtherIntents instead of starting an activity.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                sOtherIntents.add(next);
                continue;
            }
            try {
                // launch() calls pump() again, so activities started during this one's setup are
                // started on top of it.
                launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        boolean ended = false;
        // Walks from the top down. Only the top activity is still resumed and needs pause; the
        // ones below were paused when covered.
        for (int i = sStack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = sStack.get(i);
            if (c.get().isFinishing()) {
                if (i == sStack.size() - 1) {
                    c.pause();
                    ended = true;
                }
                c.stop().destroy();
                sStack.remove(i);
            }
        }
        // When the top one ended, the new top is resumed.
        if (ended && !sStack.isEmpty()) {
            sStack.get(sStack.size() - 1).resume();
        }
    }

    /** The activity on top (null when all ended). */
    public static Activity current() {
        return sStack.isEmpty() ? null : sStack.get(sStack.size() - 1).get();
    }

    /** The shown view with this id in the top activity (dialogs included), or null. */
    public static View view(int id) {
        return current() == null ? null : find(current().getWindow().getDecorView(), id);
    }

    private static View find(View v, int id) {
        // A hidden view hides its whole subtree, so view() never returns something not on screen.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Later children are drawn above earlier ones, so a dialog's view wins over one with
            // the same id underneath.
            for (int i = g.getChildCount() - 1; i >= 0; i--) { // top most first
                View found = find(g.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The message of the alert/popup shown in the top activity, or null. */
    public static String alert() {
        View v = view(jp.co.garrebex.dialogs.R.id.message_text);
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** Taps the shown view with this id, then lets the app work. */
    public static void click(int id) {
        View v = view(id);
        if (v == null) {
            throw new AssertionError("no view shown with id " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id)
                    + " in " + current() + ": " + texts());
        }
        tap(v);
        idle(1000);
    }

    /** A click on a view with a click listener, else a finger's tap (down, up) on its middle (gesture detectors). */
    public static void tap(View v) {
        // An unmeasured view would get its touch at (0, 0), so it is clicked instead.
        if (v.hasOnClickListeners() || v.getWidth() == 0 || v.getHeight() == 0) {
            v.performClick();
            return;
        }
        long t = SystemClock.uptimeMillis();
        // The down and up are 50 ms apart at the view's middle. Both events are recycled after
        // dispatch.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    /** Opens the select shown as view {@code id}, picks item {@code index} of the list and decides; returns the item. */
    public static String choose(int id, int index) {
        click(id);
        ListView list = (ListView) view(jp.co.garrebex.dialogs.R.id.list);
        View item = list.getAdapter().getView(index, null, list);
        item.performClick();
        click(jp.co.garrebex.dialogs.R.id.decide_button);
        // The picked item's texts joined with spaces, e.g. its label as shown in the list.
        return String.join(" ", texts(item));
    }

    /** The texts shown in the top activity (text views, buttons, edits), in screen order. */
    public static List<String> texts() {
        return current() == null ? new ArrayList<>() : texts(current().getWindow().getDecorView());
    }

    /** The texts shown in this view and its children. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // An empty edit reports its hint in brackets, e.g. "[nickname]".
            if (t.length() == 0 && v instanceof EditText && ((EditText) v).getHint() != null) {
                t = "[" + ((EditText) v).getHint() + "]";
            }
            if (t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                // Pages sit side by side, each one pager width further right. With width 720 and
                // current item 2, only the child at left 1440 is collected.
                if (!(g instanceof ViewPager) || c.getLeft() == ((ViewPager) g).getCurrentItem() * g.getWidth()) {
                    collect(c, out); // of a pager only the current page
                }
            }
        }
    }

    /**
     * A first start as the user does it: launcher, terms accepted, anonymous PDS account, registration input and
     * confirm with this nickname (unique: the servers keep their users for the whole test JVM); returns when
     * CarrierActivity is started (the walkthrough is on top of it, see {@link #toMainScreen()}).
     */
    public static void registerUser(String nickname) {
        launch(LauncherActivity.class, new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        acceptTerms();
        waitFor(() -> current() instanceof RegistrationActivity && view(R.id.nickname_edit) != null);
        ((EditText) view(R.id.nickname_edit)).setText(nickname);
        choose(R.id.age_range_select, 1);
        choose(R.id.address_select, 0);
        choose(R.id.visit_frequency_select, 0);
        choose(R.id.accompany_select, 0);
        click(R.id.register_button);
        waitFor(() -> view(R.id.start_button) != null);
        click(R.id.start_button);
        // The walkthrough starts on top of CarrierActivity, so the whole stack is searched, not
        // just the top.
        waitFor(() -> sStack.stream().anyMatch(c -> c.get() instanceof CarrierActivity));
    }

    /**
     * {@link #start()}, then a user registered under a nickname made unique from this prefix, the walkthrough
     * seen, Bluetooth and Wi-Fi on, and the chat online.
     */
    public static World startOnline(String nicknamePrefix) {
        World world = start();
        // With this flag the walkthrough counts as seen.
        com.datdo.mobilib.util.MblUtils.getPrefs().edit().putBoolean("CarrierActivity.did_show_walkthrough", true).commit();
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ((android.net.wifi.WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE))
                .setWifiEnabled(true);
        // The suffix has at most 5 digits, e.g. "prefix12345".
        registerUser(nicknamePrefix + System.nanoTime() % 100000);
        waitFor(() -> jp.co.garrebex.knavi.server.konnect.KONNECTEngine.getInstance().isOnline());
        return world;
    }

    /** The device's GPS gives this place now (accurate to 5 m). */
    public static void simulateLocation(double latitude, double longitude) {
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAccuracy(5);
        // Time and elapsed realtime are both set to now, so the fix counts as current.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** After {@link #registerUser}: goes through the walkthrough and OKs the alert asking for Bluetooth. */
    public static CarrierActivity toMainScreen() {
        waitFor(() -> view(R.id.right_button) != null);
        // Each click moves one page on, until the walkthrough and its button are gone.
        while (view(R.id.right_button) != null) {
            click(R.id.right_button);
        }
        waitFor(() -> current() instanceof CarrierActivity);
        // The alert is optional here. It is OKed only when shown.
        if (view(jp.co.garrebex.dialogs.R.id.positive_button) != null) {
            click(jp.co.garrebex.dialogs.R.id.positive_button);
        }
        return (CarrierActivity) current();
    }

    /** On the terms screen: reads it to the bottom (which enables agree) and agrees. */
    public static void acceptTerms() {
        waitFor(() -> current() instanceof OptinActivity);
        // A 1 px scroll is enough to count as read to the bottom.
        view(R.id.web).scrollTo(0, 1);
        click(R.id.agree_button);
    }
}
