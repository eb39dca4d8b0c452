/*
 * Shows the newest photos, either all of them or only those of the category chosen in the
 * PhotoCategorySelect, as a paged list driven by a PhotoLoadMoreEngine. Picking a category calls
 * reload(), which rebuilds the list from the first page. loadMore() then fetches later pages with
 * the same filter and the engine's options. Both paths pass the engine's sequence number back to
 * its post-call. Created or deleted photos trigger a reload, and updated photos are patched in
 * place. The tab reports a fixed analytics screen name and no extra info.
 */
package jp.co.garrebex.knavi.screen.home;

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
import jp.co.garrebex.knavi.screen.HomeScreen;
import jp.co.garrebex.knavi.screen.PhotoDetailScreen;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.server.photo.PhotoServerApi;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ViewUtil;
import jp.co.garrebex.knavi.widget.PhotoCategorySelect;

public class HomeNewArrivalTab extends BaseInterceptor implements AnalyticsEnabled {

  /**
   * Args key for the HomeScreen; it is read in onCreate and used both as the engine's owner and as
   * the screen that starts photo details.
   */
  public static final String HOME_SCREEN = "home_screen";

  private PhotoLoadMoreEngine mPhotoLoadMoreEngine;
  private PhotoCategorySelect mCategorySelect;

  private HomeScreen mHomeScreen;

  public HomeNewArrivalTab(Context context, MblCarrier carrier, Map<String, Object> args) {
    super(context, carrier, args);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    setContentView(R.layout.tab_home_new_arrival);

    mHomeScreen = (HomeScreen) getExtra(HOME_SCREEN, null);

    mCategorySelect = (PhotoCategorySelect) findViewById(R.id.category_select);
    // Any category selection rebuilds the list, so the filter applies from the first page.
    mCategorySelect.setListener(new PhotoCategorySelect.Listener() {
      @Override
      public void onSelect(int categoryIndex) {
        reload();
      }
    });

    ListView list = (ListView) findViewById(R.id.list);
    // The engine is given the home screen as its owner, not this tab as in the favourite tabs.
    mPhotoLoadMoreEngine = new PhotoLoadMoreEngine(mHomeScreen, list, new PhotoLoadMoreEngine.Listener() {

      @Override
      public void onPhotoClick(Photo photo) {
        PhotoDetailScreen.start(mHomeScreen, photo.getSpotId(), photo.getId(), false);
      }

      @Override
      public void needLoadMore() {
        loadMore();
      }

      @Override
      public void needAppendData(PhotoAdapter adapter, List<Photo> photoList, boolean isLast,
          boolean isError) {
        // Pages are appended with the new-arrival variant of the adapter's append method.
        adapter.appendDataForHomeNewArrivalTab(photoList, isLast, isError);
      }

      @Override
      public void onSNSShareClick(String filePath) {

      }

    });
    // This tab's rows show comment counts, which is set once after the engine creates its adapter.
    mPhotoLoadMoreEngine.getAdapter().setShowCommentCount(true);

    ViewUtil.setupSwipeRefreshLayout(this);

    // register events
    MblEventCenter
        .addListener(this, new String[]{Event.PHOTO_CREATED, Event.PHOTO_UPDATED, Event.PHOTO_DELETED});
  }

  @Override
  public void reload() {
    final int seq = mPhotoLoadMoreEngine.preReload();
    // A negative sequence means the engine declined the reload, so no request is made and no
    // UI_RELOAD_COMPLETE is posted.
    if (seq < 0) {
      return;
    }
    // One callback serves both request paths below, so results are handled the same whether
    // filtered or not.
    PhotoServerApi.GetManyPhotosCallback callback = new PhotoServerApi.GetManyPhotosCallback() {

      @Override
      public void onSuccess(List<Photo> photos) {
        mPhotoLoadMoreEngine.postReload(seq, photos, false);
        MblEventCenter.postEvent(HomeNewArrivalTab.this, Event.UI_RELOAD_COMPLETE);
      }

      @Override
      public void onError(String error) {
        mPhotoLoadMoreEngine.postReload(seq, null, true);
        MblEventCenter.postEvent(HomeNewArrivalTab.this, Event.UI_RELOAD_COMPLETE);
      }
    };
    // An index of 0 or more means a category is chosen and is mapped through
    // getCategoryfromSelectedIndex; a negative index falls back to all photos.
    if (mCategorySelect.getSelectedIndex() >= 0) {
      PhotoServerApi.getInstance().getPhotoByCategory(
          Photo.Category.getCategoryfromSelectedIndex(mCategorySelect.getSelectedIndex()),
          mPhotoLoadMoreEngine.getOptions(), callback);
    } else {
      PhotoServerApi.getInstance().getAllPhotos(mPhotoLoadMoreEngine.getOptions(),
          callback);
    }
  }

  @Override
  public void refresh() {
    mPhotoLoadMoreEngine.getAdapter().notifyDataSetChanged();
  }

  private void loadMore() {
    final int seq;
    try {
      seq = mPhotoLoadMoreEngine.preLoadMore();
    } catch (PhotoLoadMoreEngine.DuplicatedLoadException e) {
      return;
    }
    // Shared by the filtered and unfiltered requests, as in reload.
    PhotoServerApi.GetManyPhotosCallback callback = new PhotoServerApi.GetManyPhotosCallback() {

      @Override
      public void onSuccess(List<Photo> photos) {
        mPhotoLoadMoreEngine.postLoadMore(seq, photos);
      }

      @Override
      public void onError(String error) {
        mPhotoLoadMoreEngine.postLoadMore(seq, null);
      }
    };
    // Uses the same branch as reload so later pages keep the current category filter.
    if (mCategorySelect.getSelectedIndex() >= 0) {
      PhotoServerApi.getInstance().getPhotoByCategory(
          Photo.Category.getCategoryfromSelectedIndex(mCategorySelect.getSelectedIndex()),
          mPhotoLoadMoreEngine.getOptions(), callback);
    } else {
      PhotoServerApi.getInstance().getAllPhotos(mPhotoLoadMoreEngine.getOptions(),
          callback);
    }
  }


  @Override
  public void onEvent(Object sender, String eventName, Object... args) {
    super.onEvent(sender, eventName, args);

    // Reference comparison on event names; a created or deleted photo rebuilds the list from the
    // start.
    if (eventName == Event.PHOTO_CREATED || eventName == Event.PHOTO_DELETED) {
      reload();
    }

    if (eventName == Event.PHOTO_UPDATED) {
      // The updated photo is the third argument and replaces its row without a reload.
      Photo photo = (Photo) args[2];
      mPhotoLoadMoreEngine.getAdapter().updatePhoto(photo);
    }
  }

  @Override
  public String getAnalyticsScreenName() {
    // Fixed label reported as this tab's analytics screen name.
    return "ホーム画面・新着写真";
  }

  @Override
  public String getAnalyticsOtherInfo() {
    // No extra analytics info for this tab.
    return null;
  }
}
