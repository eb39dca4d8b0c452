package jp.co.garrebex.knavi.activity;

import static jp.co.garrebex.knavi.TestSupport.acceptTerms;
import static jp.co.garrebex.knavi.TestSupport.alert;
import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.TestSupport.current;
import static jp.co.garrebex.knavi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.datdo.mobilib.util.MblUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import knavi.standin.StandIn;
import knavi.standin.World;

/**
 * The launcher's routing by terms, PDS login and registration, and how it closes the app.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private World mWorld;

    @Before
    public void setUp() {
        mWorld = TestSupport.start();
    }

    private static void startApp() {
        TestSupport.launch(LauncherActivity.class, new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
    }

    /**
     * Finish every activity, then idle so the finishes run and no activity is left.
     */
    private static void closeApp() {
        MblUtils.closeApp(LauncherActivity.class);
        TestSupport.idle(2000);
        assertNull(current());
    }

    @Test
    public void firstStartLogsInAtPdsAfterTheTermsAndALaterStartGoesOnToRegistration() {
        startApp();
        acceptTerms();
        waitFor(() -> current() instanceof RegistrationActivity);
        String userId = SpotServerApi.getInstance().getUserId();
        assertTrue(SpotServerApi.getInstance().isLoggedIn());
        assertNotNull("the PDS login made the spot-server user", mWorld.profile(userId));

        closeApp();
        startApp(); // logged in, not registered: no terms, no new account
        waitFor(() -> current() instanceof RegistrationActivity);
        assertEquals(userId, SpotServerApi.getInstance().getUserId());
    }

    @Test
    public void aRegisteredUserGoesStraightToTheMainScreen() {
        TestSupport.registerUser("routing");
        TestSupport.toMainScreen();
        closeApp();
        startApp();
        assertTrue(current() instanceof LauncherActivity); // the splash, for a second
        waitFor(() -> current() instanceof CarrierActivity);
        assertTrue(LauncherActivity.isUserRegistered());
    }

    @Test
    public void aRefusedLoginShowsTheErrorAndClosesTheApp() {
        StandIn.stop(); // PDS unreachable
        startApp();
        acceptTerms();
        String error = RuntimeEnvironment.getApplication().getString(R.string.connect_server_error_try_again);
        // A refused login shows a single alert, and its OK button closes the app.
        waitFor(() -> error.equals(alert()));
        assertFalse(SpotServerApi.getInstance().isLoggedIn());
        click(jp.co.garrebex.dialogs.R.id.positive_button);
        assertNull(current());
    }

    @Test
    public void declinedTermsCloseTheAppWithoutAnAccount() {
        startApp();
        waitFor(() -> current() instanceof OptinActivity);
        assertNull("agree is enabled only once the terms are read", TestSupport.view(R.id.agree_button));
        click(R.id.cancel_button);
        assertNull(current());
        // Cancelling comes before any login, so no spot-server user exists.
        assertFalse(SpotServerApi.getInstance().isLoggedIn());
    }
}
