/*
 * Shows one user's profile. onCreate reads the "user_id" extra and decides whether it belongs to
 * the signed-in user; only then does it show the edit icon, registration date, campaign code,
 * device status letters and UUID, and subscribe to profile sync events. reload, which onEvent
 * calls again after a sync, looks up the User, sets a circle-cropped avatar loaded off the main
 * thread, and rebuilds the attribute table through displayAttributes. start opens the screen with
 * the user id under the same key onCreate reads.
 */
package jp.co.garrebex.knavi.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;

import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.service.DataManager;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.Util;
import jp.co.garrebex.knavi.util.ViewUtil;

public class ProfileScreen extends BaseScreen implements AnalyticsEnabled {

    public static final String TAG = Util.getTag(ProfileScreen.class);

    /**
     * Id taken from the "user_id" extra; when it is null, reload closes the screen instead of
     * loading anything.
     */
    private String mUserId;

    /**
     * True when mUserId equals the id SpotServerApi reports; TextUtils.equals also counts two
     * nulls as equal. It decides every own-profile-only view and the event subscription in
     * onCreate.
     */
    private boolean mIsMe;

    public ProfileScreen(Context context, MblCarrier carrier,
            Map<String, Object> extras) {
        super(context, carrier, extras);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.screen_profile);
        mUserId = (String) getExtra("user_id", null);
        // This must be computed before the navbar and info blocks below, since each of them
        // branches on it.
        mIsMe = TextUtils.equals(mUserId,
                SpotServerApi.getInstance().getUserId());

        // navbar
        ViewUtil.setNavBarTitle(this, getContext().getString(R.string.profile));
        ViewUtil.setNavBarBackButton(this);
        // Only the owner of the profile gets the edit action.
        if (mIsMe) {
            ViewUtil.setNavBarEditIcon(this);
        }

        // personal info
        TextView registeredLabel = (TextView) findViewById(R.id.label_registration_date);
        TextView registeredText = (TextView) findViewById(R.id.id_registration_date);
        // For another user only the date value is hidden; the label keeps the text from the
        // layout.
        if (mIsMe) {
            registeredText.setVisibility(View.VISIBLE);
            registeredLabel.setText(getContext().getString(
                    R.string.string_profile_registered) + " : ");
            registeredText.setText(ConfigurationManager.getRegistrationDate());
        } else {
            registeredText.setVisibility(View.GONE);
        }

        TextView userIdText = (TextView) findViewById(R.id.id_text);
        if (mIsMe) {
            userIdText.setVisibility(View.VISIBLE);
            // The own-profile id field shows the generated campaign code, not the raw id; the raw
            // id appears in the UUID line below.
            userIdText.setText(jp.co.garrebex.knavi.service.Util.generateCampaignCode(getContext()));
        } else {
            userIdText.setVisibility(View.GONE);
        }

        TextView devicesText = (TextView) findViewById(R.id.id_devices);
        if (mIsMe) {
            // Letters are appended in a fixed order, one per active check: C, G, W, B, L. For
            // example, with only GPS and BLE enabled the text is "GB", and with no check passing
            // it stays empty.
            String devices = "";
            if (DataManager.isInBusinessDay()) {
                devices += "C";
            }
            if (jp.co.garrebex.knavi.service.Util.isGpsEnabled(getContext())) {
                devices += "G";
            }
            if (jp.co.garrebex.knavi.service.Util.isWifiEnabled(getContext())) {
                devices += "W";
            }
            if (jp.co.garrebex.knavi.service.Util.isBleEnabled(getContext())) {
                devices += "B";
            }
            // The letter L depends only on this exact status value.
            if (ConfigurationManager.getServiceStatus() == 5) {
                devices += "L";
            }
            devicesText.setVisibility(View.VISIBLE);
            devicesText.setText(devices);
        } else {
            devicesText.setVisibility(View.GONE);
        }

        TextView uuidText = (TextView) findViewById(R.id.id_uuid);
        if (mIsMe) {
            uuidText.setVisibility(View.VISIBLE);
            uuidText.setText("UUID : " + mUserId);
        } else {
            uuidText.setVisibility(View.GONE);
        }

        // Only the own profile listens, so onEvent can reload only when the viewed user is the
        // signed-in one.
        if (mIsMe) {
            MblEventCenter.addListener(this,
                    new String[] { Event.SYNCHRONIZED_MY_PROFILE });
        }
    }

    @Override
    public void reload() {

        // Without an id there is no user to look up, so the screen closes and the rest of reload
        // is skipped.
        if (mUserId == null) {
            finish();
            return;
        }

        // get user
        final User user = User.get(mUserId);

        // avatar
        final ImageView avatarImage = (ImageView) findViewById(R.id.avatar_image);
        // Both callbacks build the bitmap on a background thread and hand only the finished circle
        // to the main thread, which is where the ImageView is updated.
        Photo.download(user.getIconImage(), new Photo.DownloadCallback() {
            @Override
            public void onSuccess(final String path) {
                MblUtils.executeOnAsyncThread(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bm = MblUtils
                                .loadBitmapMatchSpecifiedSize(-1, -1, path);
                        final Bitmap circleBm = MblUtils
                                .createCircleCroppedBitmap(bm);
                        // Once the crop exists the source bitmap is recycled; only circleBm
                        // reaches the view.
                        MblUtils.recycleBitmap(bm);
                        MblUtils.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                avatarImage.setImageBitmap(circleBm);
                            }
                        });
                    }
                });
            }

            @Override
            public void onError() {
                // If the icon cannot be downloaded, the bundled default avatar is cropped the same
                // way.
                MblUtils.executeOnAsyncThread(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bm = Util
                                .getBitmapFromResource(R.drawable.default_avatar);
                        final Bitmap circleBm = MblUtils
                                .createCircleCroppedBitmap(bm);
                        MblUtils.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                avatarImage.setImageBitmap(circleBm);
                            }
                        });
                    }
                });
            }
        });

        // personal info
        TableLayout attributesLayout = (TableLayout) findViewById(R.id.attributes_layout);
        // The table is cleared first so that each reload replaces the rows instead of adding to
        // them.
        attributesLayout.removeAllViews();
        displayAttributes(attributesLayout, R.string.nickname,
                user.getNickname(), true);
        // Apart from the nickname, every attribute is shown as the same fixed mask, whoever is
        // viewed.
        displayAttributes(attributesLayout, R.string.age_range_title,
                "********", false);
        displayAttributes(attributesLayout, R.string.gender, "********", false);
        displayAttributes(attributesLayout, R.string.address, "********", false);
        displayAttributes(attributesLayout, R.string.visit_frequency,
                "********", false);
        displayAttributes(attributesLayout, R.string.accompany, "********",
                false);
    }

    /**
     * Adds one name/value row to the table; a null value is shown as an empty string. A separator
     * goes before every row except the first, so the six calls in reload add eleven views.
     */
    private void displayAttributes(TableLayout attributesLayout, int attNameId,
            Object attValueObj, boolean isFirst) {
        String attName = getContext().getString(attNameId);
        String attValue = attValueObj != null ? String.valueOf(attValueObj) : "";

        // rows are added with TableLayout.LayoutParams explicitly
        View row = MblUtils.getLayoutInflater().inflate(
                R.layout.row_user_attribute, null);
        TextView textView = (TextView) row.findViewById(R.id.attr_name_text);
        textView.setText(attName);
        textView = (TextView) row.findViewById(R.id.attr_value_text);
        textView.setText(attValue);
        if (!isFirst) {
            View separator = MblUtils.getLayoutInflater().inflate(
                    R.layout.row_separator, null);
            attributesLayout.addView(separator, new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));
        }
        // Explicit TableLayout.LayoutParams are needed because a view inflated with a null parent
        // gets no layout params from its XML root.
        attributesLayout.addView(row, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void refresh() {
        // nothing to do
    }

    @Override
    public void onEvent(Object sender, String eventName, Object... args) {
        super.onEvent(sender, eventName, args);
        // Reloading here redraws the avatar and the attributes after the own profile has been
        // synchronized.
        if (eventName == Event.SYNCHRONIZED_MY_PROFILE) {
            reload();
        }
    }

    /**
     * Starts this screen through the caller, passing userId under "user_id".
     */
    public static void start(BaseScreen screen, String userId) {
        screen.startInterceptor(ProfileScreen.class, null, "user_id", userId);
    }

    @Override
    public String getAnalyticsScreenName() {
        return "プロフィール";
    }

    @Override
    public String getAnalyticsOtherInfo() {
        // The viewed user id is reported as extra analytics info.
        return mUserId;
    }

}
