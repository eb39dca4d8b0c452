/*
 * A screen for posting one photo, either for a given spot or as a free photo tied to the device's
 * current location; which mode applies is chosen in onCreate from whether the carrier has any
 * interceptors. A photo comes from the camera or the gallery and goes through onSetPhoto, which in
 * free mode also fixes the photo's location. post() checks the form, then uploads a full-size
 * image and a square thumbnail through KONNECT, and creates the photo record through
 * PhotoServerApi with the two returned IDs. On success it fires app events and opens the photo
 * detail screen. In free mode the unsent draft is saved to shared preferences in onDestroy,
 * restored in onCreate and cleared after a successful post.
 */
package jp.co.garrebex.knavi.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Location;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.imageinput.MblPickImageActivity;
import com.datdo.mobilib.imageinput.MblTakeImageActivity;
import com.datdo.mobilib.util.MblSerializer;
import com.datdo.mobilib.util.MblUtils;
import com.datdo.mobilib.util.MblViewUtil;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.obbetec.konnect.KONNECT;
import jp.co.garrebex.dialogs.DialogEngine;
import jp.co.garrebex.knavi.Application;
import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.engine.LocationEngine;
import jp.co.garrebex.knavi.model.AppLog;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.server.photo.PhotoServerApi;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;
import jp.co.garrebex.knavi.util.Util;
import jp.co.garrebex.knavi.util.ViewUtil;
import jp.co.garrebex.knavi.widget.PhotoCategorySelect;

/**
 * Holds the draft in fields shared by the UI handlers and the upload callbacks. post() reads
 * mPhotoPath, mCategorySelect, mCommentEdit and, in free mode, mFreePhotoLocation at the moment it
 * runs.
 */
public class PhotoSubmitScreen extends BaseScreen implements AnalyticsEnabled {

    public static final String EVENT_PHOTO = "写真撮影";
    private static final String TAG = Util.getTag(PhotoSubmitScreen.class);
    /**
     * SPOT_ID and PHOTO_PATH are the extra keys that start() passes and onCreate reads back in
     * spot mode.
     */
    private static final String SPOT_ID = "spot_id";
    private static final String PHOTO_PATH = "photo_path";
    /**
     * The three PREF_ keys hold the free-mode draft between onDestroy and the next onCreate, and
     * onPostSuccess removes all of them.
     */
    private static final String PREF_PHOTO_PATH = "PhotoSubmitScreen.photo_path";
    private static final String PREF_CATEGORY_INDEX = "PhotoSubmitScreen.category_index";
    private static final String PREF_COMMENT = "PhotoSubmitScreen.comment";
    /**
     * Set in onCreate and not cleared in onDestroy, so getInstance() returns the most recently
     * created screen, even after it has been destroyed.
     */
    private static PhotoSubmitScreen sInstance;
    private String mSpotId;
    private String mPhotoPath;
    private PhotoCategorySelect mCategorySelect;
    private EditText mCommentEdit;
    private TextView mCommentText;
    /**
     * True when the carrier had no interceptors at creation time. It chooses the flow for
     * onResume, onSetPhoto, takeOrSelectPhoto, post, onDestroy and onPostSuccess.
     */
    private boolean mForFreePhoto;
    /**
     * Filled only by onSetPhoto in free mode. post() sends it as the photo's coordinates and stops
     * if it is null.
     */
    private Location mFreePhotoLocation;
    /**
     * Index into comment_to_photo_array_owner of the last preset comment chosen. -1 means none,
     * and it is passed to the select dialog as the current choice.
     */
    private int mPhotoCommentIndex = -1;
    private FrameLayout mPhotoFrame;

    public PhotoSubmitScreen(Context context, MblCarrier carrier, Map<String, Object> extras) {
        super(context, carrier, extras);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // UI
        setContentView(R.layout.screen_photo_submit);

        // store instance
        sInstance = this;

        mPhotoFrame = (FrameLayout) findViewById(R.id.photo_frame);

        // check for free photo
        mForFreePhoto = (getCarrier().getInterceptors().isEmpty());
        // start() opens this screen through startInterceptor, so an empty interceptor list is what
        // selects free mode.
        if (mForFreePhoto) {
            // Free photos carry this fixed spot ID rather than one passed in from the caller.
            mSpotId = "999";
            findViewById(R.id.take_or_select_text_1).setVisibility(View.GONE);
            findViewById(R.id.take_or_select_text_2).setVisibility(View.GONE);
            ViewUtil.setNavBarTitle(this, getContext().getString(R.string.post_free_photo));

        } else {
            // The stamp_get view is shown only when the layout has a photo_frame view.
            if (mPhotoFrame != null) {
                findViewById(R.id.stamp_get).setVisibility(View.VISIBLE);
            }

            ViewUtil.setNavBarBackButton(this);

            // get data
            mSpotId = (String) getExtra(SPOT_ID, null);
            // A photo path given by the caller is applied at once. In spot mode onSetPhoto skips
            // the location check, so it only sets mPhotoPath and loads the image.
            mPhotoPath = (String) getExtra(PHOTO_PATH, null);
            if (mPhotoPath != null) {
                onSetPhoto(mPhotoPath);
            }

            ViewUtil.setNavBarTitle(this, getContext().getString(R.string.post_spot_photo));
        }

        // ui
        mCommentText = (TextView) findViewById(R.id.comment_select);
        // Tapping the comment label opens the list of preset comments instead of accepting typed
        // text.
        mCommentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhotoComment();
            }
        });
        mCommentText.setVisibility(View.VISIBLE);
        mCommentEdit = (EditText) findViewById(R.id.comment_edit);
        // Scrolls scroll_1 so the comment field stays visible when it gets focus.
        MblViewUtil.makeEditTextAutoScrollOnFocused(
                this, new EditText[]{mCommentEdit}, (ScrollView) findViewById(R.id.scroll_1));

        mCategorySelect = (PhotoCategorySelect) findViewById(R.id.category_select);
        mCategorySelect.setIsMandatory(false);
        // The button opens either the camera or a chooser, depending on the mode.
        findViewById(R.id.take_or_select_photo_button)
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                takeOrSelectPhoto();
            }
        });
        MblUtils.focusNothing((Activity) MblUtils.getCurrentContext());

        // Restores the free-mode draft saved by onDestroy. The defaults are null path, index -1
        // and a null comment, so the first open starts with an empty form.
        if (mForFreePhoto) {
            // restore input data: photo path
            mPhotoPath = MblUtils.getPrefs().getString(PREF_PHOTO_PATH, null);
            if (mPhotoPath != null) {
                onSetPhoto(mPhotoPath);
            }

            // restore input data: category index
            int categoryIndex = MblUtils.getPrefs().getInt(PREF_CATEGORY_INDEX, -1);
            // A stored index of -1 leaves no category selected.
            mCategorySelect.setSelectedIndex(categoryIndex);

            // restore input data: comment
            String comment = MblUtils.getPrefs().getString(PREF_COMMENT, null);
            mCommentEdit.setText(comment);
        }

        // post button
        findViewById(R.id.post_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                post();
            }
        });
    }

    private void selectPhotoComment() {
        // Hides the keyboard first, so it does not stay open over the select dialog.
        MblUtils.hideKeyboard();

        // show dialog to select
        ScreenUtil.getDialogEngine().showSelect(getContext().getString(R.string.comment_to_photo),
                Util.getStrings(R.array.comment_to_photo_array_owner), true, false,
                Arrays.asList(mPhotoCommentIndex), new DialogEngine.SelectCallback() {
                    @Override
                    public void onSelectOne(int which) {
                        // The choice is stored even when negative, and only a valid index changes
                        // the text. The chosen text goes into both the label and the edit field,
                        // so the user can still edit it, and post() reads only the edit field.
                        mPhotoCommentIndex = which;
                        if (mPhotoCommentIndex >= 0) {
                            String comment = Util.getString(R.array.comment_to_photo_array_owner,
                                    which);
                            mCommentText.setText(comment);
                            mCommentEdit.setText(comment);
                        }
                    }
                });
    }

    /**
     * Returns the last created screen, or null if onCreate has not run yet.
     */
    public static PhotoSubmitScreen getInstance() {
        return sInstance;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The location service is checked on every resume in free mode, because a free post needs
        // the current position.
        if (mForFreePhoto) {
            // check for location service
            checkLocationService();
        }
    }

    /**
     * Returns false and shows an alert when the location service is off. Closing that alert posts
     * UI_GO_TO_HOME, which leaves the screen. onSetPhoto uses the return value to stop before
     * reading a location.
     */
    private boolean checkLocationService() {
        boolean locationServiceEnabled = LocationEngine.getInstance().isLocationServiceEnabled();
        if (!locationServiceEnabled) {
            ScreenUtil.getDialogEngine()
                    .showAlert(R.string.location_service_not_available, new Runnable() {
                        @Override
                        public void run() {
                            MblEventCenter.postEvent(PhotoSubmitScreen.this, Event.UI_GO_TO_HOME);
                        }
                    });
            return false;
        }

        return true;
    }

    /**
     * The draft is written with commit(), which writes synchronously before the screen is torn
     * down. The photo path may be null, as onSetPhoto stores null when no location was found.
     */
    @Override
    public void onDestroy() {
        // store current input to persistence
        if (mForFreePhoto) {
            MblUtils.getPrefs().edit()
                    .putString(PREF_PHOTO_PATH, mPhotoPath)
                    .putInt(PREF_CATEGORY_INDEX, mCategorySelect.getSelectedIndex())
                    .putString(PREF_COMMENT, MblViewUtil.extractText(mCommentEdit))
                    .commit();
        }
        MblUtils.hideKeyboard();
        super.onDestroy();
    }

    @Override
    public void reload() {
        // Free mode shows a fixed current-location label. In spot mode the text is left unchanged
        // when Spot.get finds no spot.
        TextView spotNameText = (TextView) findViewById(R.id.spot_name_text);
        if (mForFreePhoto) {
            spotNameText.setText(R.string.current_location);
        } else {
            Spot spot = Spot.get(mSpotId);
            if (spot != null) {
                spotNameText.setText(spot.getName());
            }
        }
    }

    @Override
    public void refresh() {

    }

    /**
     * On finish the captured path goes through onSetPhoto, so in free mode the location check runs
     * before the photo is accepted. A cancel leaves the form unchanged.
     */
    public void startTakeImageActivity() {
        MblTakeImageActivity.start(null, -1, -1, new MblTakeImageActivity.MblTakeImageCallback() {
            @Override
            public void onFinish(String path) {
                onSetPhoto(path);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Asks for at most one image, so paths[0] is the only path read. A cancel shows a failure
     * toast, unlike the camera flow.
     */
    public void startPickImageActivity() {
        MblPickImageActivity
                .start(1, -1, -1, new MblPickImageActivity.MblPickImageCallback() {
                    @Override
                    public void onFinish(String[] paths) {
                        onSetPhoto(paths[0]);
                    }

                    @Override
                    public void onCancel() {
                        ScreenUtil.getDialogEngine().showToast(R.string.select_photo_failed, null);
                    }
                });
    }

    private void takeOrSelectPhoto() {
        // Free mode offers the camera only. Spot mode lets the user choose camera or gallery.
        if (mForFreePhoto) {
            // check for camera permission
            if (Util.isCameraPermissionGranted()) {
                startTakeImageActivity();
            } else {
                // Without camera permission, this step asks for it instead of opening the camera.
                ActivityCompat.requestPermissions(((Activity) getContext()), Application.CAMERA_PERMISSION,
                        2);
            }

        } else {
            // ask user to select photo or camera
            new AlertDialog.Builder(getContext())
                    .setItems(new String[]{
                            getContext().getString(R.string.take_photo),
                            getContext().getString(R.string.select_photo)
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Item 0 is take_photo and item 1 is select_photo, in the order the
                            // setItems array lists them.
                            if (which == 0) {
                                if (Util.isCameraPermissionGranted()) {
                                    startTakeImageActivity();
                                } else {
                                    ActivityCompat.requestPermissions(((Activity) getContext()),
                                            Application.CAMERA_PERMISSION, 2);
                                }
                            } else {
                                startPickImageActivity();
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Accepts or clears the current photo. A null path skips all checks and clears both mPhotoPath
     * and the image view, as onPostSuccess does to reset the form.
     */
    private void onSetPhoto(String path) {
        if (path != null) {
            // In free mode the photo is rejected outright, and any earlier photo kept, when the
            // location service is off or location permission is missing.
            if (mForFreePhoto) {
                // check for location service
                if (checkLocationService() && Util.isLocationPermissionGranted()) {
                    // get current location
                    ScreenUtil.getDialogEngine().showProgress(R.string.fetching_photo_location);
                    // The result is used on the next line, so this call is awaited while the
                    // progress dialog is shown. The location log is then written on a background
                    // thread to keep that work off the UI thread.
                    mFreePhotoLocation = LocationEngine.getInstance()
                        .getCurrentLocationJustOnce(getContext());
                    if (mFreePhotoLocation != null) {
                        // save to log
                        MblUtils.executeOnAsyncThread(new Runnable() {
                            @Override
                            public void run() {
                                AppLog.saveLocationLog(MblUtils.getCurrentContext(), "photo");
                            }
                        });
                    } else {
                        // could not get location --> let's clear path
                        if (mFreePhotoLocation == null
                                || (mFreePhotoLocation.getLatitude() == 0
                                && mFreePhotoLocation.getLongitude() == 0)) {
                            // When no location was found, the toast is shown and path becomes
                            // null. The rest of the method then clears mPhotoPath and the image,
                            // so a free photo without a location can never be posted.
                            ScreenUtil.getDialogEngine()
                                    .showToast(R.string.cannot_get_current_location, null);
                            path = null;
                        }
                    }
                    // The progress dialog is hidden on both the found and the not-found branch.
                    ScreenUtil.getDialogEngine().hideProgress();
                    LocationEngine.getInstance().getCurrentLocation();

                } else {
                    return;
                }
            }
        }

        // store for save when onDestroy even the path == null
        mPhotoPath = path;

        // update image for view
        ImageView photoImage = (ImageView) findViewById(R.id.photo_image);
        // Loads the image from the path into the view. A null path only clears the view.
        if (path != null) {
            MblUtils.loadBitmapForImageView(path, photoImage, -1, -1, null);
        }else {
            photoImage.setImageBitmap(null);
        }
    }

    /**
     * Checks run in order: photo, then category, then location, and each failure stops the post. A
     * missing location returns silently, with no alert and before the progress dialog is shown.
     */
    private void post() {
        // validate
        if (mPhotoPath == null) {
            ScreenUtil.getDialogEngine().showAlert(R.string.please_input_photo, null);
            return;
        }
        // A negative index means no category was chosen. The selector is not mandatory, so this
        // check is what enforces the choice.
        if (mCategorySelect.getSelectedIndex() < 0) {
            ScreenUtil.getDialogEngine().showAlert(R.string.please_select_category, null);
            return;
        }
        // A single-element array lets the step-2 callback, an anonymous class, read the caption.
        // An empty comment is sent as one space, " ", rather than as an empty string.
        final String[] caption = { MblViewUtil.extractText(mCommentEdit) };
        if (MblUtils.isEmpty(caption[0])) {
            caption[0] = " ";
        }

        // determine location
        Location location;
        // Location sources: free mode uses the location fixed in onSetPhoto. Spot mode uses the
        // spot's stored coordinates and falls back to the last known device location when the spot
        // is not found.
        if (mForFreePhoto) {
            location = mFreePhotoLocation;
        } else {
            Spot spot = Spot.get(mSpotId);
            if (spot != null) {
                // A Location with an empty provider string carries only the spot's latitude and
                // longitude.
                location = new Location("");
                location.setLatitude(spot.getLatitude());
                location.setLongitude(spot.getLongitude());

            } else {
                location = LocationEngine.getInstance().getLastLocation();
            }
        }

        // return if no location
        final Location location1 = location;
        // The final copy is needed because the step-2 callback reads it.
        if (location1 == null) {
            return;
        }

        // show progress and start posting
        Log.d(TAG, "post");
        // The first run() call holds the two upload tasks and the second holds the record
        // creation. Step 2 reads FULLSIZE_ID and THUMBNAIL_ID, so it depends on both upload tasks
        // having called finishCallback first.
        MblSerializer serializer = new MblSerializer();
        // One-slot arrays let the upload callbacks store the returned IDs where step 2 can read
        // them.
        final String[] FULLSIZE_ID = new String[1];
        final String[] THUMBNAIL_ID = new String[1];
        ScreenUtil.getDialogEngine().showProgress(R.string.please_wait);
        // Shared by every failure path in both upload tasks, so onPostError, with its toast and
        // cancelAll, runs at most once, whichever step-1 failure happens first.
        final boolean[] step1ErrorPosted = {false};

        // upload image
        serializer.run(new MblSerializer.Task() {
            // step 1.a: upload fullsize image
            @Override
            public void run(final Runnable finishCallback) {
                Log.d(TAG, "1.a upload fullsize image");
                // Makes a scaled copy of the photo, with 1280 as the size argument, and uploads
                // that copy instead of the original file.
                MblUtils.createImageFileForUpload(mPhotoPath, 1280,
                        new MblUtils.MblCreateImageFileForUploadCallback() {
                    @Override
                    public void onSuccess(String scaledImagePath) {
                        try {
                            // The remote file name is the scaled copy's file name. Only onSuccess
                            // calls finishCallback, so this task completes only after the upload
                            // succeeds.
                            KONNECT.getInstance().upload(
                                    new FileInputStream(scaledImagePath),
                                    "", new File(scaledImagePath).getName(), new KONNECT.UploadCallback() {
                                @Override
                                public void onProgress(long uploadedBytes) {
                                }

                                @Override
                                public void onSuccess(String fullsizeId) {
                                    // Stores the full-size ID for step 2 before this task is
                                    // marked done.
                                    FULLSIZE_ID[0] = fullsizeId;
                                    finishCallback.run();
                                }

                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onError() {
                                    // The same once-only guard covers an error in the upload
                                    // callback, an exception while opening the stream, and a
                                    // failure to create the scaled file.
                                    if (!step1ErrorPosted[0]) {
                                        onPostError(serializer);
                                        step1ErrorPosted[0] = true;
                                    }
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG, "", e);
                            if (!step1ErrorPosted[0]) {
                                onPostError(serializer);
                                step1ErrorPosted[0] = true;
                            }
                        }
                    }

                    @Override
                    public void onError() {
                        if (!step1ErrorPosted[0]) {
                            onPostError(serializer);
                            step1ErrorPosted[0] = true;
                        }
                    }
                });
            }
        }, new MblSerializer.Task() {
            // step 1.b: upload thumbnail image
            @Override
            public void run(final Runnable finishCallback) {
                Log.d(TAG, "1.b upload thumbnail image");
                // The crop, scale and upload run on a background thread. Each intermediate JPEG is
                // recorded in intermediateFiles so every exit path can delete it.
                MblUtils.executeOnAsyncThread(new Runnable() {
                    String scaledSquaredPath;
                    List<String> intermediateFiles = new ArrayList<>();

                    // Writes the bitmap as a quality-100 JPEG under a random UUID name in the
                    // cache folder, so separate posts do not overwrite each other's files.
                    String saveBitmapToFile(Bitmap bitmap) throws IOException {
                        String path =
                                MblUtils.getCacheAsbPath(UUID.randomUUID().toString() + ".jpg");
                        FileOutputStream os = new FileOutputStream(path);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                        os.flush();
                        os.close();
                        return path;
                    }

                    @Override
                    public void run() {
                        // take square
                        try {
                            // Crops the full photo to a square and saves it. The bitmap is
                            // recycled once it is on disk, because the next step reloads the
                            // square from that file.
                            Bitmap squaredBm = MblUtils.createSquareCroppedBitmap(
                                    MblUtils.loadBitmapMatchSpecifiedSize(-1, -1, mPhotoPath));
                            String squaredBmPath = saveBitmapToFile(squaredBm);
                            intermediateFiles.add(squaredBmPath);
                            squaredBm.recycle();

                            // scale to 360x360
                            Bitmap scaledSquareBm = MblUtils
                                    .loadBitmapMatchSpecifiedSize(360, 360, squaredBmPath);
                            // The square file is reloaded at 360x360 and saved again. This second
                            // file is the one uploaded as the thumbnail.
                            scaledSquaredPath = saveBitmapToFile(scaledSquareBm);
                            intermediateFiles.add(scaledSquaredPath);
                            scaledSquareBm.recycle();

                            // Any exception during the crop or scale goes to the catch below,
                            // which reports the error once and deletes whatever files were already
                            // written.
                            uploadToPhotoServer();

                        } catch (Exception e) {
                            Log.e(TAG, "Failed to square and scale image: " + mPhotoPath, e);
                            if (!step1ErrorPosted[0]) {
                                onPostError(serializer);
                                step1ErrorPosted[0] = true;
                            }
                            clearIntermediateFiles();
                        }
                    }

                    // Uploads scaledSquaredPath. On success the thumbnail ID is stored and this
                    // task is marked done. On error the failure is reported at most once through
                    // step1ErrorPosted. The intermediate files are deleted in both cases.
                    void uploadToPhotoServer() {
                        try {
                            KONNECT.getInstance().upload(
                                    new FileInputStream(scaledSquaredPath),
                                    "", new File(scaledSquaredPath).getName(), new KONNECT.UploadCallback() {
                                @Override
                                public void onProgress(long uploadedBytes) {
                                }

                                @Override
                                public void onSuccess(String thumbnailId) {
                                    THUMBNAIL_ID[0] = thumbnailId;
                                    // finishCallback runs before the files are deleted, so the
                                    // next step is started first.
                                    finishCallback.run();

                                    // this will not be interrupted but to make sure
                                    clearIntermediateFiles();
                                }

                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onError() {
                                    if (!step1ErrorPosted[0]) {
                                        onPostError(serializer);
                                        step1ErrorPosted[0] = true;
                                    }

                                    // this will not be interrupted but to make sure
                                    clearIntermediateFiles();
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG, "", e);
                            if (!step1ErrorPosted[0]) {
                                onPostError(serializer);
                                step1ErrorPosted[0] = true;
                            }
                            clearIntermediateFiles();
                        }
                    }

                    // Deletes every file recorded so far. It is empty if the first save failed.
                    void clearIntermediateFiles() {
                        for (String path : intermediateFiles) {
                            new File(path).delete();
                        }
                    }
                });
            }
        });

        // step 2: create photo on Spot Photo Server
        serializer.run(new MblSerializer.Task() {
            // Step 2 creates the photo record from the chosen category, the caption, the resolved
            // coordinates and the two upload IDs.
            @Override
            public void run(Runnable finishCallback) {
                Log.d(TAG, "2. post photo");
                final Photo.Category category = Photo.Category
                        .getCategoryfromSelectedIndex(mCategorySelect.getSelectedIndex());
                // The category is looked up from the selector when this step runs, not when post()
                // was called.
                PhotoServerApi.getInstance()
                        .newPhoto(mSpotId, category, caption[0], location1.getLatitude(),
                                  location1.getLongitude(), 0, FULLSIZE_ID[0], THUMBNAIL_ID[0],
                                  new PhotoServerApi.SimpleCallbackWithId() {
                    @Override
                    public void onSuccess(final String photoId) {
                        onPostSuccess(photoId, category);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // A failure here also cancels any remaining tasks. It is not guarded by
                        // step1ErrorPosted, because it can happen only after both uploads have
                        // succeeded.
                        onPostError(serializer);
                    }
                });
            }
        });
    }

    /**
     * Runs after the server confirms the new photo. It hides the progress dialog, fires events,
     * resets or closes the screen, and opens the detail view of the new photo.
     */
    private void onPostSuccess(final String photoId, Photo.Category category) {
        Log.d(TAG, "onPostSuccess");
        ScreenUtil.getDialogEngine().hideProgress();
        ScreenUtil.getDialogEngine().showToast(R.string.post_image_success, null);
        MblUtils.hideKeyboard();

        // NEW_STAMP is posted only in spot mode, and only if the spot had no posted photo yet.
        // This check is made before PHOTO_CREATED is posted.
        if (!mForFreePhoto && !Spot.isPostedPhoto(mSpotId)) {
            MblEventCenter.postEvent(this, Event.NEW_STAMP, mSpotId);
        }

        MblEventCenter.postEvent(this, Event.PHOTO_CREATED, mSpotId, photoId);
        MblEventCenter.postEvent(this, Event.ME_UPLOAD_PHOTO, mSpotId, photoId, category);

        // Free mode stays open for another post. It clears the saved draft and the form, and
        // onSetPhoto(null) also clears mPhotoPath so onDestroy writes no old path back.
        if (mForFreePhoto) {
            // reset form
            MblUtils.getPrefs().edit()
                    .remove(PREF_PHOTO_PATH)
                    .remove(PREF_CATEGORY_INDEX)
                    .remove(PREF_COMMENT)
                    .commit();
            // Passing null skips the location check and clears the image view.
            onSetPhoto(null);
            mCategorySelect.setSelectedIndex(-1);
            mCommentEdit.setText(null);
        } else {
            // finish if not free screen
            finish();
        }

        // Deferred to a later turn of the main thread, so the detail screen opens on whichever
        // screen is on top after the reset or finish() above. If there is no top screen, nothing
        // opens.
        MblUtils.getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                BaseScreen topScreen = ScreenUtil.getTopScreen();
                if (topScreen != null) {
                    PhotoDetailScreen.start(topScreen, mSpotId, photoId, false);
                }
            }
        });
    }

    /**
     * Common failure handler. It hides the progress dialog, shows a retry toast, and cancels the
     * serializer so no later step runs with missing IDs.
     */
    private void onPostError(MblSerializer serializer) {
        Log.d(TAG, "onPostError");
        ScreenUtil.getDialogEngine().hideProgress();
        ScreenUtil.getDialogEngine().showToast(R.string.connect_server_error_try_again, null);
        MblUtils.hideKeyboard();
        // Cancels the tasks still queued on this post's serializer.
        serializer.cancelAll();
    }

    /**
     * Opens this screen as an interceptor with the spot ID and an optional photo path as extras,
     * which makes onCreate choose spot mode.
     */
    public static void start(BaseScreen screen, String spotId, String photoPath) {
        screen.startInterceptor(PhotoSubmitScreen.class, null,
                SPOT_ID, spotId,
                PHOTO_PATH, photoPath);
    }

    @Override
    public String getAnalyticsScreenName() {
        // Returns one of two fixed screen names, chosen by the mode.
        return mForFreePhoto ? "フリー写真投稿画面" : "スポット写真投稿画面";
    }

    @Override
    public String getAnalyticsOtherInfo() {
        // Only spot mode reports extra info, the spot ID. Free mode reports null.
        return mForFreePhoto ? null : mSpotId;
    }

    private View addBanner(final View view, final String line1, final String line2,
                           int backgroundResId) {
        final ViewGroup banner = ((ViewGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.include_point_banner, null));
        ((TextView) banner.findViewById(R.id.line_1)).setText(line1);
        ((TextView) banner.findViewById(R.id.line_2)).setText(line2);
        banner.getChildAt(0).setBackgroundResource(backgroundResId);
        banner.setVisibility(View.INVISIBLE);
        banner.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        MblUtils.removeOnGlobalLayoutListener(banner, this);
                        ObjectAnimator.ofFloat(banner,
                                "translationX",
                                0,
                                -banner.getWidth() / 2 + MblUtils.pxFromDp(33))
                                .setDuration(0)
                                .start();
                        ObjectAnimator.ofFloat(banner,
                                "translationY",
                                0,
                                -banner.getHeight() / 2 + MblUtils.pxFromDp(33))
                                .setDuration(0)
                                .start();
                        ObjectAnimator.ofFloat(banner, "rotation", 0, -45)
                                .setDuration(0)
                                .start();
                        MblUtils.getMainThreadHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                banner.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });
        ((ViewGroup) view).addView(banner, new FrameLayout.LayoutParams(-2, -2));
        return banner;
    }
}
