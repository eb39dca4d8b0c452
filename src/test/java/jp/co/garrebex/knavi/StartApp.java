package jp.co.garrebex.knavi;

import static jp.co.garrebex.knavi.TestSupport.choose;
import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.TestSupport.current;
import static jp.co.garrebex.knavi.TestSupport.view;
import static jp.co.garrebex.knavi.TestSupport.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.datdo.mobilib.util.MblUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import jp.co.garrebex.knavi.activity.CarrierActivity;
import jp.co.garrebex.knavi.activity.LauncherActivity;
import jp.co.garrebex.knavi.activity.OptinActivity;
import jp.co.garrebex.knavi.activity.RegistrationActivity;
import jp.co.garrebex.knavi.activity.WalkthroughActivity;
import jp.co.garrebex.knavi.model.Spot;

/**
 * Start command (README "Start the app"): starts the stand-in servers, launches the app's launcher activity from
 * the manifest under Robolectric and, acting as a first-time user through the views, prints every screen passed
 * and the texts on it, up to the five tabs of the main screen; then starts the app again (account kept).
 * Not a test of its own (surefire's patterns don't match it): mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        TestSupport.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        System.out.println("\n### knavi: first start (application " + app.getClass().getName() + ")");
        // This is the intent for the manifest's launcher activity. It is null when there is none,
        // hence the assert.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        // Started through TestSupport.launch, so the activities the app starts later are followed
        // by pump().
        TestSupport.launch(LauncherActivity.class, launch);
        System.out.println("\n== LauncherActivity (splash): not logged in, opens the terms");

        waitFor(() -> current() instanceof OptinActivity);
        show("terms of service (opt-in)");
        printTerms();
        // Scrolling the web view is what enables agree; 1 px is enough.
        view(R.id.web).scrollTo(0, 1);
        System.out.println("  user reads the terms to the bottom");
        show("terms of service, read");
        click(R.id.agree_button);
        System.out.println("  user agrees; the app creates an anonymous account at PDS");

        waitFor(() -> current() instanceof RegistrationActivity && view(R.id.nickname_edit) != null);
        show("registration input");
        ((EditText) view(R.id.nickname_edit)).setText("hanako");
        System.out.println("  user types nickname: hanako");
        // pick only prints. choose opens the select, taps the item and decides.
        pick(R.id.age_range_select, 1);
        pick(R.id.gender_select, 1);
        pick(R.id.address_select, 0);
        pick(R.id.visit_frequency_select, 0);
        pick(R.id.accompany_select, 0);
        show("registration input, filled");
        click(R.id.register_button);
        waitFor(() -> view(R.id.start_button) != null);
        show("registration confirm");
        click(R.id.start_button);
        waitFor(() -> current() instanceof WalkthroughActivity);
        show("walkthrough");
        while (current() instanceof WalkthroughActivity) {
            click(R.id.right_button);
            if (current() instanceof WalkthroughActivity) {
                show("walkthrough");
            }
        }
        // Spots must have arrived too, so the tab screens have data to show.
        waitFor(() -> current() instanceof CarrierActivity && !Spot.getAll().isEmpty());
        TestSupport.idle(3000);
        show("main screen");
        // click throws when no positive button is shown, so the run expects the main screen to
        // have put up an alert by now.
        click(jp.co.garrebex.dialogs.R.id.positive_button);
        System.out.println("  user presses OK");
        for (int tab : new int[] { R.id.map_button, R.id.camera_button, R.id.notify_button, R.id.mypage_button,
                R.id.home_button }) {
            click(tab);
            TestSupport.idle(2000);
            show("tab " + name(tab));
        }
        System.out.println("  spots from the spot server: " + Spot.getAll().size());

        // closeApp finishes the activities, and the idle pumps them to their end.
        MblUtils.closeApp(LauncherActivity.class);
        TestSupport.idle(1000);
        System.out.println("\n### knavi: app closed; later start (account kept)");
        // start() is not called again, so preferences, database and server account from the first
        // start remain.
        TestSupport.launch(LauncherActivity.class, launch);
        show("LauncherActivity (splash): logged in and registered");
        waitFor(() -> current() instanceof CarrierActivity);
        TestSupport.idle(2000);
        show("main screen");
        assertTrue(current() instanceof CarrierActivity);
    }

    private static void pick(int select, int index) {
        System.out.println("  user picks " + name(select) + ": " + choose(select, index));
    }

    /** The terms page the opt-in web view loaded, as text (first lines). */
    private static void printTerms() {
        String url = shadowOf((WebView) view(R.id.web)).getLastLoadedUrl();
        System.out.println("  web: " + url);
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets()
                .open(url.substring("file:///android_asset/".length()))) {
            // Head, script and style blocks are dropped with their content. (?s) lets the dot
            // cross lines, and \1 makes the closing tag match the opening one. Every other tag
            // becomes a line break: "<p>A<b>B</b></p>" gives "\nA\nB\n\n".
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replaceAll("(?s)<(head|script|style).*?</\\1>", "").replaceAll("<[^>]*>", "\n");
            int n = 0;
            for (String line : text.split("\n")) {
                // n counts only nonblank lines (short-circuit), so the first 6 nonblank lines are
                // printed.
                if (line.trim().length() > 0 && n++ < 6) {
                    System.out.println("  | " + line.trim());
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String name(int id) {
        // For R.id.map_button this gives "map_button".
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
    }

    /** Prints the top activity and the texts shown on it. */
    private static void show(String what) {
        Activity a = current();
        System.out.println("\n== " + what + " (" + (a == null ? "app closed" : a.getClass().getSimpleName()) + ")");
        for (String t : TestSupport.texts()) {
            System.out.println("  | " + t.replace('\n', ' '));
        }
        // Only the main screen has the tab bar. A "*" marks the selected tab.
        View tabs = view(R.id.tabs_layout);
        if (tabs != null) {
            StringBuilder sb = new StringBuilder("  tabs:");
            for (int i = 0; i < ((ViewGroup) tabs).getChildCount(); i++) {
                View tab = ((ViewGroup) tabs).getChildAt(i);
                sb.append(' ').append(name(tab.getId())).append(tab.isSelected() ? "*" : "");
            }
            System.out.println(sb);
        }
    }
}
