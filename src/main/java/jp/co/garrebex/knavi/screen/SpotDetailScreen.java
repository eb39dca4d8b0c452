/*
 * Shows one spot's detail page. The spot is looked up by the "id" extra, and the page fills in
 * text sections, two vote questions, an attribute header and a paged photo list driven by
 * PhotoLoadMoreEngine. onCreate asks CollectService for fresh spot info tagged with a request id,
 * then polls the local SpotInfoRecord once a second until the record carries that id or the
 * configured retry count runs out. showSpotInfo then hides or reveals the sights, bus stop and
 * address sections, depending on whether each enabled question has been answered. Event center
 * messages about check-ins, photos and synchronized spots lead to reload(). Location updates and
 * shake detection run between resume and pause, and a shake close enough to the spot records a GPS
 * check-in and later a stay.
 */
package jp.co.garrebex.knavi.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.datdo.mobilib.adapter.MblUniversalItem;
import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.imageinput.MblPickImageActivity;
import com.datdo.mobilib.imageinput.MblTakeImageActivity;
import com.datdo.mobilib.util.MblLinkRecognizer;
import com.datdo.mobilib.util.MblSerializer;
import com.datdo.mobilib.util.MblUtils;
import com.datdo.mobilib.util.MblViewUtil;
import com.squareup.seismic.ShakeDetector;

import java.util.List;
import java.util.Map;

import jp.co.garrebex.knavi.Application;
import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.PhotoAdapter;
import jp.co.garrebex.knavi.adapter.loadmore.PhotoLoadMoreEngine;
import jp.co.garrebex.knavi.model.AppLog;
import jp.co.garrebex.knavi.model.IBeacon;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.PrivateNotification;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.model.SpotNumber;
import jp.co.garrebex.knavi.model.Stay;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.server.Api;
import jp.co.garrebex.knavi.server.cache.SpotAvatarCache;
import jp.co.garrebex.knavi.server.photo.PhotoServerApi;
import jp.co.garrebex.knavi.server.photo.SearchOptions;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.service.CollectService;
import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.service.DataManager;
import jp.co.garrebex.knavi.service.db.SpotInfoRecord;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;
import jp.co.garrebex.knavi.util.Util;
import jp.co.garrebex.knavi.util.ViewUtil;

/**
 * Being a ShakeDetector.Listener routes shakes to hearShake, and being a LocationListener keeps
 * mCurrentLocation current through onLocationChanged; both registrations are made in onCreate and
 * onResume and undone in onPause.
 */
public class SpotDetailScreen extends BaseScreen implements AnalyticsEnabled,
                                                            ShakeDetector.Listener,
                                                            LocationListener {
    public static final String TAG = SpotDetailScreen.class.getSimpleName();
    private ImageView mMainPhoto;
    private PhotoLoadMoreEngine mPhotoLoadMoreEngine;
    /**
     * Set by the second task in reloadPhoto, either to the top liked photo of the last 168 hours
     * or to a Photo built from the spot's own image; onEvent compares its id with incoming avatar
     * updates to choose between a row update and a full reload.
     */
    private Photo mMostLikedPhoto;
    /**
     * The current user's newest photo at this spot, or null when the server returns an empty list;
     * it is handed to the adapter each time a page is appended.
     */
    private Photo mMyPhoto;
    private Spot mSpot;
    /**
     * Set while the "too far" toast from hearShake is on screen and cleared by a 2000 ms timer, so
     * repeated shakes inside that window show the toast only once.
     */
    private boolean toastIsShowing;

    /**
     * Localized attribute texts filled by reload from the spot's displayed attributes; reload
     * turns a missing value into an empty string before any of them reach a TextView or
     * Html.fromHtml.
     */
    private String mSights;
    private String mBusStop;
    private String mDigest;
    private String mMetaphor;

    private TextView mTextSpotName;
    private TextView mTextSpotMaskComment;
    private TextView mTextInfoSights;
    private TextView mTextInfoBusStop;
    private TextView mTextInfoAddress;
    private TextView mTextWdcMetaphor;
    private TextView mTextWdcDigest;
    private TextView mTextWdcQ1;
    private TextView mTextWdcQ1Exists;
    private TextView mTextWdcResultQ1C1;
    private TextView mTextWdcGraphQ1C1;
    private TextView mTextWdcResultQ1C2;
    private TextView mTextWdcGraphQ1C2;
    private TextView mTextWdcQ2;
    private TextView mTextWdcQ2Exists;
    private TextView mTextWdcResultQ2C1;
    private TextView mTextWdcGraphQ2C1;
    private TextView mTextWdcResultQ2C2;
    private TextView mTextWdcGraphQ2C2;

    /**
     * getInstance stores its caller in sOwner and hands back sInstance, which onCreate points at
     * the most recently created screen; before any onCreate it is null.
     */
    private static Activity sOwner;
    private static SpotDetailScreen sInstance;

    private LinearLayout mLayoutResult;
    private LinearLayout mLayoutGraphQ1;
    private LinearLayout mLayoutGraphQ2;
    private LinearLayout mLayoutSpotSights;
    private LinearLayout mLayoutSpotBusStop;
    private LinearLayout mLayoutSpotAddress;
    private FrameLayout mLayoutDigestEval;
    private LinearLayout mLayoutDigestInfo;
    private FrameLayout mLayoutMetaphorEval;
    private LinearLayout mLayoutMetaphorInfo;
    private LinearLayout mLayoutWdsQ1;
    private LinearLayout mLayoutWdsResult1;
    private TextView mButtonWdcQ1C1;
    private TextView mButtonWdcQ1C2;
    private LinearLayout mLayoutWdsQ2;
    private LinearLayout mLayoutWdsResult2;
    private TextView mButtonWdcQ2C1;
    private TextView mButtonWdcQ2C2;

    /**
     * The polling task built in onCreate; it re-posts itself through mHandler while the spot-info
     * record is stale and retries remain.
     */
    private Runnable mRunnable;
    private Handler mHandler;
    private SensorManager mSensorManager;
    private ShakeDetector mShakeDetector;
    private String mSpotId;
    private Location mCurrentLocation;
    private String mAddress;
    private String mBestProvider;
    private LocationManager mLocationManager;
    /**
     * Counts stale polls across this screen's lifetime, starting from zero; the poll stops once
     * the count exceeds ConfigurationManager.getRefleshSpotInfoRetryCount().
     */
    private int mRefleshSpotInfoRetryCount = 0;
    /**
     * Short date-time string sent with request_spot_info; the poll treats the record as an answer
     * to this request only when the record's request id equals it.
     */
    private String mRequestId;

    /**
     * Distance in meters; hearShake checks Location.distanceTo against it to decide between a GPS
     * check-in and the guide toast.
     */
    private final double MIN_DISTANCE_TO_CHECKIN = 50;
    /**
     * 600 * 1000 = 600000 ms, used three ways after a check-in: as the countdown length, as the
     * stay duration, and as the offset subtracted from the finish time to get the stay's start.
     */
    private final long TIME_TO_CHECK_STAY = 600 * 1000; // 10 minutes

    /**
     * Set before the storeGPS request goes out so further shakes cannot send a second check-in
     * while one is pending or done; only the request's error path clears it.
     */
    private boolean isCheckedIn;

    public SpotDetailScreen(Context context, MblCarrier carrier,
                            Map<String, Object> extras) {
        super(context, carrier, extras);
    }

    /**
     * Header row built in reload and passed to the adapter in needAppendData, so it has to exist
     * before the first page of photos is appended.
     */
    private MblUniversalItem mSpotDetailItem;
    private TableLayout mAttributesLayout;

    /**
     * Connects the photo list engine to this screen: a tap opens PhotoDetailScreen for that photo,
     * reaching the list end calls loadMore, and each appended page gets the spot, my photo, most
     * liked photo and header item; share clicks are ignored here.
     */
    private PhotoLoadMoreEngine.Listener getPhotoLoadMoreEngineListener() {
        return new PhotoLoadMoreEngine.Listener() {
            @Override
            public void onPhotoClick(Photo photo) {
                PhotoDetailScreen.start(SpotDetailScreen.this, photo.getSpotId(), photo.getId(), false);
            }

            @Override
            public void needLoadMore() {
                loadMore();
            }

            @Override
            public void needAppendData(PhotoAdapter adapter, List<Photo> photos,
                                              boolean hasMore, boolean hasError) {
                // The fields are read at the moment a page is appended, so the adapter sees
                // whatever reloadPhoto has stored in mMyPhoto and mMostLikedPhoto by then; the
                // Runnable is the adapter's hook for its post-photo button.
                adapter.appendDataForSpotDetail(mSpot, mMyPhoto, mMostLikedPhoto, mSpotDetailItem, photos, hasMore, hasError,
                        new Runnable() {
                            @Override
                            public void run() {
                                onPostPhotoButtonClick();
                            }
                        });
            }

            @Override
            public void onSNSShareClick(String path) {}
        };
    }

    /**
     * Returns the screen last assigned in onCreate and records the calling activity in sOwner as a
     * side effect.
     */
    public static SpotDetailScreen getInstance(Activity owner) {
        sOwner = owner;
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialized before the poll below reads getRefleshSpotInfoRetryCount from it.
        ConfigurationManager.initialize(getContext());

        // set content view and hide the swipe refresh layout
        setContentView(R.layout.screen_spot_detail);
        // The null check lets this layout come without a swipe refresh view; when present it
        // starts invisible.
        View swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setVisibility(View.INVISIBLE);
        }

        mMainPhoto = (ImageView) findViewById(R.id.main_photo);

        Log.d(TAG, "onCreate called");

        // Published here so getInstance can return this screen from elsewhere.
        sInstance = this;
        mSensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
        // Detection starts here and again in each onResume; onPause stops it so shakes are not
        // heard while the screen is paused.
        mShakeDetector = new ShakeDetector(this);
        mShakeDetector.start(mSensorManager);

        mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Criteria crit = new Criteria();
        crit.setAccuracy(Criteria.ACCURACY_FINE);
        // Asks for a fine-accuracy provider; passing false lets the answer include a provider that
        // is currently disabled.
        mBestProvider = mLocationManager.getBestProvider(crit, false);
        // Updates are requested only with location permission, from both GPS and network at 1000
        // ms and 1 m minimums; whichever fix arrives last becomes mCurrentLocation.
        if (Util.isLocationPermissionGranted()) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0f, this);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 1.0f, this);
        }

        // require spot info
        mSpotId = (String) getExtra("id", null);
        jp.co.garrebex.knavi.service.log.Log.i(TAG, "onSuccess : startService action=request_spot_info, spot_id=" + mSpotId);
        // A fresh id for this request lets the poll tell a record written for this visit from one
        // left by an earlier visit.
        mRequestId = jp.co.garrebex.knavi.service.Util.getDateTimeStringShort();
        Intent sendIntent = new Intent(getContext(), CollectService.class);
        sendIntent.setAction("request_spot_info");
        sendIntent.putExtra("spot_id", mSpotId);
        sendIntent.putExtra("request_id", mRequestId);
        // startService returns null when no matching service is found; that case is only logged
        // and the poll then runs out its retries.
        if (getContext().startService(sendIntent) == null) {
            Log.d(TAG, "onStart : startService failed.(0)");
        }

        ViewUtil.setNavBarBackButton(this);
        ViewUtil.setNavBarTitle(this, getContext().getString(R.string.spot_info));
        ViewUtil.setNavBarQuestionIcon(this);

        // The engine takes over the list view and its adapter; getAdapter is used below and in
        // onEvent to change rows in place.
        mPhotoLoadMoreEngine = new PhotoLoadMoreEngine(this, (ListView) findViewById(R.id.list),
                getPhotoLoadMoreEngineListener());
        mPhotoLoadMoreEngine.getAdapter().setShowCommentCount(true);

        ViewUtil.setupSwipeRefreshLayout(this);

        // Each of these names is handled in onEvent, and most are acted on only when args[0]
        // equals this screen's spot id.
        MblEventCenter.addListener(this,
                new String[]{
                        Event.BEACON_NEW_CHECKIN,
                        Event.SPOT_AVATAR_UPDATED,
                        Event.PHOTO_CREATED,
                        Event.PHOTO_UPDATED,
                        Event.PHOTO_DELETED,
                        Event.SYNCHRONIZED_SPOTS,
                });

        // A debugging event for checking in with the spot's first iBeacon
        MblEventCenter.addListener(this,
                new String[]{
                        Event.DEBUG_CHECKIN_SPOT,
                });
        // Writes the screen-transition log entry off the main thread, using the same screen name
        // string as getAnalyticsScreenName.
        MblUtils.executeOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "saveScreenTransitionLog(spot_detail) called");
                AppLog.saveScreenTransitionLog("\u30b9\u30dd\u30c3\u30c8\u8a73\u7d30\u753b\u9762", mSpotId);
            }
        });

        // 1s後にスポット情報を取得し、それでも取得出来なかったら1s置きに設定回数までスポット情報の取得を試みる。
        // 取得したスポット情報はリクエストIDで今回の要求に対するものかを判定する
        mRunnable = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "UpdateSpotInfo.run");
                SpotInfoRecord spotInfoRecord = DataManager.getSpotInfoRecord(mSpotId);
                // Example with a configured retry count of 3: polls at 1, 2 and 3 s find a stale
                // record and raise the count to 1, 2, 3, each re-posting; the poll at 4 s raises
                // it to 4, which exceeds 3, so polling stops after four tries.
                if (!mRequestId.equals(spotInfoRecord.getRequestId())) {
                    mRefleshSpotInfoRetryCount++;
                    if (mRefleshSpotInfoRetryCount <= ConfigurationManager.getRefleshSpotInfoRetryCount()) {
                        Log.i(TAG, "UpdateSpotInfo.run : retry");
                        mHandler.postDelayed(mRunnable, 1000);
                    } else {
                        Log.i(TAG, "UpdateSpotInfo.run : retry over");
                    }
                } else {
                    // Only a record answering this request reaches showSpotInfo, so masks and vote
                    // results are redrawn from data fetched for this visit.
                    showSpotInfo();
                }
            }
        };
        // A Handler made here is bound to the thread running onCreate, so the poll and the photo
        // post in reload run on that same thread; the null check keeps an existing handler.
        if (mHandler == null) {
            Log.i(TAG, "UpdateSpotInfo : new Handler");
            mHandler = new Handler();
        }
        // The first poll waits 1000 ms to give CollectService time to write the record.
        mHandler.postDelayed(mRunnable, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-requests the updates that onPause removed, under the same permission check.
        if (Util.isLocationPermissionGranted()) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0f, this);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 1.0f, this);
        }
        // Restarts the shake detector stopped in onPause.
        mShakeDetector.start(mSensorManager);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Util.isLocationPermissionGranted()) {
            // removeUpdates takes this listener off both providers at once.
            mLocationManager.removeUpdates(this);
        }
        mShakeDetector.stop();

        // Clearing every callback drops a pending spot-info poll and any queued photo post;
        // onResume does not post the poll again, so a pause ends the polling.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The event checks are separate if statements, so one event may match more than one block;
     * events naming another spot id in args[0] are ignored.
     */
    @Override
    public void onEvent(Object sender, String name, Object... args) {
        super.onEvent(sender, name, args);

        if (name == Event.BEACON_NEW_CHECKIN
                && TextUtils.equals(mSpotId, (String) args[0])) {
            // A check-in at this spot, whether heard from elsewhere or posted by this screen
            // itself, reloads the page.
            reload();
        }

        // reloadPhoto publishes this same event with this screen as sender; returning here keeps
        // that publish from starting another reload and looping.
        if (name == Event.SPOT_AVATAR_UPDATED) {
            if (sender == this) {
                return;
            }

            if (TextUtils.equals(mSpotId, (String) args[0])) {
                SpotAvatarCache.SpotAvatar spotAvatar = (SpotAvatarCache.SpotAvatar) args[1];

                // When the updated avatar is the photo already shown as most liked, only its row
                // is refreshed; a different photo means the header has to be rebuilt by reload.
                if (mMostLikedPhoto != null && TextUtils.equals(mMostLikedPhoto.getId(), spotAvatar.photo.getId())) {
                    mPhotoLoadMoreEngine.getAdapter().updatePhoto(spotAvatar.photo);
                } else {
                    reload();
                }
            }
        }

        // New or deleted photos change the list contents, so the whole page is reloaded.
        if ((name == Event.PHOTO_CREATED || name == Event.PHOTO_DELETED)
                && TextUtils.equals(mSpotId, (String) args[0])) {
            reload();
        }

        if (name == Event.PHOTO_UPDATED
                && TextUtils.equals(mSpotId, (String) args[0])) {
            // For a photo update, args[2] carries the changed Photo, and the adapter swaps that
            // one row instead of reloading.
            mPhotoLoadMoreEngine.getAdapter().updatePhoto((Photo) args[2]);
        }
        // The debug check-in stores a beacon visit for the spot's first iBeacon at the current
        // time; with no beacons it only shows a toast and stops.
        if (name == Event.DEBUG_CHECKIN_SPOT
                && TextUtils.equals(mSpotId, (String) args[0])) {

            List<IBeacon> iBeacons = IBeacon.getBySpot(mSpotId);
            if (MblUtils.isEmpty(iBeacons)) {
                ScreenUtil.getDialogEngine()
                        .showToast("No beacon of this spot exists", null);
                return;
            }
            // store
            SpotServerApi.getInstance().storeIBeacon(
                    iBeacons.get(0),
                    System.currentTimeMillis(),
                    new Api.SimpleCallback() {
                        @Override
                        public void onSuccess() {
                            // This event comes back to onEvent with this screen's spot id, which
                            // triggers reload.
                            MblEventCenter.postEvent(SpotDetailScreen.this, Event.BEACON_NEW_CHECKIN, mSpotId);
                            MblUtils.executeOnAsyncThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The notification is upserted off the main thread and then
                                    // announced with a null sender.
                                    PrivateNotification privateNotification =
                                            new PrivateNotification(mSpotId, System.currentTimeMillis());
                                    PrivateNotification.upsert(privateNotification);
                                    MblEventCenter.postEvent(null, Event.NOTIFICATION_DELIVERED, privateNotification);
                                }
                            });
                        }

                        // A failed debug check-in is dropped without any message.
                        @Override
                        public void onError(String errorMessage) {
                        }
                    }
            );
        }
        if (name == Event.PHOTO_DELETED
                && TextUtils.equals(mSpotId, (String) args[0])) {
            reload();
        }

        if (name == Event.SYNCHRONIZED_SPOTS) {
            reload();
            Log.d(TAG, "Event.SYNCHRONIZED_SPOTS received, #reload() called");
        }
    }

    /**
     * Rebuilds the page from the local spot record. The screen finishes when the id or the spot is
     * missing; otherwise it fills the text sections, wires the vote buttons, builds the header
     * item, fetches the official photo and restarts the photo list.
     */
    @Override
    public void reload() {
        if (mSpotId == null) {
            finish();
            return;
        }
        // Spot.get reads the locally stored spot; a spot that has gone after synchronization ends
        // the screen.
        mSpot = Spot.get(mSpotId);
        if (mSpot == null) {
            finish();
            return;
        }

        List<Pair<String, String>> attributes = mSpot.getDisplayedAttributes();
        for (Pair<String, String> pair : attributes) {
            String key = pair.first;
            String val = pair.second;
            // Raw attribute keys are matched against four fixed names; other keys are skipped here
            // but still appear in the header table built later.
            if (key.equals("sights")) {
                mSights = jp.co.garrebex.knavi.service.Util.getLocaledValue(val);
            } else if (key.equals("bus_stop")) {
                mBusStop = jp.co.garrebex.knavi.service.Util.getLocaledValue(val);
            } else if (key.equals("yousuruni")) {
                mDigest = jp.co.garrebex.knavi.service.Util.getLocaledValue(val);
            } else if (key.equals("tatoe")) {
                mMetaphor = jp.co.garrebex.knavi.service.Util.getLocaledValue(val);
            }
        }
        // Defaults that keep setText and Html.fromHtml below from ever receiving null.
        mSights = (mSights == null ? "" : mSights);
        mBusStop = (mBusStop == null ? "": mBusStop);
        mDigest = (mDigest == null ? "": mDigest);
        mMetaphor = (mMetaphor == null ? "": mMetaphor);

        // The digest and metaphor texts are saved into the spot-info record before showSpotInfo
        // reads that record.
        DataManager.updateSpotInfoRecord(mSpotId, mDigest, mMetaphor);

        // The layout may not contain this view, hence the null check; tapping the name opens the
        // spot's location screen.
        TextView nameText = (TextView) findViewById(R.id.name_text);
        if (nameText != null) {
            nameText.setText(mSpot.getName());

            nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpotLocationScreen.start(SpotDetailScreen.this, mSpotId);
                }
            });
        }

        mLayoutSpotSights = (LinearLayout) findViewById(R.id.layout_spot_sights);
        mLayoutSpotBusStop = (LinearLayout) findViewById(R.id.layout_spot_bus_stop);
        mLayoutSpotAddress = (LinearLayout) findViewById(R.id.layout_spot_address);
        mTextSpotMaskComment = (TextView) findViewById(R.id.text_spot_mask_comment);
        mTextInfoSights = (TextView) findViewById(R.id.text_spot_info_sights);
        mTextInfoSights.setText(mSights);
        mTextInfoBusStop = (TextView) findViewById(R.id.text_spot_info_bus_stop);
        mTextInfoBusStop.setText(mBusStop);
        mTextInfoAddress = (TextView) findViewById(R.id.text_spot_info_address);
        // The anchor has an empty href and serves only to show link styling; the click listener
        // below opens SpotLocationScreen.
        Spanned mapLink = Html.fromHtml("<a href=''>" + getContext().getString(R.string.display_by_map) + "</a>");
        mTextInfoAddress.setText(mapLink);
        mTextInfoAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Address.onClic");
                SpotLocationScreen.start(SpotDetailScreen.this, mSpotId);
            }
        });
        mLayoutDigestInfo = (LinearLayout) findViewById(R.id.layout_digest_info);
        mLayoutDigestEval = (FrameLayout) findViewById(R.id.layout_digest_eval);
        mLayoutMetaphorInfo = (LinearLayout) findViewById(R.id.layout_metaphor_info);
        mLayoutMetaphorEval = (FrameLayout) findViewById(R.id.layout_metaphor_eval);
        mTextWdcDigest = (TextView) findViewById(R.id.text_wdc_digest);
        // Digest and metaphor values are rendered as HTML, so markup in them shows as formatting.
        mTextWdcDigest.setText(Html.fromHtml(mDigest));
        mTextWdcMetaphor = (TextView) findViewById(R.id.text_wdc_metaphor);
        mTextWdcMetaphor.setText(Html.fromHtml(mMetaphor));
        mTextWdcQ1 = (TextView) findViewById(R.id.text_wdc_q1);
        mTextWdcQ1Exists = (TextView) findViewById(R.id.text_wdc_q1_exists);
        mTextWdcQ2 = (TextView) findViewById(R.id.text_wdc_q2);
        mTextWdcQ2Exists = (TextView) findViewById(R.id.text_wdc_q2_exists);
        mLayoutResult = (LinearLayout) findViewById(R.id.wdc_layout_result);
        mLayoutGraphQ1 = (LinearLayout) findViewById(R.id.layout_wdc_graph_q1);
        mTextWdcResultQ1C1 = (TextView) findViewById(R.id.text_wdc_result_q1_choice1);
        mTextWdcResultQ1C2 = (TextView) findViewById(R.id.text_wdc_result_q1_choice2);
        mTextWdcGraphQ1C1 = (TextView) findViewById(R.id.text_wdc_graph_q1_choice1);
        mTextWdcGraphQ1C2 = (TextView) findViewById(R.id.text_wdc_graph_q1_choice2);
        mLayoutGraphQ2 = (LinearLayout) findViewById(R.id.layout_wdc_graph_q2);
        mTextWdcResultQ2C1 = (TextView) findViewById(R.id.text_wdc_result_q2_choice1);
        mTextWdcResultQ2C2 = (TextView) findViewById(R.id.text_wdc_result_q2_choice2);
        mTextWdcGraphQ2C1 = (TextView) findViewById(R.id.text_wdc_graph_q2_choice1);
        mTextWdcGraphQ2C2 = (TextView) findViewById(R.id.text_wdc_graph_q2_choice2);
        mButtonWdcQ1C1 = (TextView) findViewById(R.id.button_wdc_q1_choice1);
        // Each of the four vote buttons sends vote_web_design_converter with the spot id, the
        // question type (digest for question 1, metaphor for question 2), a choice value of 1 or 2
        // and the current time. It then stores the answer locally and redraws.
        mButtonWdcQ1C1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jp.co.garrebex.knavi.service.log.Log.i(TAG,
                        "onSuccess : startService action=vote_web_design_converter, type=digest, value=1");
                Intent sendIntent = new Intent(getContext(), CollectService.class);
                sendIntent.setAction("vote_web_design_converter");
                sendIntent.putExtra("spot_id", mSpotId);
                sendIntent.putExtra("answer_type", "digest");
                sendIntent.putExtra("answer_value", 1);
                sendIntent.putExtra("answer_time", DataManager.currentTimeMillis());
                if (getContext().startService(sendIntent) == null) {
                    Log.d(TAG, "onStart : startService failed.(0)");
                }
                // internalにも保存しておく
                DataManager.updateSpotInfoDigestAnswer(mSpotId, true, false);
                // The locally saved answer marks the question as answered, so showSpotInfo swaps
                // the buttons for the result bars without waiting for the service.
                showSpotInfo();
            }
        });
        mButtonWdcQ1C2 = (TextView) findViewById(R.id.button_wdc_q1_choice2);
        mButtonWdcQ1C2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jp.co.garrebex.knavi.service.log.Log.i(TAG,
                        "onSuccess : startService action=vote_web_design_converter, type=digest, value=2");
                Intent sendIntent = new Intent(getContext(), CollectService.class);
                sendIntent.setAction("vote_web_design_converter");
                sendIntent.putExtra("spot_id", mSpotId);
                sendIntent.putExtra("answer_type", "digest");
                sendIntent.putExtra("answer_value", 2);
                sendIntent.putExtra("answer_time", DataManager.currentTimeMillis());
                if (getContext().startService(sendIntent) == null) {
                    Log.d(TAG, "onStart : startService failed.(0)");
                }
                // internalにも保存しておく
                DataManager.updateSpotInfoDigestAnswer(mSpotId, false, true);
                showSpotInfo();
            }
        });
        // Same flow as the digest buttons, but with answer_type metaphor and the metaphor answer
        // store.
        mButtonWdcQ2C1 = (TextView) findViewById(R.id.button_wdc_q2_choice1);
        mButtonWdcQ2C1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jp.co.garrebex.knavi.service.log.Log.i(TAG,
                        "onSuccess : startService action=vote_web_design_converter, type=metaphor, value=1");
                Intent sendIntent = new Intent(getContext(), CollectService.class);
                sendIntent.setAction("vote_web_design_converter");
                sendIntent.putExtra("spot_id", mSpotId);
                sendIntent.putExtra("answer_type", "metaphor");
                sendIntent.putExtra("answer_value", 1);
                sendIntent.putExtra("answer_time", DataManager.currentTimeMillis());
                if (getContext().startService(sendIntent) == null) {
                    Log.d(TAG, "onStart : startService failed.(0)");
                }
                // internalにも保存しておく
                DataManager.updateSpotInfoMetaphorAnswer(mSpotId, true, false);
                showSpotInfo();
            }
        });
        mButtonWdcQ2C2 = (TextView) findViewById(R.id.button_wdc_q2_choice2);
        mButtonWdcQ2C2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jp.co.garrebex.knavi.service.log.Log.i(TAG,
                        "onSuccess : startService action=vote_web_design_converter, type=metaphor, value=2");
                Intent sendIntent = new Intent(getContext(), CollectService.class);
                sendIntent.setAction("vote_web_design_converter");
                sendIntent.putExtra("spot_id", mSpotId);
                sendIntent.putExtra("answer_type", "metaphor");
                sendIntent.putExtra("answer_value", 2);
                sendIntent.putExtra("answer_time", DataManager.currentTimeMillis());
                if (getContext().startService(sendIntent) == null) {
                    Log.d(TAG, "onStart : startService failed.(0)");
                }
                // internalにも保存しておく
                DataManager.updateSpotInfoMetaphorAnswer(mSpotId, false, true);
                showSpotInfo();
            }
        });
        mLayoutWdsQ1 = (LinearLayout) findViewById(R.id.layout_wdc_q1);
        mLayoutWdsQ2 = (LinearLayout) findViewById(R.id.layout_wdc_q2);
        mLayoutWdsResult1 = (LinearLayout) findViewById(R.id.layout_wdc_result1);
        mLayoutWdsResult2 = (LinearLayout) findViewById(R.id.layout_wdc_result2);
        // Starting state before showSpotInfo decides; it then replaces these visibilities with
        // VISIBLE or GONE according to the record.
        mLayoutWdsQ1.setVisibility(View.VISIBLE);
        mLayoutWdsQ2.setVisibility(View.VISIBLE);
        mLayoutWdsResult1.setVisibility(View.INVISIBLE);
        mLayoutWdsResult2.setVisibility(View.INVISIBLE);
        mLayoutResult.setVisibility(View.VISIBLE);
        showSpotInfo();

        // Header row for the photo list: create inflates the layout, and display binds the spot
        // name, check-in and stamp counts, and a collapsible attribute table each time the row is
        // shown.
        mSpotDetailItem = new MblUniversalItem() {
            @Override
            public View create(Context context) {
                View view = LayoutInflater.from(context).inflate(R.layout.header_spot_detail, null);
                return view;
            }

            @Override
            public void display(final View view) {
                TextView nameText = (TextView) view.findViewById(R.id.name_text);
                nameText.setText(mSpot.getName());

                nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SpotLocationScreen.start(SpotDetailScreen.this, mSpotId);
                    }
                });

                // Counts are fetched on every display and written into the view passed to display
                // when they arrive; on error the count texts stay as the layout left them.
                SpotServerApi.getInstance().getSpotNumber(mSpotId, new SpotServerApi.GetSpotNumberCallback() {
                    @Override
                    public void onSuccess(SpotNumber spotNumber) {
                        ((TextView) view.findViewById(R.id.checkins_text)).setText(String.valueOf(spotNumber.getNumberOfCheckins()));
                        ((TextView) view.findViewById(R.id.stamps_text)).setText(String.valueOf(spotNumber.getNumberOfStamps()));
                    }

                    @Override
                    public void onError(String errorMessage) {
                    }
                });

                // The table starts collapsed on each display; the toggle button flips its own
                // selected state and the table's visibility together.
                mAttributesLayout = (TableLayout) view.findViewById(R.id.attributes_layout);
                mAttributesLayout.setVisibility(View.GONE);
                View toggleCaptionButton = view.findViewById(R.id.toggle_caption_button);
                toggleCaptionButton.setSelected(false);
                toggleCaptionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        button.setSelected(!button.isSelected());
                        if (mAttributesLayout.getVisibility() == View.VISIBLE) {
                            mAttributesLayout.setVisibility(View.GONE);
                        } else {
                            mAttributesLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // TableLayoutを初期化
                mAttributesLayout.removeAllViews();

                // The address row is inserted at index 0 of the list returned here, so it is the
                // first row of the table.
                List<Pair<String, String>> attributes = mSpot.getDisplayedAttributes();

                final String ADDRESS = getContext().getString(R.string.address_1);
                final String DISPLAY_BY_MAP = getContext().getString(R.string.display_by_map);
                attributes.add(0, new Pair<>(ADDRESS, DISPLAY_BY_MAP));

                for (final Pair<String, String> keyval : attributes) {
                    final String key = keyval.first;
                    final String val = keyval.second;

                    View row = MblUtils.getLayoutInflater().inflate(R.layout.row_spot_attribute, null);

                    TextView attrNameText = (TextView) row.findViewById(R.id.attr_name_text);
                    attrNameText.setText(key);

                    TextView attrValueText = (TextView) row.findViewById(R.id.attr_value_text);
                    // A row counts as the address row only when both its key and its value equal
                    // the localized strings inserted above, and its tap opens the location screen.
                    if (TextUtils.equals(key, ADDRESS) && TextUtils.equals(val, DISPLAY_BY_MAP)) {
                        attrValueText.setText(Html.fromHtml("<a href=''>" + val + "</a>"));

                        attrValueText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SpotLocationScreen.start(SpotDetailScreen.this, mSpotId);
                            }
                        });
                    } else if (MblUtils.isLink(val)) {
                        // Link
                        MblViewUtil.displayTextWithLinks(attrValueText, val,
                                new MblLinkRecognizer.MblOptions()
                                        .setRecognizeWebUrl(true)
                                        .setRecognizeEmail(true)
                                        .setRecognizePhone(true),
                                null);

                        // For the telephone attribute a tap opens a three-item dialog: 0 dials, 1
                        // copies, and 2 (cancel) matches no case, so it only closes the dialog.
                        if (key.equals(getContext().getString(R.string.telephone_number))) {
                            attrValueText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    final Context ctx = getContext();
                                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                                            .setTitle(val)
                                            .setItems(new CharSequence[]{ctx.getString(R.string.call_phone), ctx.getString(R.string.copy), ctx.getString(R.string.cancel)},
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int which) {
                                                            switch (which) {
                                                                case 0:
                                                                    // ACTION_DIAL opens the dialer with the number
                                                                    // filled in; the user still has to start the call.
                                                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + val));
                                                                    ctx.startActivity(intent);
                                                                    break;
                                                                case 1:
                                                                    // The value is copied as plain text, with
                                                                    // "text_data" as the clip label.
                                                                    ClipData.Item item = new ClipData.Item(val);
                                                                    String[] mimeType = new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN};

                                                                    ClipData cd = new ClipData(
                                                                            new ClipDescription("text_data", mimeType),
                                                                            item);

                                                                    ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                                                    cm.setPrimaryClip(cd);
                                                                    break;
                                                            }
                                                        }
                                                    })
                                            .create();
                                    dialog.show();
                                }
                            });
                        }

                    } else {
                        attrValueText.setText(val);
                    }

                    // A separator goes before every row except the first. With three rows, rows 1
                    // and 2 get separators, and row 2 (index 2 = size − 1) loses its bottom
                    // padding. indexOf matches by equals, so a pair equal to an earlier one
                    // reports the earlier index.
                    if (attributes.indexOf(keyval) > 0) {
                        View separator = MblUtils.getLayoutInflater().inflate(R.layout.row_separator, null);
                        mAttributesLayout.addView(separator, new TableLayout.LayoutParams(
                                TableLayout.LayoutParams.MATCH_PARENT,
                                TableLayout.LayoutParams.WRAP_CONTENT));
                    }

                    if (attributes.indexOf(keyval) == attributes.size() - 1) {
                        // 最後の行ならパディングを消す
                        row.setPadding(row.getPaddingLeft(), row.getPaddingTop(), row.getPaddingRight(), 0);
                    }

                    // Rows are added after their separator so each separator sits above its row.
                    mAttributesLayout.addView(row, new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.MATCH_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        };

        // A null bitmap leaves the current main photo unchanged; a non-null one is posted through
        // mHandler, so the ImageView is updated on the handler's thread.
        DataManager.getOfficialPhoto(mSpot, new DataManager.GetOfficialImageCallbacks() {
            @Override
            public void onPhotoReceived(final Bitmap bitmap) {
                if (bitmap != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "onPhotoReceived");
                            mMainPhoto.setImageBitmap(bitmap);
                            mMainPhoto.invalidate();
                        }
                    });
                }
            }
        });

        // The photo reload starts only after mSpotDetailItem is built, since appended pages need
        // it.
        reloadPhoto();
        showSpotInfo();
    }

    /**
     * The sights, bus stop and address sections stay masked while any enabled question is
     * unanswered. For example, digest enabled and unanswered with metaphor disabled gives masked,
     * and both enabled and both answered gives shown. Each enabled question then shows either its
     * buttons or its result bars, and a disabled question hides both its info and evaluation
     * layouts.
     */
    private void showSpotInfo() {
        SpotInfoRecord spotInfoRecord = DataManager.getSpotInfoRecord(mSpotId);
        boolean isSpotDisclosured = true;
        if (spotInfoRecord.isDigestEnabled() && !spotInfoRecord.isDigestAnswered()) {
            isSpotDisclosured = false;
        }
        if (spotInfoRecord.isMetaphorEnabled() && !spotInfoRecord.isMetaphorAnswered()) {
            isSpotDisclosured = false;
        }
        if (isSpotDisclosured) {
            mTextSpotMaskComment.setVisibility(View.GONE);
            mLayoutSpotSights.setVisibility(View.VISIBLE);
            mLayoutSpotBusStop.setVisibility(View.VISIBLE);
            mLayoutSpotAddress.setVisibility(View.VISIBLE);
        }
        else {
            mTextSpotMaskComment.setVisibility(View.VISIBLE);
            mLayoutSpotSights.setVisibility(View.GONE);
            mLayoutSpotBusStop.setVisibility(View.GONE);
            mLayoutSpotAddress.setVisibility(View.GONE);
        }

        if (spotInfoRecord.isDigestEnabled()) {
            // Digestの回答済み
            if (spotInfoRecord.isDigestAnswered()) {
                // The ratio strings label the two bars, with choice 1 in red and choice 2 in
                // black.
                mTextWdcResultQ1C1.setText(spotInfoRecord.getDigestRatio()[0] + " : " + getContext().getString(R.string.string_wdc_q1_choice1));
                mTextWdcResultQ1C1.setTextColor(getResources().getColor(R.color.red));
                mTextWdcResultQ1C2.setText(getContext().getString(R.string.string_wdc_q1_choice2) + " : " + spotInfoRecord.getDigestRatio()[1]);
                mTextWdcResultQ1C2.setTextColor(getResources().getColor(R.color.black));
                // The counts become layout weights, so the leftover width is split between the
                // bars in proportion; counts 3 and 1 give the first bar three quarters of the
                // extra space.
                LinearLayout.LayoutParams layoutParamQ1C1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                        spotInfoRecord.getDigestCount()[0]);
                // setMarginStart and setMarginEnd take pixels, so these 40s are raw pixels and not
                // dp.
                layoutParamQ1C1.setMarginStart(40);
                LinearLayout.LayoutParams layoutParamQ1C2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                        spotInfoRecord.getDigestCount()[1]);
                layoutParamQ1C2.setMarginEnd(40);
                // The two bar views are removed and added again so the new weights apply; adding a
                // view that still has a parent throws on Android.
                mLayoutGraphQ1.removeAllViews();
                mLayoutGraphQ1.addView(mTextWdcGraphQ1C1, layoutParamQ1C1);
                mLayoutGraphQ1.addView(mTextWdcGraphQ1C2, layoutParamQ1C2);
                mLayoutGraphQ1.invalidate();
                mLayoutWdsQ1.setVisibility(View.GONE);
                mLayoutWdsResult1.setVisibility(View.VISIBLE);
            }
            // Digestの未回答
            else {
                mLayoutWdsQ1.setVisibility(View.VISIBLE);
                mLayoutWdsResult1.setVisibility(View.GONE);
            }
            mLayoutDigestInfo.setVisibility(View.VISIBLE);
            mLayoutDigestEval.setVisibility(View.VISIBLE);
        }
        else {
            mLayoutDigestInfo.setVisibility(View.GONE);
            mLayoutDigestEval.setVisibility(View.GONE);
        }

        if (spotInfoRecord.isMetaphorEnabled()) {
            // Metaphorの回答済み
            if (spotInfoRecord.isMetaphorAnswered()) {
                // Same layout as the digest bars, using the metaphor ratios and counts.
                mTextWdcResultQ2C1.setText(spotInfoRecord.getMetaphorRatio()[0] + " : " + getContext().getString(R.string.string_wdc_q2_choice1));
                mTextWdcResultQ2C1.setTextColor(getResources().getColor(R.color.red));
                mTextWdcResultQ2C2.setText(getContext().getString(R.string.string_wdc_q2_choice2) + " : " + spotInfoRecord.getMetaphorRatio()[1]);
                mTextWdcResultQ2C2.setTextColor(getResources().getColor(R.color.black));
                LinearLayout.LayoutParams layoutParamQ2C1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                        spotInfoRecord.getMetaphorCount()[0]);
                layoutParamQ2C1.setMarginStart(40);
                LinearLayout.LayoutParams layoutParamQ2C2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                        spotInfoRecord.getMetaphorCount()[1]);
                layoutParamQ2C2.setMarginEnd(40);
                // Removed before re-adding for the same parent rule as the digest graph.
                mLayoutGraphQ2.removeAllViews();
                mLayoutGraphQ2.addView(mTextWdcGraphQ2C1, layoutParamQ2C1);
                mLayoutGraphQ2.addView(mTextWdcGraphQ2C2, layoutParamQ2C2);
                mLayoutGraphQ2.invalidate();
                mLayoutWdsQ2.setVisibility(View.GONE);
                mLayoutWdsResult2.setVisibility(View.VISIBLE);
            }
            // Metaphorの未回答
            else {
                mLayoutWdsQ2.setVisibility(View.VISIBLE);
                mLayoutWdsResult2.setVisibility(View.GONE);
            }
            mLayoutMetaphorInfo.setVisibility(View.VISIBLE);
            mLayoutMetaphorEval.setVisibility(View.VISIBLE);
        }
        else {
            mLayoutMetaphorInfo.setVisibility(View.GONE);
            mLayoutMetaphorEval.setVisibility(View.GONE);
        }

    }


    @Override
    public void refresh() {
        // Only redraws the current rows; no data is fetched.
        mPhotoLoadMoreEngine.getAdapter().notifyDataSetChanged();
    }

    /**
     * preReload returns a sequence number that ties every result below to this reload. The first
     * serializer run holds two tasks, fetching my photo and then the most liked photo; the second
     * run fetches the first page of the list. didHandleError makes the engine get its error notice
     * only once even when both first tasks fail.
     */
    private void reloadPhoto() {
        final MblSerializer serializer = new MblSerializer();
        final int seq = mPhotoLoadMoreEngine.preReload();
        // A one-element array so the anonymous callbacks can set the shared flag.
        final boolean[] didHandleError = new boolean[1];

        serializer.run(new MblSerializer.Task() {
            @Override
            public void run(final Runnable finishCallback) {
                // Limit 1 asks for at most one photo by the current user, with comments, likes and
                // pickup comments.
                PhotoServerApi.getInstance().getPhotoOfSpotPostedByUser(
                        mSpotId,
                        SpotServerApi.getInstance().getUserId(),
                        new SearchOptions()
                                .setGetComment(true)
                                .setLimit(1)
                                .setGetLike(true)
                                .setGetPickupComment(true),
                        new PhotoServerApi.GetManyPhotosCallback() {
                            @Override
                            public void onSuccess(List<Photo> photos) {
                                if (!photos.isEmpty()) {
                                    mMyPhoto = photos.get(0);
                                } else {
                                    mMyPhoto = null;
                                }
                                // finishCallback lets the serializer move on to its next task.
                                finishCallback.run();
                            }

                            @Override
                            public void onError(String errorMessage) {
                                if (!didHandleError[0]) {
                                    didHandleError[0] = true;
                                    mPhotoLoadMoreEngine.postReload(seq, null, true);
                                }
                                // On error the serializer's remaining tasks are cancelled and
                                // completion is announced straight away.
                                serializer.cancelAll();
                                MblEventCenter.postEvent(SpotDetailScreen.this,Event.UI_RELOAD_COMPLETE);
                            }
                        });
            }
        }, new MblSerializer.Task() {
            @Override
            public void run(final Runnable finishCallback) {
                // 168 hours is a seven-day window, with a limit of 1 for the single top photo.
                PhotoServerApi.getInstance().getMostLikedPhotoOfSpotInNHours(
                        mSpotId,
                        168,
                        new SearchOptions()
                                .setLimit(1)
                                .setGetLike(true)
                                .setGetComment(true)
                                .setGetPickupComment(true),
                        new PhotoServerApi.GetManyPhotosCallback() {
                            @Override
                            public void onSuccess(List<Photo> photos) {
                                if (!MblUtils.isEmpty(photos)) {
                                    mMostLikedPhoto = photos.get(0);
                                } else {
                                    // use spot photo instead if any
                                    Spot spot = Spot.get(mSpotId);
                                    // When the spot is also gone, mMostLikedPhoto keeps whatever
                                    // value it had before.
                                    if (spot != null) {
                                        Photo photo = new Photo();
                                        photo.setFile(spot.getPhoto());
                                        photo.setFileThumbnail(spot.getPhoto());
                                        mMostLikedPhoto = photo;
                                    }
                                }

                                // publish
                                MblEventCenter.postEvent(SpotDetailScreen.this, Event.SPOT_AVATAR_UPDATED,
                                        mSpotId,
                                        new SpotAvatarCache.SpotAvatar(mSpotId, mMostLikedPhoto));
                                // The avatar event above carries this screen as sender, which
                                // onEvent ignores, and it may carry a null photo when neither the
                                // list nor the spot supplied one.
                                finishCallback.run();
                            }

                            @Override
                            public void onError(String errorMessage) {
                                if (!didHandleError[0]) {
                                    didHandleError[0] = true;
                                    mPhotoLoadMoreEngine.postReload(seq, null, true);
                                }
                                serializer.cancelAll();
                                MblEventCenter.postEvent(SpotDetailScreen.this,Event.UI_RELOAD_COMPLETE);
                            }
                        });
            }
        });

        // The first page uses the engine's current options. Both outcomes end with postReload
        // under the same seq and post UI_RELOAD_COMPLETE once.
        serializer.run(new MblSerializer.Task() {
            @Override
            public void run(final Runnable finishCallback) {
                PhotoServerApi.getInstance().getPhotoOfSpot(
                        mSpotId,
                        mPhotoLoadMoreEngine.getOptions(),
                        new PhotoServerApi.GetManyPhotosCallback() {
                            @Override
                            public void onSuccess(List<Photo> photos) {
                                mPhotoLoadMoreEngine.postReload(seq, photos, false);
                                finishCallback.run();
                                MblEventCenter.postEvent(SpotDetailScreen.this,Event.UI_RELOAD_COMPLETE);
                            }

                            @Override
                            public void onError(String errorMessage) {
                                // A null list with the error flag tells the engine this reload
                                // failed.
                                mPhotoLoadMoreEngine.postReload(seq, null, true);
                                finishCallback.run();
                                MblEventCenter.postEvent(SpotDetailScreen.this,Event.UI_RELOAD_COMPLETE);
                            }
                        });
            }
        });
    }

    /**
     * The captured image's path goes straight to the submit screen; a cancel does nothing.
     */
    public void startTakeImageActivity() {
        MblTakeImageActivity.start(null, -1, -1, new MblTakeImageActivity.MblTakeImageCallback() {
            @Override
            public void onFinish(String path) {
                startPhotoSubmitScreen(path);
            }

            @Override
            public void onCancel() {
                // do nothing
            }
        });
    }

    /**
     * Only the first returned path is used.
     */
    public void startPickImageActivity() {
        MblPickImageActivity.start(1, -1, -1, new MblPickImageActivity.MblPickImageCallback() {
            @Override
            public void onFinish(String[] paths) {
                startPhotoSubmitScreen(paths[0]);
            }

            @Override
            public void onCancel() {
                // do nothing
            }
        });
    }

    /**
     * Item 0 takes a photo and item 1 picks one. Without camera permission, this tap only requests
     * it with request code 5 and does not open the camera.
     */
    private void onPostPhotoButtonClick() {
        new AlertDialog.Builder(getContext())
                .setItems(
                        new String[]{
                                getContext().getString(R.string.take_photo),
                                getContext().getString(R.string.select_photo)
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (which == 0) {
                                    if (Util.isCameraPermissionGranted()) {
                                        startTakeImageActivity();
                                    } else {
                                        ActivityCompat.requestPermissions(
                                                (Activity) getContext(),
                                                Application.CAMERA_PERMISSION,
                                                5);
                                    }
                                } else {
                                    startPickImageActivity();
                                }
                            }
                        }
                )
                .show();
    }

    private void startPhotoSubmitScreen(String path) {
        // The submit screen receives this spot's id and the image path.
        PhotoSubmitScreen.start(this, mSpotId, path);
    }

    /**
     * preLoadMore throws DuplicatedLoadException while another load is running, and that call then
     * returns without a request. A failed page is reported to the engine as a null list under the
     * same seq.
     */
    private void loadMore() {
        final int seq;
        try {
            seq = mPhotoLoadMoreEngine.preLoadMore();
        } catch (PhotoLoadMoreEngine.DuplicatedLoadException e) {
            return;
        }

        PhotoServerApi.getInstance().getPhotoOfSpot(
                mSpotId,
                mPhotoLoadMoreEngine.getOptions(),
                new PhotoServerApi.GetManyPhotosCallback() {
                    @Override
                    public void onSuccess(List<Photo> photos) {
                        mPhotoLoadMoreEngine.postLoadMore(seq, photos);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        mPhotoLoadMoreEngine.postLoadMore(seq, null);
                    }
                });
    }

    /**
     * Opens the screen with the spot id under the "id" extra that onCreate reads.
     */
    public static final void start(BaseScreen screen, String id) {
        screen.startInterceptor(SpotDetailScreen.class, null, "id", id);
    }

    public String getSpotId() {
        return mSpotId;
    }

    @Override
    public String getAnalyticsScreenName() {
        // Same name string as the screen-transition log written in onCreate.
        return "\u30b9\u30dd\u30c3\u30c8\u8a73\u7d30\u753b\u9762";
    }

    @Override
    public String getAnalyticsOtherInfo() {
        // The spot id is reported as the extra analytics detail.
        return mSpotId;
    }

    /**
     * Acts only once a location fix exists. The spot's coordinates become a Location, and the
     * straight-line distance to the current fix decides the action. For example, at 30 m with no
     * check-in yet, a GPS check-in is sent; at 80 m, the guide toast shows unless one is already
     * up.
     */
    @Override
    public void hearShake() {
        if(mCurrentLocation != null) {
            Spot spot = Spot.get(mSpotId);
            Location spotLocation = new Location("");
            spotLocation.setLongitude(spot.getLongitude());
            spotLocation.setLatitude(spot.getLatitude());

            final float distanceInMeters = spotLocation.distanceTo(mCurrentLocation);
            if (!spot.isCheckedIn() && distanceInMeters <= MIN_DISTANCE_TO_CHECKIN && !isCheckedIn) {
                // Set before the request so shakes during the request cannot send a duplicate; it
                // is set again on success and cleared only on error.
                isCheckedIn = true;
                SpotServerApi.getInstance().storeGPS(
                        mSpotId,
                        System.currentTimeMillis(),
                        mCurrentLocation.getLongitude(),
                        mCurrentLocation.getLatitude(),
                        new Api.SimpleCallback() {
                            @Override
                            public void onSuccess() {
                                isCheckedIn = true;
                                // As with the debug check-in, this event makes the screen reload
                                // and the notification is stored off the main thread.
                                MblEventCenter.postEvent(SpotDetailScreen.this, Event.BEACON_NEW_CHECKIN, mSpotId);
                                MblUtils.executeOnAsyncThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        PrivateNotification privateNotification =
                                                new PrivateNotification(mSpotId, System.currentTimeMillis());
                                        PrivateNotification.upsert(privateNotification);
                                        MblEventCenter.postEvent(null, Event.NOTIFICATION_DELIVERED, privateNotification);
                                    }
                                });

                                // After 600000 ms the stay is recorded only if the spot has a
                                // posted photo. If the timer ends at time T, the stay starts at T
                                // − 600000 and lasts 600000 ms. The timer is not tied to the
                                // screen, so it runs on after a pause.
                                CountDownTimer countDownTimer = new CountDownTimer(TIME_TO_CHECK_STAY, 1000) {
                                    @Override
                                    public void onTick(long l) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        final Spot spot = Spot.get(mSpotId);
                                        if (spot.isPostedPhoto()) {
                                            final Stay stay = new Stay();
                                            stay.setSpotId(mSpotId);
                                            final long time = System.currentTimeMillis() - TIME_TO_CHECK_STAY;
                                            stay.setTime(time);
                                            stay.setDuration(TIME_TO_CHECK_STAY);
                                            SpotServerApi.getInstance().storeStay(
                                                    mSpotId,
                                                    time,
                                                    TIME_TO_CHECK_STAY,
                                                    new Api.SimpleCallback() {
                                                        @Override
                                                        public void onSuccess() {
                                                            MblUtils.executeOnAsyncThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Stay currentStay = Stay.get(stay.getSpotId());
                                                                    // The local stay is replaced only when none exists
                                                                    // or the stored one is shorter, so an equal duration
                                                                    // leaves the record untouched and posts no event.
                                                                    if (currentStay == null || currentStay.getDuration() < stay.getDuration()) {
                                                                        Log.d(TAG, "new duration is longer than the previous, updates local db. duration=" + stay.getDuration());
                                                                        Stay.upsert(stay);
                                                                        MblEventCenter.postEvent(SpotDetailScreen.this, Event.BEACON_NEW_STAY, mSpotId);
                                                                    }
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onError(String errorMessage) {
                                                            // A failed stay upload is only logged, and the local
                                                            // stay stays as it was.
                                                            Log.d(TAG, "onError :" + errorMessage);
                                                        }
                                                    }
                                            );
                                        }
                                    }
                                };
                                countDownTimer.start();
                            }

                            @Override
                            public void onError(String errorMessage) {
                                // Clearing the flag lets a later shake retry the check-in.
                                isCheckedIn = false;
                            }
                        }
                );
            } else if (!spot.isCheckedIn() && distanceInMeters > MIN_DISTANCE_TO_CHECKIN && !isCheckedIn && !toastIsShowing) {
                // Shown when the fix is farther than MIN_DISTANCE_TO_CHECKIN and no check-in has
                // happened; the 2000 ms timer below clears toastIsShowing so the guide can show
                // again.
                MblUtils.showToast(getResources().getString(R.string.gps_checkin_msg_guide), Toast.LENGTH_SHORT);
                toastIsShowing = true;

                CountDownTimer countDownTimer = new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        toastIsShowing = false;
                    }
                };
                countDownTimer.start();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Holds the latest fix from either registered provider; hearShake reads it.
        mCurrentLocation = location;
    }

    /**
     * Required by LocationListener; status and provider changes need no handling here.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
