package jp.co.garrebex.knavi.activity.applicationmode;

import static jp.co.garrebex.knavi.TestSupport.alert;
import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.TestSupport.current;
import static jp.co.garrebex.knavi.TestSupport.view;
import static jp.co.garrebex.knavi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;
import com.datdo.mobilib.util.MblUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.activity.CarrierActivity;
import jp.co.garrebex.knavi.activity.LauncherActivity;
import jp.co.garrebex.knavi.engine.ApplicationModeEngine;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.util.Event;
import knavi.standin.World;

/** The service-over, maintenance and suspended screens, as ApplicationModeEngine decides them. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationModeActivitiesTest {

    private World mWorld;

    @Before
    public void setUp() {
        mWorld = TestSupport.start();
    }

    private static void startApp() {
        TestSupport.launch(LauncherActivity.class, new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
    }

    private static void restartApp() {
        MblUtils.closeApp(LauncherActivity.class);
        TestSupport.idle(2000); // in the background: the chat disconnects
        startApp();
    }

    @Test
    public void aSuspendedUserIsToldAndCannotStartTheAppAnyMore() {
        TestSupport.registerUser("suspended");
        TestSupport.toMainScreen();
        mWorld.suspend(SpotServerApi.getInstance().getUserId());
        restartApp(); // the chat refuses the login
        String suspended = RuntimeEnvironment.getApplication().getString(R.string.user_suspended);
        waitFor(() -> suspended.equals(alert()));
        click(jp.co.garrebex.dialogs.R.id.positive_button);
        // OK on the suspension alert closes the app.
        assertNull("the app closed", current());

        // Listen before this start so the chat's refusal is caught here and not during a later
        // test.
        List<String> refusals = new ArrayList<>();
        MblEventListener listener = (sender, name, args) -> refusals.add(name);
        MblEventCenter.addListener(listener, new String[] { Event.USER_SUSPENDED });
        startApp();
        TestSupport.idle(2000);
        // The suspension is remembered, so this start shows the alert again without reaching the
        // main screen.
        assertEquals(suspended, alert());
        assertTrue("no main screen", current() instanceof LauncherActivity);
        click(jp.co.garrebex.dialogs.R.id.positive_button);
        waitFor(() -> !refusals.isEmpty()); // the chat's refusal of this start lands in this test
    }

    @Test
    public void maintenanceCoversTheAppUntilTheChatIsBack() {
        TestSupport.registerUser("maint");
        TestSupport.toMainScreen();
        mWorld.setChatMaintenance(true);
        restartApp();
        waitFor(() -> current() instanceof MaintenanceActivity);
        // The engine holds the maintenance mode that the chat reported.
        assertTrue(ApplicationModeEngine.getInstance().isMaintenance());

        mWorld.setChatMaintenance(false);
        restartApp(); // the main screen opens the maintenance page until the chat is online again
        waitFor(() -> current() instanceof CarrierActivity && !ApplicationModeEngine.getInstance().isMaintenance());
    }

    @Test
    public void serviceOverCoversAnyScreenAndOffersTheSurveyOnce() {
        ConfigurationManager.setServiceStatus(ConfigurationManager.STATUS_OVER); // as the collect service decides
        startApp();
        waitFor(() -> current() instanceof ServiceOverActivity);
        click(R.id.anketo_button);
        // The survey opens in another app. The intent is recorded, not started.
        assertEquals("http://walkapp.example/survey", TestSupport.sOtherIntents.get(0).getDataString());
        click(R.id.close_button);
        // Closing the service-over screen ends the app.
        assertNull(current());

        startApp();
        waitFor(() -> current() instanceof ServiceOverActivity);
        assertNull("the survey is offered once", view(R.id.anketo_button));
    }
}
