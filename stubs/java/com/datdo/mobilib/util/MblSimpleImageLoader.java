// Stands in for com.datdo.mobilib.util.MblSimpleImageLoader of the datdo mobilib library (not served by any registry).
package com.datdo.mobilib.util;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the image of the item bound to a (recyclable) view into its ImageView: memory cache (shared by all
 * loaders, keyed by item class + item id), else retrieveImage() gives a local file which is decoded off the
 * main thread and set only if the view is still bound to the same item.
 */
public abstract class MblSimpleImageLoader<T> {

    public static class MblOptions {

        public interface MblProgressViewGenerator {
            View generate();
        }

        boolean mSerializeImageLoading = true;
        MblProgressViewGenerator mProgressViewGenerator;

        public MblOptions setSerializeImageLoading(boolean serialize) {
            mSerializeImageLoading = serialize;
            return this;
        }

        public MblOptions setProgressViewGenerator(MblProgressViewGenerator generator) {
            mProgressViewGenerator = generator;
            return this;
        }
    }

    public interface MblRetrieveImageCallback {
        void onRetrievedFile(String localPath);
        void onRetrievedError();
    }

    private static final LruCache<String, Bitmap> sBitmapCache =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    private static final ExecutorService sSerialDecoder = Executors.newSingleThreadExecutor();

    private MblOptions mOptions = new MblOptions();
    private final Map<ImageView, String> mBoundKeys = new WeakHashMap<ImageView, String>();
    private final Map<ImageView, View> mProgressViews = new WeakHashMap<ImageView, View>();

    protected abstract T getItemBoundWithView(View view);

    protected abstract ImageView getImageViewBoundWithView(View view);

    protected abstract String getItemId(T item);

    protected abstract void retrieveImage(T item, MblRetrieveImageCallback callback);

    protected abstract void onError(ImageView imageView, T item);

    public void setOptions(MblOptions options) {
        mOptions = options;
    }

    public void loadImage(View view) {
        final T item = getItemBoundWithView(view);
        final ImageView iv = getImageViewBoundWithView(view);
        if (iv == null) {
            return;
        }
        if (item == null) {
            mBoundKeys.remove(iv);
            hideProgress(iv);
            return;
        }
        final String key = key(item.getClass(), getItemId(item));
        mBoundKeys.put(iv, key);
        Bitmap cached = sBitmapCache.get(key);
        if (cached != null && !cached.isRecycled()) {
            hideProgress(iv);
            iv.setImageBitmap(cached);
            return;
        }
        iv.setImageBitmap(null);
        showProgress(iv);
        final int width = iv.getWidth() > 0 ? iv.getWidth() : -1;
        final int height = iv.getHeight() > 0 ? iv.getHeight() : -1;
        retrieveImage(item, new MblRetrieveImageCallback() {
            @Override
            public void onRetrievedFile(final String localPath) {
                Runnable decode = new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bm = MblUtils.loadBitmapMatchSpecifiedSize(width, height, localPath);
                        if (bm != null) {
                            sBitmapCache.put(key, bm);
                        }
                        MblUtils.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!key.equals(mBoundKeys.get(iv))) {
                                    return;
                                }
                                hideProgress(iv);
                                if (bm != null) {
                                    iv.setImageBitmap(bm);
                                } else {
                                    onError(iv, item);
                                }
                            }
                        });
                    }
                };
                if (mOptions.mSerializeImageLoading) {
                    sSerialDecoder.execute(decode);
                } else {
                    MblUtils.executeOnAsyncThread(decode);
                }
            }

            @Override
            public void onRetrievedError() {
                MblUtils.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (key.equals(mBoundKeys.get(iv))) {
                            hideProgress(iv);
                            onError(iv, item);
                        }
                    }
                });
            }
        });
    }

    /** Drops the cached bitmaps of items of itemClass with the given ids (all of them when no id is given). */
    public void invalidate(Class<?> itemClass, String... ids) {
        if (ids.length > 0) {
            for (String id : ids) {
                sBitmapCache.remove(key(itemClass, id));
            }
            return;
        }
        String prefix = itemClass.getName() + "#";
        for (String key : sBitmapCache.snapshot().keySet()) {
            if (key.startsWith(prefix)) {
                sBitmapCache.remove(key);
            }
        }
    }

    private static String key(Class<?> cls, String id) {
        return cls.getName() + "#" + id;
    }

    private void showProgress(ImageView iv) {
        if (mOptions.mProgressViewGenerator == null || mProgressViews.containsKey(iv)
                || !(iv.getParent() instanceof FrameLayout)) {
            return;
        }
        View progress = mOptions.mProgressViewGenerator.generate();
        ((FrameLayout) iv.getParent()).addView(progress, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mProgressViews.put(iv, progress);
    }

    private void hideProgress(ImageView iv) {
        View progress = mProgressViews.remove(iv);
        if (progress != null && progress.getParent() instanceof ViewGroup) {
            ((ViewGroup) progress.getParent()).removeView(progress);
        }
    }
}
