/*
 * Builds the user's hub page, where each button opens another screen, posts a UI event, starts an
 * activity or composes an email. reload() fills in the current user's info through
 * ViewUtil.displayUserInfo. The first time that succeeds, it sends one analytics hit whose extra
 * info is the "points/rank/medals/stamps" string. Later successes only refresh that string.
 * Profile-sync and new-stamp events call reload again, so the shown figures follow those changes.
 */
package jp.co.garrebex.knavi.screen;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;

import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.activity.WalkthroughActivity;
import jp.co.garrebex.knavi.engine.OverlayEngine;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.Util;
import jp.co.garrebex.knavi.util.ViewUtil;

public class MypageScreen extends BaseScreen implements AnalyticsEnabled {

    /**
     * Log tag used by reload and its callback.
     */
    public static final String TAG = MypageScreen.class.getSimpleName();

    /**
     * Stays null until the first displayUserInfo success. It is the first-success flag in reload
     * and also the value returned by getAnalyticsOtherInfo.
     */
    private String mAnalyticsData;

    public MypageScreen(Context context, MblCarrier carrier,
            Map<String, Object> extras) {
        super(context, carrier, extras);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.setContentView(R.layout.screen_mypage);
        ViewUtil.setNavBarTitle(this, this.getContext()
                .getString(R.string.mypage));

        // The back button is added only when the carrier's interceptor list is not empty;
        // otherwise the nav bar has no back button.
        if (!this.getCarrier().getInterceptors().isEmpty()) {
            ViewUtil.setNavBarBackButton(this);
        }

        this.findViewById(R.id.points_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opening the rank popup is done by posting an event, so whatever listens
                        // for UI_SHOW_RANK_POPUP shows it; this screen does not show it itself.
                        MblEventCenter.postEvent(MypageScreen.this,
                                Event.UI_SHOW_RANK_POPUP);
                    }
                });

        this.findViewById(R.id.rankings_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // startInterceptor pushes the target screen onto this screen's carrier; a
                        // null second argument passes no extras.
                        MypageScreen.this.startInterceptor(
                                RankingsScreen.class, null);
                    }
                });

        this.findViewById(R.id.medals_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Medals and profile are both opened for the signed-in user's own id,
                        // taken from SpotServerApi.
                        MedalListScreen.start(MypageScreen.this,
                                SpotServerApi.getInstance().getUserId());
                    }
                });

        this.findViewById(R.id.stamps_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MypageScreen.this.startInterceptor(
                                StampNoteScreen.class, null);
                    }
                });

        this.findViewById(R.id.favourite_photo_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MypageScreen.this.startInterceptor(FavouritePhotosScreen.class, null);
                    }
                });

        this.findViewById(R.id.my_album_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        MypageScreen.this.startInterceptor(
                                MyAlbumScreen.class, null);
                    }
                });

        this.findViewById(R.id.profile_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ProfileScreen.start(MypageScreen.this,
                                SpotServerApi.getInstance().getUserId());
                    }
                });

        this.findViewById(R.id.setting_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MypageScreen.this.startInterceptor(
                                SettingScreen.class, null);
                    }
                });

        this.findViewById(R.id.walkthough_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The walkthrough is a separate Android activity, not a carrier screen, so
                        // it is started through the context.
                        MypageScreen.this.getContext().startActivity(
                                new Intent(MypageScreen.this.getContext(), WalkthroughActivity.class));
                        // The overlay engine is reset right after the walkthrough activity is
                        // started.
                        OverlayEngine.getInstance().reset();
                    }
                });

        this.findViewById(R.id.gift_exchange_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Like the rank popup, the gift-exchange popup is requested through an
                        // event.
                        MblEventCenter.postEvent(MypageScreen.this,
                                Event.UI_SHOW_GIFT_EXCHANGE_POPUP);
                    }
                });

        this.findViewById(R.id.terms_of_service_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The terms-of-service button opens OptinScreen.
                        MypageScreen.this.startInterceptor(
                                OptinScreen.class, null);
                    }
                });

        this.findViewById(R.id.introduce_friends_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MypageScreen.this.introduceFriends();
                    }
                });

        this.findViewById(R.id.contact_us_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MypageScreen.this.startInterceptor(
                                ContactUsScreen.class, null);
                    }
                });

        // The debug button is made visible and given a click handler only when debug features are
        // on; otherwise its visibility stays as the layout sets it.
        if (Util.hasDebugFeatures()) {
            this.findViewById(R.id.debug_button).setVisibility(View.VISIBLE);
            this.findViewById(R.id.debug_button).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            MypageScreen.this.startInterceptor(
                                    DebugScreen.class, null);
                        }
                    });
        }

        // These two events make onEvent call reload.
        MblEventCenter.addListener(this, new String[] {
                Event.SYNCHRONIZED_MY_PROFILE, Event.NEW_STAMP });
    }

    @Override
    public void reload() {
        Log.d(MypageScreen.TAG, "reload called");
        // With no current user, reload does nothing and the screen keeps whatever it showed
        // before.
        User me = User.getMe();
        if (me != null) {
            ViewUtil.displayUserInfo(this, this, me,
                    new ViewUtil.DisplayUserInfoCallback() {

                        @Override
                        public void onSuccess(int points, int rank,
                                int medalCount, int stampCount) {
                            Log.d(MypageScreen.TAG,
                                    "displayUserInfo succeeded, points="
                                            + points + "ranking=" + rank
                                            + "medals=" + medalCount + "stamps="
                                            + stampCount);
                            // isFirst must be read before the assignment below, because that
                            // assignment makes the field non-null.
                            boolean isFirst = MypageScreen.this.mAnalyticsData == null;
                            // For example, points 120, rank 5, medals 3 and stamps 12 give
                            // "120/5/3/12".
                            MypageScreen.this.mAnalyticsData = points + "/"
                                    + rank + "/" + medalCount + "/"
                                    + stampCount;
                            // The analytics hit goes out once for each screen instance. It is sent
                            // after the field is set, so getAnalyticsOtherInfo already returns the
                            // new string.
                            if (isFirst) {
                                Util.sendAnalytics(
                                        MypageScreen.this
                                                .getAnalyticsScreenName(),
                                        MypageScreen.this
                                                .getAnalyticsOtherInfo());
                            }
                        }
                    });
        }
    }

    /**
     * Nothing to redraw here; the user info is refreshed only through reload.
     */
    @Override
    public void refresh() {

    }

    @Override
    public void onEvent(Object sender, String name, Object... args) {
        super.onEvent(sender, name, args);

        // Names are compared by identity, so senders must post these exact Event constants.
        if (name == Event.SYNCHRONIZED_MY_PROFILE || name == Event.NEW_STAMP) {
            this.reload();
        }
    }

    private void introduceFriends() {

        String emailBody = null;
        try {
            // The email body comes from a bundled asset. If reading fails, the exception is
            // printed, emailBody stays null, and no email or analytics is sent.
            byte[] data = MblUtils.readAssetFile("recommend_email_body.txt");
            // The bytes are decoded with the platform's default charset.
            emailBody = new String(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (emailBody != null) {
            // Only the subject and body are filled in; recipients and the other arguments are left
            // null for the user's mail app.
            MblUtils.sendEmail(this.getContext()
                    .getString(R.string.email_subject), null, null, null,
                    emailBody, null, null);
            Util.sendAnalytics("友達へ紹介", null);
        }
    }

    /******************************************************************************
     * implementation of AnalyticsEnabled
     ******************************************************************************/

    @Override
    public String getAnalyticsScreenName() {
        return "マイページ画面";
    }

    @Override
    public String getAnalyticsOtherInfo() {
        // Returns null until reload's first successful callback, then the latest stats string.
        return this.mAnalyticsData;
    }
}
