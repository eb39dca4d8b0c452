/*
 * Shows photos for the spot id "999" on a Google map, grouped with the maps clustering library,
 * and each marker is drawn as a square thumbnail cached in memory. onGoogleMapReady places the
 * camera, asks for the first load, then builds the cluster manager and PhotoRender, which reads
 * mClusterManager. A successful load runs replaceClusterItems, which shows markers at once and
 * then downloads the missing thumbnails one after another before rebuilding the items.
 * mLastPhotoLoading limits reloads to one every five minutes, and an upload event for the same
 * spot resets it. onResume and onPause attach and detach the location listener and start and stop
 * a 30-second location logger, which reads the fix that the listener stores.
 */
package jp.co.garrebex.knavi.screen.map.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblSerializer;
import com.datdo.mobilib.util.MblUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.engine.LocationEngine;
import jp.co.garrebex.knavi.model.AppLog;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.screen.PhotoDetailScreen;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.screen.map.BaseMapInterceptor;
import jp.co.garrebex.knavi.server.photo.PhotoServerApi;
import jp.co.garrebex.knavi.server.photo.SearchOptions;
import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.Util;

public class FreePhotoMapTab extends BaseMapInterceptor implements AnalyticsEnabled {
    private static final String TAG = Util.getTag(FreePhotoMapTab.class);

    /**
     * Five minutes in milliseconds (5 × 60 × 1000 = 300000); loadPhotoIfNeeded fetches again only
     * once this much time has passed since the last successful load.
     */
    private final static long EXPIRE_AFTER = 5 * 60 * 1000; // 5 mins

    /**
     * Square thumbnails keyed by photo id, written on the main thread by the download tasks in
     * replaceClusterItems and read by PhotoRender to build marker icons; onDestroy recycles every
     * entry.
     */
    private Map<String, Bitmap> mBitmapCache = new HashMap<String, Bitmap>();
    /**
     * Maps a photo id to the latest cluster item built for it; each load puts a new item per id
     * and overwrites any earlier one.
     */
    private Map<String, PhotoClusterItem> mPhotoIdAndPhotoClusterItem =
        new ConcurrentHashMap<String, PhotoClusterItem>();

    /**
     * True while the location logger is scheduled; the logger checks it on each run and stops
     * posting itself once it is false.
     */
    private boolean mLogging = false;

    // cluster manager
    private ClusterManager mClusterManager;

    // flag for check photo loading expiration
    private long mLastPhotoLoading;

    /**
     * Latest fix from DefaultLocationChangeListener; the logger reads it, and its first run
     * happens on a separate thread.
     */
    private volatile Location mLastLocation;

    private GoogleMap.OnMyLocationChangeListener mLocationChangeListener;

    private Runnable mLocationLogger;
    private Handler mHandler;

    public FreePhotoMapTab(Context context, MblCarrier screen, Map<String, Object> params) {
        super(context, screen, params);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers for upload events so that an upload for spot "999" can force the next refresh
        // to reload.
        MblEventCenter.addListener(this, Event.ME_UPLOAD_PHOTO);
    }

    @Override
    public void onEvent(Object sender, String event, Object... args) {
        super.onEvent(sender, event, args);
        if (event == Event.ME_UPLOAD_PHOTO) {
            String id = (String) args[0];
            // A zero timestamp puts mLastPhotoLoading + EXPIRE_AFTER far in the past, so the next
            // loadPhotoIfNeeded call fetches no matter when the last load happened.
            if (TextUtils.equals(id, "999")) {
                mLastPhotoLoading = 0;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMap != null) {
            moveCameraToCurrentLocation();
        }
        // The listener exists only after onGoogleMapReady has run, and onPause detaches it, so it
        // is attached again on each resume.
        if (mLocationChangeListener != null && mMap != null) {
            mMap.setOnMyLocationChangeListener(mLocationChangeListener);
        }
        // stopLog sets the handler to null, so each resume after a pause creates a new one on the
        // thread that runs onResume, where later logger runs are posted.
        if (mHandler == null) {
            mHandler = new Handler();
        }
        // Prevents a second logger loop from starting if onResume runs while one is still active.
        if (!mLogging) {
            Log.d(TAG, "start logging");
            startLog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMap != null) {
            mMap.setOnMyLocationChangeListener(null);
        }
        stopLog();
    }

    /**
     * Acts only when a handler exists. Removing the callbacks cancels the pending delayed run, and
     * setting the runnable to null makes startLog build a fresh one with mFirstLoop back at true.
     */
    private void stopLog() {
        if (mHandler != null) {
            Log.d(TAG, "stop logging");
            mHandler.removeCallbacks(mLocationLogger);
            mLogging = false;
            mHandler = null;
            mLocationLogger = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each bitmap is recycled before the map is cleared, so its pixel memory is freed when the
        // tab is destroyed.
        for (String photoId : mBitmapCache.keySet()) {
            MblUtils.recycleBitmap(mBitmapCache.get(photoId));
        }
        mBitmapCache.clear();
    }

    @Override
    protected void onGoogleMapReady() {
        if (mMap != null) {
            mLocationChangeListener = new DefaultLocationChangeListener();
            mMap.setOnMyLocationChangeListener(mLocationChangeListener);
            // The launch coordinates are stored as strings, and a missing key gives "0"; when both
            // parse to 0 there is no saved launch point and a fixed fallback coordinate is used.
            double latFromPrefs = Double.valueOf(MblUtils.getPrefs().getString("app_launch_latitude", "0"));
            double lngFromPrefs = Double.valueOf(MblUtils.getPrefs().getString("app_launch_longitude", "0"));
            if (latFromPrefs == 0 && lngFromPrefs == 0) {
                latFromPrefs = 34.985849;
                lngFromPrefs = 135.758767;
            }
            // A saved camera position comes first; only without one does the camera move to the
            // launch or fallback point at zoom 17.
            CameraPosition pos = ConfigurationManager.getLastCameraPosition();
            if (pos != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(pos.target.latitude, pos.target.longitude), pos.zoom));
            } else {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(latFromPrefs, lngFromPrefs), 17));
            }
        }

        // first load
        loadPhotoIfNeeded();

        // init cluster manager

        mClusterManager = new ClusterManager<PhotoClusterItem>(getContext(), mMap);
        // Tapping a single photo marker opens that photo's detail screen; returning true consumes
        // the click, so the map's default marker handling does not run.
        mClusterManager
            .setOnClusterItemClickListener(
                new ClusterManager.OnClusterItemClickListener<PhotoClusterItem>() {
                    @Override
                    public boolean onClusterItemClick(PhotoClusterItem item) {
                        PhotoDetailScreen.start(mScreen, item.mPhoto.getSpotId(), item.mPhoto.getId(), false);
                        return true;
                    }
                }
            );
        // For a cluster, this opens the detail screen of whichever item the collection's iterator
        // gives first; an empty cluster returns false.
        mClusterManager.setOnClusterClickListener(
            new ClusterManager.OnClusterClickListener() {
                @Override
                public boolean onClusterClick(Cluster cluster) {
                    Collection<PhotoClusterItem> items = cluster.getItems();
                    boolean result = false;
                    // 一件だけチェックしたいためiteratorを先頭だけチェックして戻す。
                    for (Iterator<PhotoClusterItem> iterator = items.iterator(); iterator.hasNext();) {
                        PhotoClusterItem item = iterator.next();
                        PhotoDetailScreen.start(mScreen, item.mPhoto.getSpotId(), item.mPhoto.getId(), false);
                        result = true;
                        break;
                    }
                    return result;
                }
            }
        );
        // The renderer is set here, after the manager exists, because PhotoRender's constructor
        // passes mClusterManager to its superclass.
        mClusterManager.setAlgorithm(new NonHierarchicalDistanceBasedAlgorithm());
        mClusterManager.setRenderer(new PhotoRender());

        // register listeners
        mMap.setOnCameraChangeListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
    }

    private void startLog() {
        // The flag is set before the runnable first runs; otherwise its first check would return
        // at once.
        mLogging = true;
        if (mLocationLogger == null) {
            mLocationLogger = new Runnable() {

                // On the first run nothing is saved and the next run is posted 30 seconds later,
                // so the first log entry is written about 30 seconds after start.
                private boolean mFirstLoop = true;

                @Override
                public void run() {
                    if (!mLogging) {
                        return;
                    }
                    if (!mFirstLoop) {
                        long currentTime = System.currentTimeMillis();
                        // The default of currentTime makes deltaTime 0 when the listener has never
                        // stored a time.
                        long lastOnMyLocationCalled = MblUtils.getPrefs().getLong(
                                "last_on_my_location_called", currentTime);
                        long deltaTime = currentTime - lastOnMyLocationCalled;
                        Location l;
                        // The stored fix is used only if the map reported it within the last 3
                        // seconds; for example, deltaTime 5000 falls through to a one-time
                        // LocationEngine request.
                        if (mLastLocation == null || deltaTime > 3000) {
                            Log.d(TAG, "deltaTime is=" + deltaTime + ". Uses LocationEngine to get location");
                            l = LocationEngine.getInstance().getCurrentLocationJustOnce(MblUtils.getCurrentContext());
                        } else {
                            Log.d(TAG, "deltaTime is=" + deltaTime + ". Uses mLastLocation");
                            l = mLastLocation;
                        }
                        if (l != null) {
                            AppLog.saveLocationLog(l, "view_map");
                        }
                        long tookTime = System.currentTimeMillis() - currentTime;
                        Log.d(TAG, "tookTime is=" + tookTime);
                        // Keeps a cycle of about 30 seconds by subtracting the work time: tookTime
                        // 2000 gives delayTime 28000, and any tookTime of 30000 or more gives 0,
                        // so the next run is posted at once.
                        long delayTime = (tookTime < 30 * 1000) ? 30 * 1000 - tookTime : 0;
                        Log.d(TAG, "delayTime is=" + delayTime);
                        // Every run after the first is posted to mHandler, so it runs on the
                        // handler's thread and not on the thread started below.
                        mHandler.postDelayed(mLocationLogger, delayTime);
                    } else {
                        Log.d(TAG, "first loop, saving log is going to be skipped");
                        mFirstLoop = false;
                        mHandler.postDelayed(mLocationLogger, 30 * 1000);
                    }
                }

            };
        }
        // The first run happens on a new thread and only posts the next run to mHandler.
        new Thread(mLocationLogger).start();
    }

    private void loadPhotoIfNeeded() {
        // check expired
        if (mLastPhotoLoading + EXPIRE_AFTER <= System.currentTimeMillis()) {
            // loading
            PhotoServerApi.getInstance().getPhotoOfSpot(
                "999",
                new SearchOptions().setLimit(ConfigurationManager.getLimitNumberFreePhotoMapping())
                    .setGetComment(true),
                new PhotoServerApi.GetManyPhotosCallback() {

                    @Override
                    public void onSuccess(List<Photo> photos) {
                        // update flag
                        mLastPhotoLoading = System.currentTimeMillis();

                        mClusterManager.cluster();

                        replaceClusterItems(photos);
                    }

                    @Override
                    public void onError(String errorMsg) {
                        // nothing to do here
                    }
                }
            );
        }
    }

    /**
     * Builds the cluster items and shows them at once with whatever bitmaps are cached. It then
     * downloads the missing thumbnails one at a time through an MblSerializer and finally rebuilds
     * the items so that the new icons appear.
     */
    private void replaceClusterItems(final List<Photo> photos) {
        final List<PhotoClusterItem> items = new ArrayList<PhotoClusterItem>();

        // One task per photo, stored at that photo's index so the serializer handles them in list
        // order.
        MblSerializer.Task[] tasks = new MblSerializer.Task[photos.size()];

        for (final Photo p : photos) {
            PhotoClusterItem item = new PhotoClusterItem(p);
            mPhotoIdAndPhotoClusterItem.put(p.getId(), item);

            MblSerializer.Task t = new MblSerializer.Task() {
                @Override
                public void run(final Runnable finishCallback) {
                    Bitmap bm = mBitmapCache.get(p.getId());
                    // A usable cached bitmap skips the download; a recycled or empty one is
                    // fetched again.
                    if (bm == null || bm.isRecycled() || bm.getByteCount() <= 0) {

                        // download thumbnail
                        Photo.download(p.getFileThumbnail(), new Photo.DownloadCallback() {
                            @Override
                            public void onSuccess(final String path) {
                                // execute on worker thread
                                MblUtils.executeOnAsyncThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Decoding and scaling run on an async thread; wh is the
                                        // marker size in pixels, taken from the dimension
                                        // resource.
                                        int wh = (int) getResources().getDimension(R.dimen.free_photo_marker_size);

                                        Bitmap bm = BitmapFactory.decodeFile(path);
                                        // A file that cannot be decoded is skipped, but
                                        // finishCallback still runs so the serializer moves on to
                                        // the remaining tasks.
                                        if (bm == null) {
                                            Log.d(TAG, "NullPointerException : 回避(FreePhotoMapTab: Line320) : "
                                                    + path);
                                            // go to next task
                                            MblUtils.executeOnMainThread(finishCallback);
                                        } else {
                                            // Scales to a wh × wh bitmap and then crops it square;
                                            // each intermediate bitmap is recycled only when the
                                            // call returned a new object, so the bitmap still in
                                            // use is never freed.
                                            Bitmap scaledBm = Bitmap.createScaledBitmap(bm, wh, wh, false);
                                            if (bm != scaledBm) {
                                                MblUtils.recycleBitmap(bm);
                                            }
                                            final Bitmap squaredBm = MblUtils.createSquareCroppedBitmap(scaledBm);
                                            if (scaledBm != squaredBm) {
                                                MblUtils.recycleBitmap(scaledBm);
                                            }

                                            // save
                                            MblUtils.executeOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // save bitmap to memory
                                                    mBitmapCache.put(p.getId(), squaredBm);
                                                    // go to next task
                                                    finishCallback.run();
                                                }
                                            });
                                        }
                                    }
                                });
                            }

                            // A failed download also calls finishCallback, so the remaining
                            // thumbnails still load.
                            @Override
                            public void onError() {
                                // just go to next one
                                finishCallback.run();
                            }
                        });
                    } else {
                        // The thumbnail is already cached, so this moves straight to the next
                        // task.
                        finishCallback.run();
                    }
                }
            };
            tasks[photos.indexOf(p)] = t;

            items.add(item);
        }

        // This first pass shows markers right away; photos without a cached bitmap get the blank
        // marker.
        mClusterManager.clearItems();
        mClusterManager.addItems(items);
        mClusterManager.cluster();

        MblSerializer serializers = new MblSerializer();

        // serialize
        serializers.run(tasks);
        // Queued after all the download tasks, this runs once every thumbnail has been handled. It
        // clears the manager, adds a fresh item for every photo and clusters again, so the markers
        // are drawn with the bitmaps now in the cache.
        serializers.run(new MblSerializer.Task() {
            @Override
            public void run(Runnable finishCallback) {
                // remove all
                mClusterManager.clearItems();

                // add new items
                for (Photo p : photos) {
                    PhotoClusterItem item = new PhotoClusterItem(p);
                    mPhotoIdAndPhotoClusterItem.put(p.getId(), item);
                    mClusterManager.addItem(item);
                }

                // run clustering algorithm
                mClusterManager.cluster();
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    //    Interface implementation
    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Reports the click as not handled here; photo and cluster taps go through the cluster
        // manager's listeners, which are set in onGoogleMapReady.
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition camera) {
    }

    @Override
    public void reload() {
    }

    /**
     * refresh goes through the expiry check, so it calls the server only when the data is over
     * five minutes old or an upload has reset the timestamp.
     */
    @Override
    public void refresh() {
        loadPhotoIfNeeded();
    }

    //----------------------------------------------------------------------------------------------
    //    the location change listener
    //----------------------------------------------------------------------------------------------

    private class DefaultLocationChangeListener implements GoogleMap.OnMyLocationChangeListener {
        @Override
        public void onMyLocationChange(Location l) {
            Log.d(TAG, "onMyLocationChange() called.");
            // Saves the fix and the time it arrived; the logger compares that time with the
            // current time to decide whether the fix is still fresh.
            mLastLocation = l;
            MblUtils.getPrefs().edit()
                    .putLong("last_on_my_location_called", System.currentTimeMillis()).commit();
        }
    }

    //----------------------------------------------------------------------------------------------
    //    the cluster item
    //----------------------------------------------------------------------------------------------

    private class PhotoClusterItem implements ClusterItem {
        private Photo mPhoto;
        private LatLng mPosition;

        public PhotoClusterItem(Photo photo) {
            mPhoto = photo;
            // The position is worked out once, from the photo's coordinates, when the item is
            // built.
            mPosition = new LatLng(mPhoto.getLat(), mPhoto.getLng());
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }
    }

    /**
     * Draws a single photo as its cached thumbnail, and a cluster as the thumbnail of its newest
     * photo together with the item count.
     */
    private class PhotoRender extends DefaultClusterRenderer<PhotoClusterItem> {

        private IconGenerator mClusterIconGenerator;
        private View mClusterContentView;

        public PhotoRender() {
            // Reads mClusterManager, so it must be built after the manager is created.
            super(getContext(), mMap, mClusterManager);
            // The empty setBackground stops the generator from drawing its default background
            // behind the inflated cluster layout.
            mClusterIconGenerator = new IconGenerator(getContext()) {
                @Override
                public void setBackground(Drawable background) {
                    // nothing
                }
            };
            mClusterContentView = MblUtils.getLayoutInflater().inflate(R.layout.map_free_photo_cluster, null);
            mClusterIconGenerator.setContentView(mClusterContentView);
        }

        /**
         * Falls back to a blank marker while the thumbnail is not cached yet; the last pass in
         * replaceClusterItems draws it again once the thumbnail is there.
         */
        protected void onBeforeClusterItemRendered(PhotoClusterItem item, MarkerOptions markerOptions) {
            try {
                Bitmap bitmap = mBitmapCache.get(item.mPhoto.getId());
                if (bitmap != null) {
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                } else {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_blank));
                }

            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<PhotoClusterItem> cluster, MarkerOptions markerOptions) {
            try {
                // いい写真を優先的に表示したいところだけど、面倒なので、最新の写真を表示することに。
                long newestDate = 0;
                Bitmap bitmap = null;

                // Keeps the bitmap of the item with the largest createdAt, and the strict
                // comparison means a tie keeps the first item seen. If the newest photo has no
                // cached bitmap, the result is null even when older ones are cached, so the blank
                // marker is shown.
                for (PhotoClusterItem item : cluster.getItems()) {
                    Photo p = item.mPhoto;
                    if (newestDate < p.getCreatedAt()) {
                        bitmap = mBitmapCache.get(p.getId());
                        newestDate = p.getCreatedAt();
                    }
                }
                if (bitmap == null) {
                    bitmap = Util.getBitmapFromResource(R.drawable.marker_blank);
                }
                ((ImageView) mClusterContentView.findViewById(R.id.image)).setImageBitmap(bitmap);
                ((TextView) mClusterContentView.findViewById(R.id.text)).setText(String.valueOf(cluster.getSize()));

                // One content view is reused for every cluster; it is filled just before makeIcon
                // turns it into a new bitmap.
                Bitmap clusterBitmap = mClusterIconGenerator.makeIcon();

                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(clusterBitmap));
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<PhotoClusterItem> cluster) {
            // cluster if hit 2 or more markers
            return cluster.getSize() > 1;
        }
    }

    //----------------------------------------------------------------------------------------------
    //    for tracking
    //----------------------------------------------------------------------------------------------

    @Override
    public String getAnalyticsScreenName() {
        // A fixed screen name is reported to analytics, and getAnalyticsOtherInfo adds no extra
        // information.
        return "マップ画面・フリー写真";
    }

    @Override
    public String getAnalyticsOtherInfo() {
        return null;
    }
}
