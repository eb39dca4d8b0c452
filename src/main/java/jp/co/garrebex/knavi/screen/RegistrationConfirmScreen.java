/*
 * Confirmation step of user registration. onCreate takes the RegistrationData passed as "data",
 * shows the chosen avatar or a default one, and lists the entered attributes. Stored values are
 * mapped to display labels through matching values and labels arrays. The start button calls post,
 * which builds a JSON string of device details and extra answers, saves the nickname locally and
 * sends everything to the server. On success the activity finishes, USER_REGISTERED is posted
 * after the next activity resumes, and CollectService is started with the "activated" action.
 */
package jp.co.garrebex.knavi.screen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblCommonEvents;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblStrongEventListener;
import com.datdo.mobilib.util.MblUtils;

import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.server.Api;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.service.CollectService;
import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.service.log.Log;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;
import jp.co.garrebex.knavi.util.Util;
import jp.co.garrebex.knavi.util.ViewUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationConfirmScreen extends BaseScreen {

    public static final String TAG = Util.getTag(RegistrationConfirmScreen.class);

    // input
    private RegistrationInputScreen.RegistrationData mData;

    public RegistrationConfirmScreen(Context context, MblCarrier carrier,
            Map<String, Object> extras) {
        super(context, carrier, extras);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.screen_registration_confirm);

        // Filled by the input screen; everything below reads from it.
        mData = (RegistrationInputScreen.RegistrationData) getExtra("data", null);

        if (mData == null) {
            // The finish is posted to the main handler so it runs after onCreate returns, while
            // the return skips all view setup for missing data.
            MblUtils.getMainThreadHandler().post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            return;
        }

        // nav bar
        ViewUtil.setNavBarTitle(this,
                getContext().getString(R.string.confirm_user_info));
        ViewUtil.setNavBarBackButton(this);

        // avatar
        final ImageView avatarImage = (ImageView) findViewById(R.id.avatar_image);
        // A chosen photo is loaded from its file and cropped off the main thread; without one, the
        // default avatar is cropped instead.
        if (mData.avatarPath != null) {
            MblUtils.executeOnAsyncThread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bm = MblUtils.loadBitmapMatchSpecifiedSize(
                            -1, -1, mData.avatarPath);
                    final Bitmap circleBm = MblUtils
                            .createCircleCroppedBitmap(bm);
                    // After the circle crop only circleBm is kept, so the full-size bitmap is
                    // recycled.
                    MblUtils.recycleBitmap(bm);
                    MblUtils.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            avatarImage.setImageBitmap(circleBm);
                        }
                    });
                }
            });
        } else {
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

        // Cleared first so that only the rows added below remain.
        TableLayout attributesLayout = (TableLayout) findViewById(R.id.attributes_layout);
        attributesLayout.removeAllViews();
        displayAttributes(attributesLayout, R.string.nickname, mData.nickname,
                true);
        displayAttributes(attributesLayout, R.string.age_range_title,
                User.getAgeRangeString(mData.ageRange), false);
        displayAttributes(attributesLayout, R.string.gender,
                User.getGenderString(mData.gender), false);
        String str;
        // getIndex finds the stored value's position in the values array, and getString reads the
        // label at the same position. For example, a value at index 2 shows the label at index 2,
        // so the two arrays must stay in the same order.
        int indexAddress = Util.getIndex(R.array.address_values, mData.address);
        str = Util.getString(R.array.address_array, indexAddress);
        displayAttributes(attributesLayout, R.string.address, str, false);
        int indexVisitFrequency = Util.getIndex(
                R.array.visit_frequency_values, mData.visitFrequency);
        str = Util.getString(R.array.visit_frequency_array,
                indexVisitFrequency);
        displayAttributes(attributesLayout, R.string.visit_frequency, str,
                false);
        int indexAccompany = Util.getIndex(R.array.accompany_values, mData.accompany);
        str = Util.getString(R.array.accompany_array, indexAccompany);
        displayAttributes(attributesLayout, R.string.accompany, str, false);

        findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post();
            }
        });
    }

    /**
     * Inflates one attribute row and adds it to the table, preceded by a separator unless isFirst
     * is true; a null value is shown as empty text.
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
            attributesLayout.addView(
                    separator,
                    new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.MATCH_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));

        }
        // Explicit TableLayout.LayoutParams are needed because the row was inflated with a null
        // parent.
        attributesLayout.addView(row, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The whole screen is built once in onCreate, so reload and refresh have nothing to do.
     */
    @Override
    public void reload() {
    }

    @Override
    public void refresh() {
    }

    private void post() {
        // The progress dialog shown here is hidden in both server callbacks.
        ScreenUtil.getDialogEngine().showProgress();

        // If building the JSON throws, the error is logged and registration is still sent, with
        // occupation left null.
        String occupation = null;
        try {
            JSONObject occupationJSON = new JSONObject();

            // device
            occupationJSON.put("device", Build.DEVICE);
            occupationJSON.put("manufacture", Build.MANUFACTURER);
            occupationJSON.put("model", Build.MODEL);
            occupationJSON.put("release", Build.VERSION.RELEASE);
            occupationJSON.put("sdk_int", Build.VERSION.SDK_INT);
            occupationJSON.put("language", jp.co.garrebex.knavi.service.Util.getLocaleId());
            occupationJSON.put("apk_version", "1.2.3");

            // registerUserInfo has no parameter for these two answers, so they travel inside the
            // occupation JSON string.
            occupationJSON.put("visit_frequency", mData.visitFrequency);

            occupationJSON.put("accompany", mData.accompany);

            occupation = occupationJSON.toString();
            Log.i(TAG, "@test[8] : " + occupation);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // The nickname is saved locally before the request and is kept even if the request fails.
        ConfigurationManager.setNickname(mData.nickname);
        SpotServerApi.getInstance().registerUserInfo(mData.nickname,
                Util.generateAvatarBase64(mData.avatarPath),
                mData.gender, mData.ageRange, mData.address,
                occupation,
                new Api.SimpleCallback() {

                    @Override
                    public void onSuccess() {
                        ScreenUtil.getDialogEngine().hideProgress();
                        ((Activity) getContext()).finish();
                        // A strong listener waits for the next ACTIVITY_RESUMED. It then posts
                        // USER_REGISTERED with this screen as the sender and calls terminate().
                        MblEventCenter.addListener(new MblStrongEventListener() {
                            @Override
                            public void onEvent(Object sender, String name, Object... params) {
                                MblEventCenter.postEvent(RegistrationConfirmScreen.this, Event.USER_REGISTERED);
                                terminate();
                            }
                        }, MblCommonEvents.ACTIVITY_RESUMED);

                        String userId = SpotServerApi.getInstance().getUserId();
                        Log.i(TAG, "onSuccess : startService action=activated, user_id=" + userId);
                        // Tells CollectService, through the "activated" action, that the user is
                        // registered. It is given the id that SpotServerApi holds once
                        // registration has succeeded.
                        Intent sendIntent = new Intent(getContext(), CollectService.class);
                        sendIntent.putExtra("uswr_id", userId);
                        sendIntent.setAction("activated");
                        ComponentName name = getContext().startService(sendIntent);
                        // startService returns null when no matching service is found; that case
                        // is only logged.
                        if (name == null) {
                            android.util.Log.d(TAG, "onSuccess : startService failed.(0)");
                        }
                    }

                    @Override
                    public void onError(String message) {
                        ScreenUtil.getDialogEngine().hideProgress();
                        // On failure the server's message is shown and the user stays on this
                        // screen, so they can try again.
                        ScreenUtil.getDialogEngine().showToast(message, null);
                    }
                });
    }

}
