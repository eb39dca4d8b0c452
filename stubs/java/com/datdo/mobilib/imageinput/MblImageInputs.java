// Stands in for internals of com.datdo.mobilib.imageinput of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.imageinput;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.datdo.mobilib.util.MblUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File work shared by the image-input activities: copy a picked/taken image to the cache dir, crop it. */
final class MblImageInputs {

    private MblImageInputs() {}

    /** Copies the content at uri into a new cache file; crops it to cropWidth x cropHeight when both are > 0. */
    static String toLocalFile(Context context, Uri uri, int cropWidth, int cropHeight) throws IOException {
        File out = new File(context.getCacheDir(), "mbl_image_" + System.nanoTime() + ".jpg");
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        OutputStream os = new FileOutputStream(out);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        } finally {
            in.close();
            os.close();
        }
        if (cropWidth <= 0 || cropHeight <= 0) {
            return out.getAbsolutePath();
        }
        Bitmap src = MblUtils.loadBitmapMatchSpecifiedSize(cropWidth, cropHeight, out.getAbsolutePath());
        if (src == null) {
            throw new IOException("Not an image: " + uri);
        }
        // centre part with the aspect ratio of the crop, scaled to the crop size
        float scale = Math.min(src.getWidth() / (float) cropWidth, src.getHeight() / (float) cropHeight);
        int w = Math.max(1, Math.round(cropWidth * scale)), h = Math.max(1, Math.round(cropHeight * scale));
        Bitmap part = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
        Bitmap cropped = Bitmap.createScaledBitmap(part, cropWidth, cropHeight, true);
        File croppedFile = new File(context.getCacheDir(), "mbl_image_" + System.nanoTime() + "_crop.jpg");
        OutputStream cos = new FileOutputStream(croppedFile);
        try {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, cos);
        } finally {
            cos.close();
        }
        out.delete();
        return croppedFile.getAbsolutePath();
    }
}
