/*
 * Collects a user's registration profile (a nickname, an optional avatar and five choices picked
 * from string-array dialogs) and passes it to RegistrationConfirmScreen. onCreate wires each
 * selector TextView to a select method. That method shows a single-choice dialog, stores the
 * chosen position in an index field and shows the matching label. A camera or gallery result goes
 * to onSetAvatar, which renders a circular preview off the main thread and, separately,
 * asynchronously records a scaled upload file path. openConfirmScreen checks the required fields,
 * maps each index into a parallel values array and packs the results into a RegistrationData.
 */
package jp.co.garrebex.knavi.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.imageinput.MblPickImageActivity;
import com.datdo.mobilib.imageinput.MblTakeImageActivity;
import com.datdo.mobilib.util.MblUtils;
import com.datdo.mobilib.util.MblViewUtil;

import java.util.Arrays;
import java.util.Map;

import jp.co.garrebex.dialogs.DialogEngine;
import jp.co.garrebex.knavi.Application;
import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.util.ScreenUtil;
import jp.co.garrebex.knavi.util.Util;
import jp.co.garrebex.knavi.util.ViewUtil;

public class RegistrationInputScreen extends BaseScreen {

    private static final String TAG   = Util.getTag(RegistrationInputScreen.class);

    /**
     * Set to the latest created screen in onCreate and not reset anywhere in this class, so
     * getInstance returns null only before the first onCreate.
     */
    private static RegistrationInputScreen sInstance;

    /**
     * Plain holder handed to the confirmation screen under the key "data"; the choice fields carry
     * entries from the *_values arrays, not the labels shown on screen, and gender and avatarPath
     * may be null.
     */
    public static final class RegistrationData {
        public String nickname;
        public String avatarPath;
        public String gender;
        public String ageRange;
        public String address;
        public String visitFrequency;
        public String accompany;
    }

    /**
     * Used as both width and height for camera and gallery crops, so the avatar crop is square;
     * e.g. a first display size of 1080 gives 540 by 540.
     */
    private int mAvatarCropSize;

    private ImageView mAvatarImage;
    /**
     * Path of the scaled upload copy, not the original image; it stays null until
     * createAvatarForUpload succeeds, so tapping register before that sends a null avatarPath.
     */
    private String mAvatarPath;
    private EditText mNicknameEdit;
    private TextView mAgeRangeSelect;
    private TextView mGenderSelect;
    private TextView mAddressSelect;
    private TextView mVisitFrequencySelect;
    private TextView mAccompanySelect;

    /**
     * Each index is a position in its string array, with -1 meaning nothing chosen; the same
     * position picks both the label shown and the value sent in openConfirmScreen.
     */
    private int      mAgeRangeIndex = -1;
    private int      mGenderIndex = -1;
    private int      mAddressIndex = -1;
    private int      mVisitFrequencyIndex = -1;
    private int      mAccompanyIndex = -1;

    public RegistrationInputScreen(Context context, MblCarrier carrier, Map<String, Object> config) {
        super(context, carrier, config);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.screen_registration_input);
        sInstance = this;
        // Clears initial focus so no field, including the nickname edit, holds it when the screen
        // first appears.
        MblUtils.focusNothing((Activity) getContext());

        MblViewUtil.makeEditTextAutoScrollOnFocused(
            this,
            (ScrollView) findViewById(R.id.scroll)
        );

        // Half of the first value from getDisplaySizes, integer-divided, so an odd size such as
        // 721 gives 360.
        mAvatarCropSize = MblUtils.getDisplaySizes()[0] / 2;

        ViewUtil.setNavBarTitle(this, getContext().getString(R.string.user_registration));
        findViewById(R.id.set_avatar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeOrSelectPhoto();
            }
        });
        mAvatarImage = (ImageView) findViewById(R.id.avatar_image);
        // Decoding and circle-cropping run on a background thread, while the ImageView is updated
        // only from the main thread.
        MblUtils.executeOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bm = Util.getBitmapFromResource(R.drawable.default_avatar);
                final Bitmap circleBm = MblUtils.createCircleCroppedBitmap(bm);
                MblUtils.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mAvatarImage.setImageBitmap(circleBm);
                    }
                });
            }
        });
        mNicknameEdit = (EditText) findViewById(R.id.nickname_edit);
        // Html.fromHtml lets the hint resource contain markup instead of plain text.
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
        findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConfirmScreen();
            }
        });
    }

    @Override
    public void refresh() {
    }

    @Override
    public void reload() {
    }

    @Override
    public void onResume(){
        super.onResume();
        // Dropping focus on each resume keeps the nickname field from reclaiming focus when the
        // screen returns to the front.
        mNicknameEdit.clearFocus();
    }

    public static RegistrationInputScreen getInstance() {
        return sInstance;
    }

    /**
     * Take avatar with the camera.
     */
    public void startTakeImageActivity() {
        // Cancelling does nothing, so the current avatar and mAvatarPath are kept.
        MblTakeImageActivity.start(null, mAvatarCropSize, mAvatarCropSize, new MblTakeImageActivity.MblTakeImageCallback() {
            @Override
            public void onFinish(String path) {
                onSetAvatar(path);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    public void startPickImageActivity() {
        // Only one image is requested, so the result is read from paths[0].
        MblPickImageActivity.start(1, mAvatarCropSize, mAvatarCropSize, new MblPickImageActivity.MblPickImageCallback() {
            @Override
            public void onFinish(String[] paths) {
                onSetAvatar(paths[0]);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Handle the event when select taking the photo or choosing a photo from gallery
     */
    private void takeOrSelectPhoto() {
        // Item order decides the branch below: position 0 is the camera and any other position
        // opens the gallery picker.
        new AlertDialog.Builder(getContext()).setItems(
            new String[] {
                getContext().getString(R.string.take_photo),
                getContext().getString(R.string.select_photo)
            },
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // Without camera permission this branch only issues a permission request
                        // and does not start the camera.
                        if (Util.isCameraPermissionGranted()) {
                            RegistrationInputScreen.this.startTakeImageActivity();
                        } else {
                            ActivityCompat.requestPermissions((Activity) getContext(),
                                Application.CAMERA_PERMISSION, 4);
                        }
                    } else {
                        RegistrationInputScreen.this.startPickImageActivity();
                    }
                }
            }
        ).show();
    }

    /**
     *  Resize avatar
     */
    private void onSetAvatar(final String path) {
        // A null path is ignored, leaving both the preview and mAvatarPath unchanged.
        if (path != null) {
            MblUtils.executeOnAsyncThread(new Runnable() {
                @Override
                public void run() {
                    // The full bitmap is recycled right after cropping because only the circular
                    // copy is displayed.
                    Bitmap bm = MblUtils.loadBitmapMatchSpecifiedSize(-1, -1, path);
                    final Bitmap circleBm = MblUtils.createCircleCroppedBitmap(bm);
                    MblUtils.recycleBitmap(bm);
                    MblUtils.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mAvatarImage.setImageBitmap(circleBm);
                        }
                    });
                }
            });
            // Runs alongside the preview task, producing a separate file for upload rather than
            // reusing the preview bitmap.
            createAvatarForUpload(path);
        }
    }

    private void createAvatarForUpload(final String path) {
        // On error mAvatarPath keeps its previous value, which is null or the path from an earlier
        // pick.
        MblUtils.createImageFileForUpload(path, 84, new MblUtils.MblCreateImageFileForUploadCallback() {
            @Override
            public void onSuccess(String scaledImagePath) {
                mAvatarPath = scaledImagePath;
            }

            @Override
            public void onError() {
            }
        });
    }

    private void selectAgeRange() {
        MblUtils.hideKeyboard();
        // The current index is passed as the preselected item, so reopening the dialog shows the
        // previous choice; a negative result clears the label.
        ScreenUtil.getDialogEngine().showSelect(
            getContext().getString(R.string.age_range_title),
            Util.getStrings(R.array.age_ranges),
            true, false,
            Arrays.asList(mAgeRangeIndex) ,
            new DialogEngine.SelectCallback() {
                @Override
                public void onSelectOne(int which) {
                    mAgeRangeIndex = which;
                    if (mAgeRangeIndex >= 0) {
                        mAgeRangeSelect.setText(Util.getString(R.array.age_ranges, which));
                    }else{
                        mAgeRangeSelect.setText(null);
                    }
                }
            }
        );
    }

    private void selectGender() {
        MblUtils.hideKeyboard();
        ScreenUtil.getDialogEngine().showSelect(
            getContext().getString(R.string.gender),
            Util.getStrings(R.array.genders),
            true, false,
            Arrays.asList(mGenderIndex) ,
            new DialogEngine.SelectCallback() {
                @Override
                public void onSelectOne(int which) {
                    mGenderIndex = which;
                    if (mGenderIndex >= 0) {
                        mGenderSelect.setText(Util.getString(R.array.genders, which));
                    }else{
                        mGenderSelect.setText(null);
                    }
                }
            }
        );
    }

    private void selectAddress() {
        // Number of address labels, used as a bound on the selected index in the callback.
        final int max = getContext().getResources().getStringArray(R.array.address_array).length;
        MblUtils.hideKeyboard();
        ScreenUtil.getDialogEngine().showSelect(
            getContext().getString(R.string.address),
            Util.getStrings(R.array.address_array),
            true,
            false,
            Arrays.asList(mAddressIndex),
            new DialogEngine.SelectCallback() {
                @Override
                public void onSelectOne(int which) {
                    mAddressIndex = which;
                    if (mAddressIndex >= 0 && mAddressIndex <= max) {
                        mAddressSelect.setText(Util.getString(R.array.address_array, which));
                    }else{
                        mAddressSelect.setText(null);
                    }
                }
            }
        );
    }

    private void selectVisitFrequency() {
        MblUtils.hideKeyboard();
        ScreenUtil.getDialogEngine().showSelect(
            getContext().getString(R.string.visit_frequency),
            Util.getStrings(R.array.visit_frequency_array),
            true,
            false,
            Arrays.asList(mVisitFrequencyIndex),
            new DialogEngine.SelectCallback() {
                @Override
                public void onSelectOne(int which) {
                    mVisitFrequencyIndex = which;
                    if (mVisitFrequencyIndex >= 0) {
                        mVisitFrequencySelect.setText(Util.getString(R.array.visit_frequency_array, which));
                    }else{
                        mVisitFrequencySelect.setText(null);
                    }
                }
            }
        );
    }

    private void selectAccompany() {
        MblUtils.hideKeyboard();
        ScreenUtil.getDialogEngine().showSelect(
            getContext().getString(R.string.accompany),
            Util.getStrings(R.array.accompany_array),
            true,
            false,
            Arrays.asList(mAccompanyIndex),
            new DialogEngine.SelectCallback() {
                @Override
                public void onSelectOne(int which) {
                    mAccompanyIndex = which;
                    if (mAccompanyIndex >= 0) {
                        mAccompanySelect.setText(Util.getString(R.array.accompany_array, which));
                    }else{
                        mAccompanySelect.setText(null);
                    }
                }
            }
        );
    }

    @Override
    public boolean onBackPressed() {
        // Back is forwarded to the dialog engine and always reported as handled, so this screen
        // does not close itself on back.
        ScreenUtil.getDialogEngine().onBackPressed();
        return true;
    }


    private void openConfirmScreen(){
        final String nickname = MblViewUtil.extractText(mNicknameEdit);
        // Checks run in a fixed order (nickname, age range, address, visit frequency, accompany),
        // and the first failure shows its alert and stops; gender is never required.
        if (MblUtils.isEmpty(nickname)) {
            ScreenUtil.getDialogEngine().showAlert(R.string.nickname_is_required, null);
            return;
        }

        if ( mAgeRangeIndex < 0) {
            ScreenUtil.getDialogEngine().showAlert(R.string.age_range_is_required, null);
            return;
        }

        // Positions map into the parallel values array, e.g. picking the third age label (index 2)
        // sends age_range_values[2].
        String ageRangeValue = null;
        if (mAgeRangeIndex >= 0) {
            ageRangeValue = Util.getString(R.array.age_range_values, mAgeRangeIndex);
        }

        // Gender is optional, so it stays null when nothing was chosen.
        String genderValue = null;
        if (mGenderIndex >= 0) {
            genderValue = Util.getString(R.array.gender_values, mGenderIndex);
        }

        if ( mAddressIndex < 0) {
            ScreenUtil.getDialogEngine().showAlert(R.string.address_is_required, null);
            return;
        }

        String addressValue = Util.getString(R.array.address_values, mAddressIndex);

        if ( mVisitFrequencyIndex < 0) {
            ScreenUtil.getDialogEngine().showAlert(R.string.visit_frequency_is_required, null);
            return;
        }

        String visitFrequencyValue = null;
        if (mAgeRangeIndex >= 0) {
            visitFrequencyValue = Util.getString(R.array.visit_frequency_values, mVisitFrequencyIndex);
        }

        if ( mAccompanyIndex < 0) {
            ScreenUtil.getDialogEngine().showAlert(R.string.accompany_is_required, null);
            return;
        }

        String accompanyValue = null;
        if (mAccompanyIndex >= 0) {
            accompanyValue = Util.getString(R.array.accompany_values, mAccompanyIndex);
        }

        // Every required field has passed its check by this point; only gender and avatarPath can
        // still be null.
        RegistrationData data = new RegistrationData();
        data.nickname = nickname;
        data.avatarPath = mAvatarPath;
        data.gender = genderValue;
        data.ageRange = ageRangeValue;
        data.address = addressValue;
        data.visitFrequency = visitFrequencyValue;
        data.accompany = accompanyValue;

        startInterceptor(RegistrationConfirmScreen.class, null, "data", data);
    }
}
