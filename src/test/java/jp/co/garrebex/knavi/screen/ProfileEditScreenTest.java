package jp.co.garrebex.knavi.screen;

import static jp.co.garrebex.knavi.TestSupport.choose;
import static jp.co.garrebex.knavi.TestSupport.click;
import static jp.co.garrebex.knavi.TestSupport.idle;
import static jp.co.garrebex.knavi.TestSupport.texts;
import static jp.co.garrebex.knavi.TestSupport.view;
import static jp.co.garrebex.knavi.TestSupport.waitFor;
import static jp.co.garrebex.knavi.screen.MypageScreenTest.openMypage;
import static jp.co.garrebex.knavi.screen.MypageScreenTest.text;
import static jp.co.garrebex.knavi.screen.MypageScreenTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.TestSupport;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.service.DataManager;
import jp.co.garrebex.knavi.util.ScreenUtil;
import knavi.standin.World;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditScreenTest {

    private World mWorld;

    @Before
    public void setUp() {
        mWorld = TestSupport.start();
    }

    /** My page → profile → the nav bar's edit icon */
    private static void openProfileEdit() {
        click(R.id.profile_button);
        ScreenUtil.getTopScreen().findViewById(R.id.right).performClick();
        idle(1000);
        waitFor(() -> ScreenUtil.getTopScreen() instanceof ProfileEditScreen);
    }

    /**
     * The three pickers' shown labels, always in the order age, visit frequency, accompany, so
     * they compare as one list.
     */
    private static String[] selects() {
        return new String[] { text(R.id.age_range_select), text(R.id.visit_frequency_select),
                text(R.id.accompany_select) };
    }

    @Test
    public void ownProfileIsEditedAtTheServerAndTheChosenValuesComeBackAsTheirLabels() {
        String nickname = openMypage();
        click(R.id.profile_button);
        String me = SpotServerApi.getInstance().getUserId();
        // The profile shows the nickname, the server user id after the "UUID : " prefix and the
        // registration date kept in the configuration.
        assertTrue(texts().containsAll(Arrays.asList(nickname, "UUID : " + me, ConfigurationManager.getRegistrationDate())));
        ScreenUtil.getTopScreen().findViewById(R.id.right).performClick();
        idle(1000);
        // the values given at registration (age 1, visit 0, accompany 0) are shown as their labels
        assertEquals(Arrays.asList("20代", "初めて", "ひとり"), Arrays.asList(selects()));

        String renamed = unique("n");
        ((EditText) view(R.id.nickname_edit)).setText(renamed);
        // Picker positions 3, 2 and 4 are stored at the server as "40", "3" and "5", and they come
        // back as the labels checked at the end.
        choose(R.id.age_range_select, 3);
        choose(R.id.visit_frequency_select, 2);
        choose(R.id.accompany_select, 4);
        click(R.id.apply_button);
        // Both conditions are needed: the return to the profile alone does not show that the new
        // nickname reached User.getMe().
        waitFor(() -> ScreenUtil.getTopScreen() instanceof ProfileScreen && renamed.equals(User.getMe().getNickname()));
        User user = User.getMe();
        assertEquals(Arrays.asList("40", "3", "5"), Arrays.asList(user.getAgeRange(), user.getVisitFrequency(),
                user.getAccompany()));
        waitFor(() -> texts().contains(renamed));

        // Reopening the editor shows that the stored codes are mapped back to their labels.
        ScreenUtil.getTopScreen().findViewById(R.id.right).performClick();
        idle(1000);
        assertEquals(Arrays.asList("40代", "4回目以上", "団体"), Arrays.asList(selects()));
    }

    @Test
    public void anEmptyNicknameIsRefusedBeforeSendingAndATakenOneByTheServer() {
        String taken = unique("t");
        // Another user holds this nickname before the own user opens the editor, so the server has
        // a name to refuse.
        mWorld.addUser(taken, 0);
        String nickname = openMypage();
        openProfileEdit();

        ((EditText) view(R.id.nickname_edit)).setText("");
        // An empty nickname is caught on the device: the alert comes with no wait, and it must be
        // dismissed before the next try.
        click(R.id.apply_button);
        assertEquals(TestSupport.current().getString(R.string.nickname_is_required), TestSupport.alert());
        click(R.id.positive_button);

        ((EditText) view(R.id.nickname_edit)).setText(taken);
        click(R.id.apply_button);
        // A taken nickname fails at the server: the editor stays on top and the own nickname is
        // unchanged.
        waitFor(() -> texts().contains(DataManager.getNicknameExistsMessage()));
        assertTrue(ScreenUtil.getTopScreen() instanceof ProfileEditScreen);
        assertEquals(nickname, User.getMe().getNickname());
    }
}
