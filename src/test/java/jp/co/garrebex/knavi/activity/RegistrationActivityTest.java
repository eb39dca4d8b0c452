package jp.co.garrebex.knavi.activity;

import static jp.co.garrebex.knavi.TestSupport.alert;
import static jp.co.garrebex.knavi.TestSupport.choose;
import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.TestSupport.current;
import static jp.co.garrebex.knavi.TestSupport.view;
import static jp.co.garrebex.knavi.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.service.DataManager;
import knavi.standin.World;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    private World mWorld;

    @Before
    public void setUp() {
        mWorld = TestSupport.start();
    }

    /** first start up to the registration input, the selects picked */
    private static void toFilledInput(String nickname) {
        TestSupport.launch(LauncherActivity.class, new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        TestSupport.acceptTerms();
        // Wait for the nickname field as well, not only the activity, before typing into it.
        waitFor(() -> current() instanceof RegistrationActivity && view(R.id.nickname_edit) != null);
        ((EditText) view(R.id.nickname_edit)).setText(nickname);
        // Picks are by item index: the second age range and the first item of every other select.
        choose(R.id.age_range_select, 1);
        choose(R.id.address_select, 0);
        choose(R.id.visit_frequency_select, 0);
        choose(R.id.accompany_select, 0);
    }

    @Test
    public void registrationSendsTheProfileToTheSpotServer() throws Exception {
        TestSupport.registerUser("taro");
        // The profile is a list: nickname at 0, gender at 1, and the occupation JSON at 4.
        List<String> profile = mWorld.profile(SpotServerApi.getInstance().getUserId());
        assertEquals("taro", profile.get(0));
        assertEquals("", profile.get(1)); // gender is optional
        JSONObject occupation = new JSONObject(profile.get(4));
        assertEquals("1.2.3", occupation.getString("apk_version"));
        // The occupation JSON also carries the visit frequency and company picked at registration.
        assertTrue(occupation.has("visit_frequency") && occupation.has("accompany"));
        assertTrue(LauncherActivity.isUserRegistered());
    }

    @Test
    public void anEmptyNicknameIsRefused() {
        toFilledInput("");
        click(R.id.register_button);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nickname_is_required), alert());
        // Refused before the confirm step, so its start button never appears.
        assertNull("no confirm screen", view(R.id.start_button));
        // The account made at login keeps its empty nickname, because nothing was sent.
        assertEquals("", mWorld.profile(SpotServerApi.getInstance().getUserId()).get(0));
    }

    @Test
    public void aTakenNicknameIsToldAndTheUserStaysOnRegistration() {
        TestSupport.registerUser("jiro");
        TestSupport.toMainScreen();
        SpotServerApi.getInstance().reset(); // another install
        toFilledInput("jiro");
        click(R.id.register_button);
        // The confirm screen's start button sends the profile, and the server refuses the taken
        // name.
        click(R.id.start_button);
        waitFor(() -> TestSupport.texts().contains(DataManager.getNicknameExistsMessage()));
        // The refusal keeps the user on the registration form.
        assertTrue(current() instanceof RegistrationActivity);
    }
}
