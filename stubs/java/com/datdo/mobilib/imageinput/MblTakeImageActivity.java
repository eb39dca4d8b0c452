// Stands in for com.datdo.mobilib.imageinput.MblTakeImageActivity of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.imageinput;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.datdo.mobilib.util.MblUtils;

/** Takes a photo with the camera app and hands back a local file path (cropped when a crop size is given). */
public class MblTakeImageActivity extends Activity {

    public interface MblTakeImageCallback {
        void onFinish(String path);
        void onCancel();
    }

    private static final String TAG = MblTakeImageActivity.class.getSimpleName();
    private static final int REQUEST_TAKE = 1;
    private static final String EXTRA_CROP_WIDTH = "crop_width";
    private static final String EXTRA_CROP_HEIGHT = "crop_height";
    private static final String STATE_URI = "output_uri";

    private static MblTakeImageCallback sCallback;
    private Uri mOutputUri;

    /** outputPath: unused (the image goes to a new cache file); cropWidth/cropHeight -1 = no crop. */
    public static void start(String outputPath, int cropWidth, int cropHeight, MblTakeImageCallback callback) {
        sCallback = callback;
        Context context = MblUtils.getCurrentContext();
        Intent intent = new Intent(context, MblTakeImageActivity.class)
                .putExtra(EXTRA_CROP_WIDTH, cropWidth).putExtra(EXTRA_CROP_HEIGHT, cropHeight);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mOutputUri = savedInstanceState.getParcelable(STATE_URI);
            return;
        }
        try {
            mOutputUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, mOutputUri);
            startActivityForResult(intent, REQUEST_TAKE);
        } catch (Exception e) {
            Log.e(TAG, "Cannot start camera", e);
            finishWith(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_URI, mOutputUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || mOutputUri == null) {
            finishWith(null);
            return;
        }
        final int cropWidth = getIntent().getIntExtra(EXTRA_CROP_WIDTH, -1);
        final int cropHeight = getIntent().getIntExtra(EXTRA_CROP_HEIGHT, -1);
        MblUtils.executeOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                String path = null;
                try {
                    path = MblImageInputs.toLocalFile(MblTakeImageActivity.this, mOutputUri, cropWidth, cropHeight);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot read taken image", e);
                }
                final String result = path;
                MblUtils.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        finishWith(result);
                    }
                });
            }
        });
    }

    private void finishWith(String path) {
        MblTakeImageCallback cb = sCallback;
        sCallback = null;
        finish();
        if (cb != null) {
            if (path != null) {
                cb.onFinish(path);
            } else {
                cb.onCancel();
            }
        }
    }
}
