/*
 * Base for the app's image loaders: the constructor applies shared options so loads are not
 * serialized and a LoadingView is shown while an image is in progress.
 */
package jp.co.garrebex.knavi.adapter.imageloader;

import android.view.View;

import com.datdo.mobilib.util.MblSimpleImageLoader;
import com.datdo.mobilib.util.MblUtils;

import jp.co.garrebex.knavi.widget.LoadingView;

public abstract class BaseImageLoader<T> extends MblSimpleImageLoader<T> {

    public BaseImageLoader() {
        // setup
        setOptions(new MblOptions()
                .setSerializeImageLoading(false)
                .setProgressViewGenerator(new MblOptions.MblProgressViewGenerator() {

                    @Override
                    public View generate() {
                        // The progress view is built from the context MblUtils reports as current
                        // when generate runs, not from one fixed at construction.
                        return new LoadingView(MblUtils.getCurrentContext());
                    }
                }));
    }

}
