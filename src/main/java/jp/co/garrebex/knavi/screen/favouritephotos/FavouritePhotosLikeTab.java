/*
 * Shows a paged list of the photos the current user has liked, fetched with
 * PhotoServerApi.getPhotoLikedByUser into a PhotoLoadMoreEngine on the layout's ListView. reload()
 * and loadMore() each take a sequence number from the engine's pre-call and return it, together
 * with the photos or a null on error, to the matching post-call. A reload also posts
 * UI_RELOAD_COMPLETE, whether it succeeds or fails. onCreate must run first because it builds the
 * engine. Unlike the comment tab, an updated photo is not patched in place: the list reloads
 * whenever the updated photo is liked by the user, and likewise on any deletion.
 */
package jp.co.garrebex.knavi.screen.favouritephotos;

import android.content.Context;
import android.widget.ListView;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblEventCenter;

import java.util.List;
import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.PhotoAdapter;
import jp.co.garrebex.knavi.adapter.loadmore.PhotoLoadMoreEngine;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.screen.BaseInterceptor;
import jp.co.garrebex.knavi.screen.FavouritePhotosScreen;
import jp.co.garrebex.knavi.screen.PhotoDetailScreen;
import jp.co.garrebex.knavi.server.photo.PhotoServerApi;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ViewUtil;

public class FavouritePhotosLikeTab extends BaseInterceptor {

  /**
   * Args key for the owning screen; onCreate reads it so photo clicks can start the detail screen
   * from it.
   */
  public static final String FAVOURITE_PHOTOS_SCREEN = "favourite_photos_screen";

  private PhotoLoadMoreEngine mPhotoLoadMoreEngine;
  private FavouritePhotosScreen mFavouritePhotosScreen;

  public FavouritePhotosLikeTab(Context context, MblCarrier carrier, Map<String, Object> args) {
    super(context, carrier, args);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    setContentView(R.layout.tab_favourite_photos_like);

    // Null if the creator omitted the screen, and the click handler then passes that null on.
    mFavouritePhotosScreen = (FavouritePhotosScreen) getExtra(FAVOURITE_PHOTOS_SCREEN, null);

    ListView list = (ListView) findViewById(R.id.list);
    mPhotoLoadMoreEngine = new PhotoLoadMoreEngine(this, list, new PhotoLoadMoreEngine.Listener() {

      @Override
      public void onPhotoClick(Photo photo) {
        PhotoDetailScreen.start(mFavouritePhotosScreen, photo.getSpotId(), photo.getId(), false);
      }

      @Override
      public void needLoadMore() {
        loadMore();
      }

      @Override
      public void needAppendData(PhotoAdapter adapter, List<Photo> photoList, boolean isLast,
          boolean isError) {
        // Pages are appended with the like-tab variant of the adapter's append method.
        adapter.appendDataForFavouritePhotosLike(photoList, isLast, isError);
      }

      @Override
      public void onSNSShareClick(String filePath) {

      }

    });
    ViewUtil.setupSwipeRefreshLayout(this);

    // register events
    MblEventCenter.addListener(this, new String[]{Event.PHOTO_UPDATED, Event.PHOTO_DELETED});
  }

  @Override
  public void reload() {
    // The sequence number is captured by both callbacks so the engine gets it back in postReload.
    final int seq = mPhotoLoadMoreEngine.preReload();
    PhotoServerApi.getInstance()
        .getPhotoLikedByUser(SpotServerApi.getInstance().getUserId(),
            mPhotoLoadMoreEngine.getOptions(), new PhotoServerApi.GetManyPhotosCallback() {

          @Override
          public void onSuccess(List<Photo> photos) {
            mPhotoLoadMoreEngine.postReload(seq, photos, false);
            // The completion event is posted in both branches, so every finished reload is
            // announced.
            MblEventCenter.postEvent(FavouritePhotosLikeTab.this, Event.UI_RELOAD_COMPLETE);
          }

          @Override
          public void onError(String error) {
            // A failed request reaches the engine as a null list with isError true.
            mPhotoLoadMoreEngine.postReload(seq, null, true);
            MblEventCenter.postEvent(FavouritePhotosLikeTab.this, Event.UI_RELOAD_COMPLETE);
          }
        });
  }

  private void loadMore() {
    final int seq;
    try {
      // A DuplicatedLoadException from the engine ends the call before any server request is made.
      seq = mPhotoLoadMoreEngine.preLoadMore();
    } catch (PhotoLoadMoreEngine.DuplicatedLoadException e) {
      return;
    }
    PhotoServerApi.getInstance()
        .getPhotoLikedByUser(SpotServerApi.getInstance().getUserId(),
            mPhotoLoadMoreEngine.getOptions(), new PhotoServerApi.GetManyPhotosCallback() {

          @Override
          public void onSuccess(List<Photo> photos) {
            mPhotoLoadMoreEngine.postLoadMore(seq, photos);
          }

          @Override
          public void onError(String error) {
            // On error, postLoadMore still receives this sequence, with a null list.
            mPhotoLoadMoreEngine.postLoadMore(seq, null);
          }
        });
  }

  @Override
  public void refresh() {
    // Only redraws the current rows; no network call.
    mPhotoLoadMoreEngine.getAdapter().notifyDataSetChanged();
  }

  @Override
  public void onEvent(Object sender, String eventName, Object... args) {
    super.onEvent(sender, eventName, args);

    // Reference comparison; only the exact event constants registered in onCreate match.
    if (eventName == Event.PHOTO_DELETED) {
      reload();
    }

    if (eventName == Event.PHOTO_UPDATED) {
      Photo photo = (Photo) args[2];
      // An update to a photo the user likes reloads the whole list so it can appear there; updates
      // where isMyLiked is false leave the list untouched.
      if (photo.isMyLiked()) {
        reload();
      }
    }
  }
}
