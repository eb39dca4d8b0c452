/*
 * Lets the current user edit their profile: an avatar, a nickname and five choice fields, then
 * sends the profile to the server. reload fills the views from User.getMe(), turning each stored
 * value into an index in a "values" array and showing the label at the same position of a matching
 * display array. The pickers only change the index fields and labels. An avatar comes from the
 * camera or the gallery; it is decoded off the main thread for a round preview, and separately
 * turned into an upload file whose path is kept in mAvatarPath. post checks the required fields,
 * turns indices back into server values, saves the nickname locally and calls registerUserInfo,
 * which on success posts PROFILE_UPDATED and finishes the screen.
 */
package jp.co.garrebex.knavi.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.imageinput.MblPickImageActivity;
import com.datdo.mobilib.imageinput.MblTakeImageActivity;
import com.datdo.mobilib.util.MblUtils;
import com.datdo.mobilib.util.MblViewUtil;

import java.util.Arrays;
import java.util.Map;

import jp.co.garrebex.dialogs.DialogEngine;
import jp.co.garrebex.knavi.Application;
import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.server.Api;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.service.log.Log;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;
import jp.co.garrebex.knavi.util.Util;
import jp.co.garrebex.knavi.util.ViewUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static sInstance is replaced on every onCreate, so getInstance hands out the most recently
 * created screen.
 */
public class ProfileEditScreen extends BaseScreen {

    //------------------------------------------------------------
    // Constants
    //------------------------------------------------------------

    private static final String TAG = Util.getTag(ProfileEditScreen.class);

    //------------------------------------------------------------
    // Variables
    //------------------------------------------------------------

    private static ProfileEditScreen sInstance;

    /**
     * View references are looked up once in onCreate, so they are null before it runs, and reload
     * and the pickers rely on onCreate having run first.
     */
    private ImageView mAvatarImage;
    private EditText mNicknameEdit;
    private TextView mAgeRangeSelect;
    private TextView mGenderSelect;
    private TextView mAddressSelect;
    private TextView mVisitFrequencySelect;
    private TextView mAccompanySelect;

    /**
     * Path of the resized upload file made by createAvatarForUpload. It is null until one
     * succeeds, and post passes it to Util.generateAvatarBase64 whether or not an avatar was
     * chosen.
     */
    private String mAvatarPath;

    /**
     * Set in onCreate from the display size, then used as both width and height for the camera and
     * gallery crops, so the avatar is requested square.
     */
    private int mAvatarCropSize;

    /**
     * Each index points both into a *_values array, which holds what the server stores, and into
     * the matching display array, which holds what the user sees. -1 means nothing is chosen, and
     * reload overwrites all five indices.
     */
    private int mAgeRangeIndex = -1;
    private int mGenderIndex = -1;
    private int mAddressIndex = -1;
    private int mVisitFrequencyIndex = -1;
    private int mAccompanyIndex = -1;

    //------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------

    public ProfileEditScreen(Context context, MblCarrier carrier, Map<String, Object> objects) {
        super(context, carrier, objects);
    }

    //------------------------------------------------------------
    // Methods for/from SuperClass/Interfaces
    //------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();

        setContentView(R.layout.screen_profile_edit);

        // Set after the layout is inflated, so any code that calls getInstance and then a start
        // method finds the views and mAvatarCropSize ready.
        sInstance = this;

        // Keeps any field, the nickname edit in particular, from taking focus as the screen opens.
        MblUtils.focusNothing((Activity) getContext());
        ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
        // Makes a focused EditText scroll into view inside this ScrollView.
        MblViewUtil.makeEditTextAutoScrollOnFocused(this, scroll);

        // Half of the first value from getDisplaySizes; for example 1080 gives a 540 by 540 crop.
        mAvatarCropSize = MblUtils.getDisplaySizes()[0] / 2;

        // navigation bar
        ViewUtil.setNavBarBackButton(this);
        ViewUtil.setNavBarTitle(this, getContext().getString(R.string.profile_edit));

        findViewById(R.id.set_avatar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeOrSelectPhoto();
            }
        });

        mAvatarImage = (ImageView) findViewById(R.id.avatar_image);
        mNicknameEdit = (EditText) findViewById(R.id.nickname_edit);
        // The hint goes through Html.fromHtml so that markup in the string resource is rendered
        // rather than shown as text.
        mNicknameEdit.setHint(Html.fromHtml(getContext().getString(R.string.nickname_hint)));

        mAgeRangeSelect = (TextView) findViewById(R.id.age_range_select);
        mAgeRangeSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAgeRange();
            }
        });

        mGenderSelect = (TextView) findViewById(R.id.gender_select);
        mGenderSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectGender();
            }
        });

        mAddressSelect = (TextView) findViewById(R.id.address_select);
        mAddressSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAddress();
            }
        });

        mVisitFrequencySelect = (TextView) findViewById(R.id.visit_frequency_select);
        mVisitFrequencySelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectVisitFrequency();
            }
        });

        mAccompanySelect = (TextView) findViewById(R.id.accompany_select);
        mAccompanySelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAccompany();
            }
        });

        findViewById(R.id.apply_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears focus again each time the screen resumes, so the nickname field is not left
        // active on return.
        mNicknameEdit.clearFocus();
    }

    @Override
    public void reload() {
        // The avatar loads asynchronously while the text fields are filled at once, so the picture
        // may appear after the labels.
        User me = User.getMe();

        Photo.download(me.getIconImage(), new Photo.DownloadCallback() {
            @Override
            public void onSuccess(final String photoFilePath) {
                MblUtils.executeOnAsyncThread(new Runnable() {
                    @Override
                    public void run() {
                        // Decodes and circle-crops the downloaded file on a worker thread. The
                        // source bitmap is recycled because only the cropped copy is shown.
                        Bitmap bmp = MblUtils.loadBitmapMatchSpecifiedSize(-1, -1, photoFilePath);
                        final Bitmap roundedImg = MblUtils.createCircleCroppedBitmap(bmp);
                        MblUtils.recycleBitmap(bmp);

                        // ImageView changes must happen on the main thread, so the result is
                        // posted back there.
                        MblUtils.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                mAvatarImage.setImageBitmap(roundedImg);
                            }
                        });
                    }
                });
            }

            @Override
            public void onError() {
                MblUtils.executeOnAsyncThread(new Runnable() {
                    @Override
                    public void run() {
                        // When the download fails, the bundled default avatar is cropped and shown
                        // instead.
                        Bitmap bmp = Util.getBitmapFromResource(R.drawable.default_avatar);
                        final Bitmap roundedImg = MblUtils.createCircleCroppedBitmap(bmp);

                        MblUtils.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                mAvatarImage.setImageBitmap(roundedImg);
                            }
                        });
                    }
                });
            }
        });

        mNicknameEdit.setText(me.getNickname());

        // Util.getIndex finds the stored value in age_range_values, and the same position is read
        // from age_ranges for the label. If the stored value is the third entry, the index is 2
        // and the label is the third age_ranges string, so the two arrays must stay in the same
        // order.
        mAgeRangeIndex = Util.getIndex(R.array.age_range_values, me.getAgeRange());
        mAgeRangeSelect.setText(Util.getString(R.array.age_ranges, mAgeRangeIndex));

        mGenderIndex = Util.getIndex(R.array.gender_values, me.getGender());
        mGenderSelect.setText(Util.getString(R.array.genders, mGenderIndex));

        // Address uses address_values for lookup and address_array for labels; the pairing rule is
        // the same as for age range.
        mAddressIndex = Util.getIndex(R.array.address_values, me.getAddress());
        mAddressSelect.setText(Util.getString(R.array.address_array, mAddressIndex));

        mVisitFrequencyIndex = Util
                .getIndex(R.array.visit_frequency_values, me.getVisitFrequency());
        mVisitFrequencySelect.setText(Util.getString(R.array.visit_frequency_array, mVisitFrequencyIndex));

        mAccompanyIndex = Util.getIndex(R.array.accompany_values, me.getAccompany());
        mAccompanySelect.setText(Util.getString(R.array.accompany_array, mAccompanyIndex));
    }

    @Override
    public void refresh() {
        // do nothing
    }

    //------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------

    public static ProfileEditScreen getInstance() {
        // Returns null until some ProfileEditScreen has run onCreate.
        return sInstance;
    }

    public void startTakeImageActivity() {
        // On finish the new image path goes through the same preview and upload path as a gallery
        // pick. A cancel leaves the current avatar and mAvatarPath unchanged.
        MblTakeImageActivity.start(null, mAvatarCropSize, mAvatarCropSize, new MblTakeImageActivity.MblTakeImageCallback() {
            @Override
            public void onFinish(String path) {
                onSetAvatar(path);
            }

            @Override
            public void onCancel() {
                // do nothing
            }
        });
    }

    public void startPickImageActivity() {
        MblPickImageActivity.start(1, mAvatarCropSize, mAvatarCropSize, new MblPickImageActivity.MblPickImageCallback() {
            @Override
            public void onFinish(String[] paths) {
                // Only the first returned path is used.
                onSetAvatar(paths[0]);
            }

            @Override
            public void onCancel() {
                // Unlike the camera flow, cancelling the gallery shows a failure toast.
                ScreenUtil.getDialogEngine().showToast(R.string.select_photo_failed, null);
            }
        });
    }

    //------------------------------------------------------------
    // Private methods
    //------------------------------------------------------------

    private void takeOrSelectPhoto() {
        // The order of the two strings fixes the meaning of which: 0 is take photo and 1 is select
        // photo.
        new AlertDialog.Builder(getContext()).setItems(new String[] {
                getContext().getString(R.string.take_photo),
                getContext().getString(R.string.select_photo)
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // If the camera permission is missing, this only asks for it, with request
                    // code 3, and returns without starting the camera.
                    if (Util.isCameraPermissionGranted()) {
                        startTakeImageActivity();
                    } else {
                        ActivityCompat.requestPermissions(
                                (Activity) getContext(),
                                Application.CAMERA_PERMISSION,
                                3
                        );
                    }
                } else {
                    startPickImageActivity();
                }
            }
        }).show();
    }

    /**
     * A null path is ignored. Otherwise the round preview and the upload file are prepared
     * independently, so either may finish first.
     */
    private void onSetAvatar(String path) {
        if (path != null) {
            final String filePath = path;
            MblUtils.executeOnAsyncThread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bmp = MblUtils.loadBitmapMatchSpecifiedSize(-1, -1, filePath);
                    final Bitmap roundedImg = MblUtils.createCircleCroppedBitmap(bmp);
                    MblUtils.recycleBitmap(bmp);

                    MblUtils.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mAvatarImage.setImageBitmap(roundedImg);
                        }
                    });
                }
            });
            // Runs at the same time as the preview task above, not after it.
            createAvatarForUpload(filePath);
        }
    }

    private void createAvatarForUpload(String filePath) {
        // 84 is passed through as given. On error mAvatarPath keeps its earlier value (null or a
        // previous upload file), so post sends whatever avatar last succeeded.
        MblUtils.createImageFileForUpload(filePath, 84, new MblUtils.MblCreateImageFileForUploadCallback() {
            @Override
            public void onSuccess(String path) {
                mAvatarPath = path;
            }

            @Override
            public void onError() {
                // do nothing
            }
        });
    }

    private void selectAgeRange() {
        MblUtils.hideKeyboard();
        // Hides the keyboard, then shows a single-choice dialog with the current index
        // preselected. The callback stores the index and shows its label, or clears the label when
        // the index is negative.
        ScreenUtil.getDialogEngine().showSelect(getContext().getString(R.string.age_range_title), Util.getStrings(R.array.age_ranges), true, false, Arrays.asList(mAgeRangeIndex), new DialogEngine.SelectCallback() {
                    @Override
                    public void onSelectOne(int index) {
                        mAgeRangeIndex = index;
                        if (mAgeRangeIndex >= 0) {
                            mAgeRangeSelect.setText(Util.getString(R.array.age_ranges, index));
                        } else {
                            mAgeRangeSelect.setText(null);
                        }
                    }
                });
    }

    private void selectGender() {
        MblUtils.hideKeyboard();
        // Same pattern as selectAgeRange, applied to the gender arrays.
        ScreenUtil.getDialogEngine().showSelect(getContext().getString(R.string.gender), Util.getStrings(R.array.genders), true, false, Arrays.asList(mGenderIndex), new DialogEngine.SelectCallback() {
            @Override
            public void onSelectOne(int index) {
                mGenderIndex = index;
                if (mGenderIndex >= 0) {
                    mGenderSelect.setText(Util.getString(R.array.genders, index));
                } else {
                    mGenderSelect.setText(null);
                }
            }
        });
    }

    private void selectAddress() {
        // Number of address labels, used as an upper bound in the callback below.
        final int max = getContext().getResources().getStringArray(R.array.address_array).length;

        MblUtils.hideKeyboard();
        ScreenUtil.getDialogEngine().showSelect(getContext().getString(R.string.address), Util.getStrings(R.array.address_array), true, false, Arrays.asList(mAddressIndex), new DialogEngine.SelectCallback() {
            @Override
            public void onSelectOne(int index) {
                mAddressIndex = index;
                // The label is set only when the index lies between 0 and max inclusive; any other
                // value clears it, although the index is stored either way.
                if (mAddressIndex >= 0 && mAddressIndex <= max) {
                    mAddressSelect.setText(Util.getString(R.array.address_array, index));
                } else {
                    mAddressSelect.setText(null);
                }
            }
        });
    }

    private void selectVisitFrequency() {
        MblUtils.hideKeyboard();
        // Same single-choice pattern, applied to the visit frequency arrays.
        ScreenUtil.getDialogEngine().showSelect(getContext().getString(R.string.visit_frequency), Util.getStrings(R.array.visit_frequency_array), true, false, Arrays.asList(mVisitFrequencyIndex), new DialogEngine.SelectCallback() {
            @Override
            public void onSelectOne(int index) {
                mVisitFrequencyIndex = index;
                if (mVisitFrequencyIndex >= 0) {
                    mVisitFrequencySelect.setText(Util.getString(R.array.visit_frequency_array, index));
                } else {
                    mVisitFrequencySelect.setText(null);
                }
            }
        });
    }

    private void selectAccompany() {
        MblUtils.hideKeyboard();
        // Same single-choice pattern, applied to the accompany arrays.
        ScreenUtil.getDialogEngine().showSelect(getContext().getString(R.string.accompany), Util.getStrings(R.array.accompany_array), true, false, Arrays.asList(mAccompanyIndex), new DialogEngine.SelectCallback() {
            @Override
            public void onSelectOne(int index) {
                mAccompanyIndex = index;
                if (mAccompanyIndex >= 0) {
                    mAccompanySelect.setText(Util.getString(R.array.accompany_array, index));
                } else {
                    mAccompanySelect.setText(null);
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // The dialog engine gets the back press first, for example to close an open dialog, and
        // the screen's default handling runs only when it returns false.
        return ScreenUtil.getDialogEngine().onBackPressed() || super.onBackPressed();
    }

    /**
     * Checks run in this order: nickname, age range, visit frequency, accompany. The first failure
     * shows its alert and stops, so only one message appears at a time. Gender and address are
     * optional.
     */
    private void post() {
        final String nickname = MblViewUtil.extractText(mNicknameEdit);

        // The nickname comes from MblViewUtil.extractText, and an empty result blocks the post.
        if (MblUtils.isEmpty(nickname)) {
            ScreenUtil.getDialogEngine().showAlert(R.string.nickname_is_required, null);
            return;
        }

        if (mAgeRangeIndex < 0) {
            ScreenUtil.getDialogEngine().showAlert(R.string.age_range_is_required, null);
            return;
        }

        // Each block turns a chosen index back into the server value at the same position of its
        // *_values array.
        String ageRangeValue = null;
        {
            int index = mAgeRangeIndex;
            if (index >= 0) {
                ageRangeValue = Util.getString(R.array.age_range_values, index);
            }
        }

        // Gender is not required, so genderValue stays null if the user never picked one.
        String genderValue = null;
        {
            int index = mGenderIndex;
            if (index >= 0) {
                genderValue = Util.getString(R.array.gender_values, index);
            }
        }

        // Address is also optional; with no choice addressValue stays null.
        String addressValue = null;
        {
            int index = mAddressIndex;
            if (index >= 0) {
                addressValue = Util.getString(R.array.address_values, index);
            }
        }

        if (mVisitFrequencyIndex < 0) {
            ScreenUtil.getDialogEngine().showAlert(R.string.visit_frequency_is_required, null);
            return;
        }

        String visitFrequencyValue = null;
        {
            int index = mVisitFrequencyIndex;
            if (index >= 0) {
                visitFrequencyValue = Util.getString(R.array.visit_frequency_values, index);
            }
        }

        if (mAccompanyIndex < 0) {
            ScreenUtil.getDialogEngine().showAlert(R.string.accompany_is_required, null);
            return;
        }

        String accompanyValue = null;
        {
            int index = mAccompanyIndex;
            if (index >= 0) {
                accompanyValue = Util.getString(R.array.accompany_values, index);
            }
        }

        // Device details plus the visit frequency and accompany values are packed into one JSON
        // string. It is sent as the occupation argument, since registerUserInfo as called here
        // takes no separate arguments for those two fields.
        String occupation = null;
        try {
            JSONObject oc = new JSONObject();
            oc.put("device", Build.DEVICE);
            oc.put("manufacture", Build.MANUFACTURER);
            oc.put("model", Build.MODEL);
            oc.put("release", Build.VERSION.RELEASE);
            oc.put("sdk_int", Build.VERSION.SDK_INT);
            oc.put("language", jp.co.garrebex.knavi.service.Util.getLocaleId());
            // A fixed string is sent as apk_version.
            oc.put("apk_version", "1.2.3");

            oc.put("visit_frequency", visitFrequencyValue);
            oc.put("accompany", accompanyValue);

            occupation = oc.toString();
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // The nickname is saved locally before the request, so it stays saved even if the server
        // call fails.
        ConfigurationManager.setNickname(nickname);

        // The progress indicator shown here is hidden in both callbacks, so every outcome clears
        // it.
        ScreenUtil.getDialogEngine().showProgress(R.string.please_wait);
        SpotServerApi.getInstance().registerUserInfo(nickname, Util.generateAvatarBase64(mAvatarPath), genderValue, ageRangeValue, addressValue, occupation, new Api.SimpleCallback() {
            @Override
            public void onSuccess() {
                ScreenUtil.getDialogEngine().hideProgress();
                // Other screens learn of the change through PROFILE_UPDATED, which is posted with
                // this screen as sender before it finishes.
                MblEventCenter.postEvent(ProfileEditScreen.this, Event.PROFILE_UPDATED);
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                ScreenUtil.getDialogEngine().hideProgress();
                // On error the server's message is shown as a toast and the screen stays open with
                // its entries kept, so the user can post again.
                ScreenUtil.getDialogEngine().showToast(errorMessage, null);
            }
        });
    }

}
