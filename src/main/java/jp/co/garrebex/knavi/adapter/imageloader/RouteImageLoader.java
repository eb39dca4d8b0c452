/*
 * Loads the map image for a route cell. The Route is read back from the view's tag and the image
 * goes into the map_image ImageView. Files are fetched through Photo.download, whose success or
 * error is passed to the loader's callback.
 */
package jp.co.garrebex.knavi.adapter.imageloader;

import android.view.View;
import android.widget.ImageView;

import com.datdo.mobilib.util.MblSimpleImageLoader;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.Route;

public class RouteImageLoader extends BaseImageLoader<Route> {

    @Override
    protected Route getItemBoundWithView(View view) {
        // Relies on RouteItem.display having stored the Route as the view's tag before loading
        // starts; a tag of any other type fails this cast.
        return (Route) view.getTag();
    }

    @Override
    protected ImageView getImageViewBoundWithView(View view) {
        return (ImageView) view.findViewById(R.id.map_image);
    }

    @Override
    protected String getItemId(Route item) {
        // The route id is the key that identifies this item to the loader.
        return item.getId();
    }

    @Override
    protected void retrieveImage(Route item, final MblSimpleImageLoader.MblRetrieveImageCallback cb) {
        Photo.download(item.getImage(), new Photo.DownloadCallback() {
            
            @Override
            public void onSuccess(String filePath) {
                cb.onRetrievedFile(filePath);
            }
            
            @Override
            public void onError() {
                cb.onRetrievedError();
            }
        });
    }
    
    @Override
    protected void onError(ImageView imageView, Route item) {
        // On failure the image is cleared so the view does not keep showing an image it held
        // before.
        imageView.setImageBitmap(null);
    }
}
