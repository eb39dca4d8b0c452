// Stands in for com.datdo.mobilib.imageinput.MblPickImageActivity of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.imageinput;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.List;

/** Picks up to maxCount images from the gallery and hands back local file paths (cropped when a crop size is given). */
public class MblPickImageActivity extends Activity {

    public interface MblPickImageCallback {
        void onFinish(String[] paths);
        void onCancel();
    }

    private static final String TAG = MblPickImageActivity.class.getSimpleName();
    private static final int REQUEST_PICK = 1;
    private static final String EXTRA_MAX_COUNT = "max_count";
    private static final String EXTRA_CROP_WIDTH = "crop_width";
    private static final String EXTRA_CROP_HEIGHT = "crop_height";

    private static MblPickImageCallback sCallback;

    public static void start(int maxCount, int cropWidth, int cropHeight, MblPickImageCallback callback) {
        sCallback = callback;
        Context context = MblUtils.getCurrentContext();
        Intent intent = new Intent(context, MblPickImageActivity.class).putExtra(EXTRA_MAX_COUNT, maxCount)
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
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        if (getIntent().getIntExtra(EXTRA_MAX_COUNT, 1) > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        try {
            startActivityForResult(intent, REQUEST_PICK);
        } catch (Exception e) {
            Log.e(TAG, "Cannot start gallery", e);
            finishWith(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            finishWith(null);
            return;
        }
        final List<Uri> uris = new ArrayList<Uri>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        int max = getIntent().getIntExtra(EXTRA_MAX_COUNT, 1);
        while (uris.size() > max) {
            uris.remove(uris.size() - 1);
        }
        final int cropWidth = getIntent().getIntExtra(EXTRA_CROP_WIDTH, -1);
        final int cropHeight = getIntent().getIntExtra(EXTRA_CROP_HEIGHT, -1);
        MblUtils.executeOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                final List<String> paths = new ArrayList<String>();
                for (Uri uri : uris) {
                    try {
                        paths.add(MblImageInputs.toLocalFile(MblPickImageActivity.this, uri, cropWidth, cropHeight));
                    } catch (Exception e) {
                        Log.e(TAG, "Cannot read picked image " + uri, e);
                    }
                }
                MblUtils.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        finishWith(paths.isEmpty() ? null : paths.toArray(new String[paths.size()]));
                    }
                });
            }
        });
    }

    private void finishWith(String[] paths) {
        MblPickImageCallback cb = sCallback;
        sCallback = null;
        finish();
        if (cb != null) {
            if (paths != null) {
                cb.onFinish(paths);
            } else {
                cb.onCancel();
            }
        }
    }
}
