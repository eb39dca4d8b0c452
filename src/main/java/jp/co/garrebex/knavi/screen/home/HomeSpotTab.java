/*
 * Lists spots from the local database, ordered by distance from the last known location, with
 * spots that already have a posted photo moved to the end. reloadSpots() does that work on an
 * async thread and hands the result to a SpotAdapter. reload() only rebuilds the list when it is
 * empty and otherwise clears the avatar caches. Events decide between a full rebuild (location,
 * sync, check-in, new photo) and a plain redraw (avatar, photo update or delete). Tapping a like
 * marker sends a like and broadcasts the refetched photo as PHOTO_UPDATED so that other tabs can
 * update.
 */
package jp.co.garrebex.knavi.screen.home;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.widget.ListView;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.SpotAdapter;
import jp.co.garrebex.knavi.engine.LocationEngine;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.screen.BaseInterceptor;
import jp.co.garrebex.knavi.screen.HomeScreen;
import jp.co.garrebex.knavi.screen.SpotDetailScreen;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.server.Api;
import jp.co.garrebex.knavi.server.cache.SpotAvatarCache;
import jp.co.garrebex.knavi.server.photo.PhotoServerApi;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;
import jp.co.garrebex.knavi.util.ViewUtil;

public class HomeSpotTab extends BaseInterceptor implements AnalyticsEnabled {

  /**
   * Args key for the HomeScreen used to start spot detail screens.
   */
  public static final String HOME_SCREEN = "home_screen";

  /**
   * for logging.
   */
  public static final String TAG = HomeSpotTab.class.getSimpleName();

  private SpotAdapter mSpotAdapter;

  private HomeScreen mHomeScreen;

  public HomeSpotTab(Context context, MblCarrier carrier, Map<String, Object> args) {
    super(context, carrier, args);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    setContentView(R.layout.tab_home_spot);

    mHomeScreen = (HomeScreen) getExtra(HOME_SCREEN, null);

    ListView listView = (ListView) findViewById(R.id.list);
    mSpotAdapter = new SpotAdapter();
    // The adapter is created empty; rows arrive only through reloadSpots.
    listView.setAdapter(mSpotAdapter);
    mSpotAdapter.setListener(new SpotAdapter.Listener() {
      @Override
      public void onSpotClick(Spot spot) {
        SpotDetailScreen.start(mHomeScreen, spot.getId());
      }

      @Override
      public void onLikeMarkerClick(final Photo photo) {
        // Photos the user already liked or posted are ignored: no request and no progress dialog.
        if (photo.isMyLiked() || photo.isMine()) {
          return;
        }

        // The progress dialog is shown before the request and hidden in both callbacks.
        ScreenUtil.getDialogEngine().showProgress(R.string.please_wait);
        PhotoServerApi.getInstance().like(
            photo.getId(), new Api.SimpleCallback() {

              @Override
              public void onSuccess() {
                ScreenUtil.getDialogEngine().hideProgress();

                // After a successful like the photo is fetched again, so the broadcast carries the
                // server's current state.
                PhotoServerApi.getInstance().getPhoto(
                    photo.getId(), new PhotoServerApi.GetPhotoCallback() {

                      @Override
                      public void onSuccess(Photo photo) {
                        // Arguments go in the order spot id, photo id, photo, which is the order
                        // the photo tabs read, with the photo at args[2].
                        MblEventCenter.postEvent(HomeSpotTab.this, Event.PHOTO_UPDATED, photo.getSpotId(),
                            photo.getId(), photo);
                      }

                      // A failed refetch is dropped silently; the like itself has already
                      // succeeded.
                      @Override
                      public void onError(String error) {
                      }
                    });
              }

              @Override
              public void onError(String error) {
                ScreenUtil.getDialogEngine().hideProgress();

                // The server error "REMOVED_ROOM" is treated as the photo being gone:
                // PHOTO_DELETED is broadcast instead of showing a toast.
                if (TextUtils.equals(error, "REMOVED_ROOM")) {
                  MblEventCenter
                      .postEvent(HomeSpotTab.this, Event.PHOTO_DELETED, photo.getSpotId(),
                          photo.getId());
                } else {
                  ScreenUtil.getDialogEngine().showToast(error, null);
                }
              }
            });
      }
    });

    // setup pull to refresh
    ViewUtil.setupSwipeRefreshLayout(this);

    // register events
    MblEventCenter.addListener(this, new String[]{
        Event.LOCATION_UPDATED, Event.SYNCHRONIZED_SPOTS, Event.SPOT_AVATAR_UPDATED, Event.PHOTO_CREATED, Event.PHOTO_UPDATED, Event.PHOTO_DELETED, Event.BEACON_NEW_CHECKIN});
  }

  /**
   * Requests the current location on every call, then either loads spots or just clears the image
   * caches.
   */
  @Override
  public void reload() {
    // always get current location
    LocationEngine.getInstance().getCurrentLocation();

    // reload spots
    if (mSpotAdapter.getCount() == 0) {
      // An empty adapter means no spots are loaded yet, so they are read now.
      reloadSpots();
    } else {
      // When spots are already shown, only avatar caches are cleared; the order is left to events
      // such as LOCATION_UPDATED, which call reloadSpots in onEvent.
      SpotAvatarCache.getInstance().clear();
      mSpotAdapter.clearImageCache();
    }
  }

  /**
   * Reload spot information from database.
   */
  private void reloadSpots() {
    // The database read, distance sort and adapter update all run on the async thread, not the
    // caller's.
    MblUtils.executeOnAsyncThread(new Runnable() {

      @Override
      public void run() {
        List<Spot> spots = Spot.getAll();

        // pre-caculate distance
        final Map<String, Float> distances = new HashMap<String, Float>();
        // Distances are measured from the last known location, not from the fix requested in
        // reload.
        Location myLocation = LocationEngine.getInstance().getLastLocation();
        for (Spot s : spots) {
          // Location.distanceBetween writes the distance in metres to results[0], and nothing more
          // is needed.
          float[] results = new float[1];
          Location.distanceBetween(s.getLatitude(), s.getLongitude(), myLocation.getLatitude(),
              myLocation.getLongitude(), results);
          // Distances are keyed by spot id so the comparator looks them up instead of recomputing
          // them on each comparison.
          distances.put(s.getId(), results[0]);
        }

        // sort by distance
        Collections.sort(spots, new Comparator<Spot>() {

          @Override
          public int compare(Spot s1, Spot s2) {

            float d1 = distances.get(s1.getId()).floatValue();
            float d2 = distances.get(s2.getId()).floatValue();
            // Ascending by distance: a spot 120 m away sorts before one 850 m away, and equal
            // distances compare as 0.
            return d1 < d2 ? -1 : (d1 == d2 ? 0 : 1);

          }

        });

        // spots with posted photos go to the end
        List<Spot> photoPostedSpots = new ArrayList<Spot>();
        // Scanning the sorted list keeps the distance order inside the posted group, e.g. A(100 m,
        // posted), B(200 m), C(300 m, posted) becomes B, A, C.
        for (Spot s : spots) {
          if (Spot.isPostedPhoto(s.getId())) {
            photoPostedSpots.add(s);
          }
        }
        // Removing the posted spots and appending them again moves them to the end in their sorted
        // order.
        spots.removeAll(photoPostedSpots);
        spots.addAll(photoPostedSpots);

        // The adapter is updated with the new order here, still on the async thread.
        mSpotAdapter.changeDataForHomeSpotTab(spots);

        MblEventCenter.postEvent(HomeSpotTab.this, Event.UI_RELOAD_COMPLETE);
      }
    });
  }

  @Override
  public void refresh() {
    mSpotAdapter.notifyDataSetChanged();
  }

  @Override
  public void onEvent(Object sender, String eventName, Object... args) {
    super.onEvent(sender, eventName, args);

    // A new location changes the distances, so the order is rebuilt.
    if (eventName == Event.LOCATION_UPDATED) {
      // always reload spot
      reloadSpots();
    }

    // Synced spots or a new beacon check-in change the data or the posted state, so the list is
    // rebuilt.
    if (eventName == Event.SYNCHRONIZED_SPOTS || eventName == Event.BEACON_NEW_CHECKIN) {
      // always reload spot
      reloadSpots();
    }

    // These only change how existing rows look, so a redraw without re-sorting is enough.
    if (eventName == Event.SPOT_AVATAR_UPDATED || eventName == Event.PHOTO_UPDATED || eventName == Event.PHOTO_DELETED) {
      refresh();
    }

    // A new photo can move its spot into the posted group at the end, so the list is rebuilt.
    if (eventName == Event.PHOTO_CREATED) {
      reloadSpots();
    }
  }

  @Override
  public String getAnalyticsScreenName() {
    // Fixed label reported as this tab's analytics screen name.
    return "ホーム画面・行ってみよう";
  }

  @Override
  public String getAnalyticsOtherInfo() {
    // No extra analytics info for this tab.
    return null;
  }
}
