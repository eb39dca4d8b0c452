/*
 * Turns the Bluetooth beacon ranging callbacks from the AltBeacon library into spot notifications,
 * check-ins and stay records. The private constructor of the lazily created singleton sets up
 * parsing, ranging of a region that matches every beacon, and background bootstrapping; the
 * library then calls didRangeBeaconsInRegion with each batch of sightings. Until the save interval
 * has passed, sightings are merged into mCurrentDetectedBeacons and newly seen spots are
 * announced. After that, one flush logs the stay, sends check-ins for spots not in the previous
 * batch and stays for spots that vanished, then rotates the current map into mPrevDetectedBeacons.
 * Server replies update the local Stay and PrivateNotification tables off the main thread.
 */
package jp.co.garrebex.knavi.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.co.garrebex.dialogs.DialogEngine;
import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.activity.LauncherActivity;
import jp.co.garrebex.knavi.model.AppLog;
import jp.co.garrebex.knavi.model.DBHelper;
import jp.co.garrebex.knavi.model.IBeacon;
import jp.co.garrebex.knavi.model.PrivateNotification;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.model.Stay;
import jp.co.garrebex.knavi.screen.BaseScreen;
import jp.co.garrebex.knavi.screen.SpotDetailScreen;
import jp.co.garrebex.knavi.server.Api;
import jp.co.garrebex.knavi.server.cache.StampCache;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;
import jp.co.garrebex.knavi.util.Util;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class IBeaconEngine implements RangeNotifier {
    private static final String TAG = Util.getTag(IBeaconEngine.class);

    /**
     * Milliseconds after app launch, as reported by Util.getPassedTimeFromAppLaunch, before the
     * first flush may happen.
     */
    public static final long FIRST_BEACON_DETECT_DURATION = 10000;
    /**
     * Minimum gap, in milliseconds (one minute), between flushes, measured against the
     * "last_ibeacon_save_timestamp" preference that saveLog writes.
     */
    public static final long INTERVAL_SAVE_DETECTED_IBEACONS = 1 * 60 * 1000;
    private static final long INTERVAL_BETWEEN_SCAN_PERIOD = 5 * 1000;
    /**
     * AltBeacon layout string: matcher at bytes 2-3, three identifiers at bytes 4-19, 20-21 and
     * 22-23, power at byte 24 and one data field at byte 25; getId1..getId3 in
     * prepareDetectedBeacons map to these three identifiers in order.
     */
    private static final String BEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25";

    private static IBeaconEngine sInstance;
    /**
     * Spots whose foreground popup is currently on screen; wrapped by Collections.synchronizedSet
     * so adds from the ranging path and removes from dialog callbacks share one lock. An entry is
     * removed only by the popup's OK or cancel callback.
     */
    private Set<String> mSpotIdsOfPopup = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Beacons gathered since the last flush, keyed by the three identifiers joined with commas;
     * each value is an IBeacon resolved from the database, carrying its first detection time.
     */
    private Map<String, IBeacon> mCurrentDetectedBeacons = new HashMap<>();
    /**
     * Snapshot of the current map taken at the last flush; comparing it with the current map
     * yields the spots that arrived and the spots that left.
     */
    private Map<String, IBeacon> mPrevDetectedBeacons = new HashMap<>();
    private BackgroundPowerSaver mBackgroundPowerSaver;
    private Context mApplicationContext;
    private Map<String, BeaconInfo> mBeacons;
    private BeaconManager mBeaconManager;
    private RegionBootstrap mRegionBootstrap;
    private Region mRegion;

    public static IBeaconEngine getInstance() {
        if (sInstance == null) {
            sInstance = new IBeaconEngine();
        }
        return sInstance;
    }

    private IBeaconEngine() {
        mApplicationContext = MblUtils.getCurrentContext().getApplicationContext();
        mBeacons = new HashMap<>();
        mRegion = new Region("", null, null, null);

        // BackgroundPowerSaver is only built on API 18 and later; the field keeps the instance
        // referenced for the engine's lifetime.
        if (Build.VERSION.SDK_INT >= 18) {
            mBackgroundPowerSaver = new BackgroundPowerSaver(mApplicationContext);
        }
        mBeaconManager = BeaconManager.getInstanceForApplication(mApplicationContext);
        // The parser must be registered before bind so the service decodes frames with this layout
        // from its first scan.
        mBeaconManager.getBeaconParsers().add(
                new BeaconParser().setBeaconLayout(BEACON_LAYOUT));
        // Both pauses between scan cycles are five seconds, so ranging callbacks arrive at a
        // similar rate in foreground and background.
        mBeaconManager.setBackgroundBetweenScanPeriod(INTERVAL_BETWEEN_SCAN_PERIOD);
        mBeaconManager.setForegroundBetweenScanPeriod(INTERVAL_BETWEEN_SCAN_PERIOD);
        mBeaconManager.bind(new BeaconConsumer() {

            @Override
            public void onBeaconServiceConnect() {
                Log.d(TAG, "onBeaconServiceConnect");

                try {
                    // The region has null identifiers, so ranging covers every beacon the parser
                    // accepts; a RemoteException here only gets logged and no ranging results will
                    // follow.
                    mBeaconManager.startRangingBeaconsInRegion(mRegion);
                } catch (RemoteException ex) {
                    Log.e(TAG, "Failed to start raging beacons in region", ex);
                }
            }

            @Override
            public Context getApplicationContext() {
                return mApplicationContext;
            }

            @Override
            public void unbindService(ServiceConnection serviceConnection) {
                Log.d(TAG, "unbindService");
            }

            @Override
            public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
                Log.d(TAG, "bindService");
                return false;
            }
        });
        // Registers this instance so didRangeBeaconsInRegion receives every ranging batch.
        mBeaconManager.addRangeNotifier(this);

        // RegionBootstrap watches the same all-matching region; its callbacks only log.
        mRegionBootstrap = new RegionBootstrap(new BootstrapNotifier() {

            @Override
            public Context getApplicationContext() {
                return mApplicationContext;
            }

            @Override
            public void didEnterRegion(Region region) {
                Log.d(TAG, "didEnterRegion: region=" + region);
            }

            @Override
            public void didExitRegion(Region region) {
                Log.d(TAG, "didExitRegion: region=" + region);
            }

            @Override
            public void didDetermineStateForRegion(int i, Region region) {
                Log.d(TAG, "didDetermineStateForRegion: i=" + i + ", region=" + region);
            }
        }, mRegion);

        // Posted to the main thread handler, so the availability check runs after the constructor
        // returns rather than inside it.
        MblUtils.getMainThreadHandler().post(new Runnable() {

            @Override
            public void run() {
                verifyBluetooth();
            }
        });
    }

    private void verifyBluetooth() {
        try {
            // A RuntimeException from checkAvailability is taken to mean BLE is unavailable on
            // this device; both outcomes are only logged.
            if (!mBeaconManager.checkAvailability()) {
                Log.d(TAG, "Bluetooth is disabled");
            } else {
                Log.d(TAG, "Bluetooth is OK");
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "BLE is not available");
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beaconCollection, Region region) {
        Log.i(TAG, "didRangeBeaconsInRegion: beacons=" + beaconCollection + ", region=" + region);
        // While any blocking application mode is on, batches are dropped and both maps stay
        // untouched.
        if (isBeaconDisabled()) {
            return;
        }

        long detectedTime = System.currentTimeMillis();
        // The branch decides between collecting and flushing: collecting merges the batch and
        // announces spots not in the previous snapshot; flushing does not add this batch and
        // instead closes the period.
        if (!hasBeaconsDetectDurationPassed(detectedTime)) {
            prepareDetectedBeacons(beaconCollection, detectedTime);
            Log.i(TAG, "prepareDetectedBeacons called");

            // Recomputed on each collecting callback from the whole current map, so a spot can
            // reach notifyNewSpot repeatedly; notifyNewSpot's two-hour guard and popup set limit
            // what the user sees.
            Map<String, IBeacon> newBeacons = Util.getArrangedMap(mCurrentDetectedBeacons, mPrevDetectedBeacons);
            for(IBeacon iBeacon : newBeacons.values()) {
                String spotId = iBeacon.getSpotId();
                notifyNewSpot(spotId, detectedTime);
            }

        } else {
            // Order matters: saveLog copies the current map, check-ins and stays compare current
            // against previous, and only then does the current map become the previous one and get
            // emptied.
            saveLog();
            storeCheckinForNewBeacons(detectedTime);
            storeStayForLeftBeacons(detectedTime);
            updateStayTableIfNeeded(detectedTime);

            mPrevDetectedBeacons = new HashMap<>(mCurrentDetectedBeacons);
            mCurrentDetectedBeacons.clear();
            Log.i(TAG, "mCurrentDetectedBeacons.clear() called");
        }
    }

    private boolean isBeaconDisabled() {
        return ApplicationModeEngine.getInstance().isTrialOver() || ApplicationModeEngine.getInstance().isMaintenance() || ApplicationModeEngine.getInstance().isServiceOver() || ApplicationModeEngine.getInstance().isUserSuspended();
    }

    private boolean hasBeaconsDetectDurationPassed(long curTimeStamp) {
        // Both conditions must hold. A missing preference reads as -1, which makes the second test
        // true. Example: last save at 1,000,000 and now 1,050,000 gives 50,000, not above 60,000,
        // so collecting continues.
        return Util.getPassedTimeFromAppLaunch() >= FIRST_BEACON_DETECT_DURATION && curTimeStamp - MblUtils.getPrefs().getLong("last_ibeacon_save_timestamp", -1) > INTERVAL_SAVE_DETECTED_IBEACONS;
    }

    private void prepareDetectedBeacons(Collection<Beacon> beaconCollection, long timeStamp) {
        // Nothing is resolved unless the "ibeacon" table exists, so before it exists all sightings
        // are ignored.
        if (!beaconCollection.isEmpty() && DBHelper.checkIfTableExitsts("ibeacon")) {

            for (Beacon beacon : beaconCollection) {
                String major = beacon.getId1().toString();
                String minor = beacon.getId2().toString();
                String secret = beacon.getId3().toString();
                String key = major + "," + minor + "," + secret;

                // A key already in the current map is left alone, keeping the detection time from
                // its first sighting this period.
                if (!mCurrentDetectedBeacons.containsKey(key)) {
                    // Reusing the previous period's object carries its original detection time
                    // forward, so a beacon seen at 0 and still present at a flush at 70,000 gives
                    // a duration of 70,000.
                    if (mPrevDetectedBeacons.containsKey(key)) {
                        IBeacon iBeacon = mPrevDetectedBeacons.get(key);
                        mCurrentDetectedBeacons.put(key, iBeacon);
                        Log.d(TAG, "mIBeaconMap=" + mCurrentDetectedBeacons.toString());

                    } else {
                        // Integer.parseInt throws NumberFormatException for non-numeric second or
                        // third identifiers, and that exception leaves the ranging callback;
                        // beacons unknown to the database return null and are never tracked.
                        IBeacon iBeacon = IBeacon.getByIds(major, Integer.parseInt(minor),
                                Integer.parseInt(secret));
                        if (iBeacon != null) {
                            iBeacon.setDetectedTime(timeStamp);
                            mCurrentDetectedBeacons.put(key, iBeacon);
                            Log.d(TAG, "mIBeaconMap=" + mCurrentDetectedBeacons.toString());
                        }
                    }
                }
            }
        }
    }

    private void saveLog() {
        if (mCurrentDetectedBeacons != null) {
            Log.d(TAG, "saveLog: mCurrentDetectedBeacons=" + mCurrentDetectedBeacons.toString());

            // the caller clears the map right after this, so the async task works on a copy
            final Map<String, IBeacon> detectedBeacons = new HashMap<>(mCurrentDetectedBeacons);
            MblUtils.executeOnAsyncThread(new Runnable() {
                @Override
                public void run() {
                    // An empty map still writes a stay log, with an empty string, so each flush
                    // leaves one entry.
                    if (detectedBeacons.size() == 0) {
                        AppLog.saveStayLog("");
                    } else {
                        StringBuilder sb = new StringBuilder();
                        int len = detectedBeacons.size();
                        int index = 0;

                        Iterator it = detectedBeacons.values().iterator();
                        while (it.hasNext()) {
                            IBeacon iBeacon = (IBeacon) it.next();
                            String spotId = iBeacon.getSpotId();
                            sb.append(spotId);
                            // The comma is skipped after the last element, so spots A and B give
                            // "A,B".
                            if (++index != len) {
                                sb.append(",");
                            }
                        }
                        AppLog.saveStayLog(sb.toString());
                    }

                    // The timestamp is written only after the log, on the async thread, and it is
                    // what hasBeaconsDetectDurationPassed reads to time the next flush.
                    MblUtils.getPrefs().edit()
                            .putLong("last_ibeacon_save_timestamp", System.currentTimeMillis()).commit();
                }
            });
        }
    }

    private void storeCheckinForNewBeacons(long timeStamp) {
        // The map Util.getArrangedMap builds from current and previous, logged here as the new
        // beacons.
        Map<String, IBeacon> newBeacons = Util.getArrangedMap(mCurrentDetectedBeacons, mPrevDetectedBeacons);
        Log.d(TAG, "new beacons: [" + TextUtils.join("\n", newBeacons.values()) + "]");

        for (IBeacon iBeacon : newBeacons.values()) {
            String spotId = iBeacon.getSpotId();
            notifyNewSpot(spotId, timeStamp);
            // isFirstVisit is read before the request is sent, so it reflects the local check-in
            // state prior to this check-in.
            storeCheckin(iBeacon, !Spot.isCheckedIn(spotId));
        }
    }

    private void storeStayForLeftBeacons(long timeStamp) {
        // Arguments are reversed relative to storeCheckinForNewBeacons; the result is logged as
        // the beacons that left.
        Map<String, IBeacon> leftBeacons = Util.getArrangedMap(mPrevDetectedBeacons, mCurrentDetectedBeacons);
        Log.d(TAG, "left beacons: [" + TextUtils.join("\n", leftBeacons.values()) + "]");

        for (String key : leftBeacons.keySet()) {
            IBeacon iBeacon = leftBeacons.get(key);
            long time = iBeacon.getDetectedTime();

            final Stay stay = new Stay();
            String spotId = iBeacon.getSpotId();
            stay.setSpotId(spotId);
            stay.setTime(time);
            // Stay length runs from first detection to this flush; detected at 100,000 and flushed
            // at 190,000 gives 90,000.
            long duration = timeStamp - time;
            stay.setDuration(duration);

            Log.d(TAG, "storeStay called spotID=" + stay.getSpotId() + " time=" + time + " duration=" + duration);

            SpotServerApi.getInstance().storeStay(spotId, time, duration, new Api.SimpleCallback() {
                @Override
                public void onSuccess() {
                    // get stay object and update if needed
                    MblUtils.executeOnAsyncThread(new Runnable() {
                        @Override
                        public void run() {
                            final Stay currentStay = Stay.get(stay.getSpotId());
                            // The local row is replaced only when missing or shorter, so a stay of
                            // 90,000 never overwrites a stored 120,000, and the event is posted
                            // only on replacement.
                            if (currentStay == null || (currentStay != null && currentStay.getDuration() < stay.getDuration())) {
                                Log.d(TAG, "new duration is longer than the previous, updates local db." + " duration=" + stay.getDuration());
                                Stay.upsert(stay);

                                MblEventCenter.postEvent(IBeaconEngine.this, Event.BEACON_NEW_STAY, spotId);
                            }
                        }
                    });
                }

                // Server failures are dropped here, so the local Stay table changes only after a
                // successful upload.
                @Override
                public void onError(String s) {

                }
            });
        }
    }

    private void updateStayTableIfNeeded(long timeStamp) {
        // Covers beacons still present at the flush, so long stays are recorded before the beacon
        // leaves; this runs after the rotation inputs are read but before the maps rotate.
        Iterator it = mCurrentDetectedBeacons.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            IBeacon iBeacon = mCurrentDetectedBeacons.get(key);
            final long time = iBeacon.getDetectedTime();
            final long duration = timeStamp - time;
            Log.d(TAG, "check beacons' duration from detection. duration=" + duration);

            // Only stays at least StampCache.sStayDurationToGetStamp long are considered; the same
            // longer-than-stored rule as above prevents shrinking a saved duration.
            if (duration >= StampCache.sStayDurationToGetStamp) {
                final String spotId = iBeacon.getSpotId();

                // get stay object and update if needed
                MblUtils.executeOnAsyncThread(new Runnable() {
                    @Override
                    public void run() {
                        Stay currentStay = Stay.get(spotId);
                        if (currentStay == null || (currentStay != null && currentStay.getDuration() < duration)) {
                            Stay stay = new Stay();
                            stay.setSpotId(spotId);
                            stay.setTime(time);
                            stay.setDuration(duration);
                            Stay.upsert(stay);

                            Log.d(TAG, "Beacon exceeds stay duration before being left: " + iBeacon.toString() + " \n duration=" + duration);
                            MblEventCenter.postEvent(IBeaconEngine.this, Event.BEACON_NEW_STAY, spotId);
                        }
                    }
                });
            }
        }
    }

    private void notifyNewSpot(final String spotId, long detectedTime) {

        long lastCheckinNotifiedAt = HistoryEngine.getInstance().getSpotLastCheckinNotifiedAt(spotId);

        // guard time of two hours between notifications for the same spot
        if (lastCheckinNotifiedAt > 0 && detectedTime - lastCheckinNotifiedAt < 7200000L) {
            Log.d(TAG, "notifyNewSpot() guard time has not passed, just returns");
            return;
        }

        if (Spot.isPostedPhoto(spotId)) {
            // no show popup notification because the user has already posted photo in this spot ever
            return;
        }

        // Unknown spots stop here, before any location log is saved.
        Spot spot = Spot.get(spotId);
        if (spot == null) {
            return;
        }

        final Context context = MblUtils.getCurrentContext();
        final String msg = context.getString(R.string.you_just_pass_by_xxx, spot.getName());

        Log.d(TAG, "saveLocationLog(latlon_event_type = ibeacon) is going to be called");
        // The location log is written for every spot that passes the guard, photo and lookup
        // checks, whether or not a popup or notification is shown afterwards.
        AppLog.saveLocationLogBySpotId(spotId);

        if (MblUtils.isAppInForeGround()) {
            // A spot whose popup is already open gets no second popup.
            if (!mSpotIdsOfPopup.contains(spotId)) {
                // popup
                final BaseScreen topScreen = ScreenUtil.getTopScreen();
                // With no top screen or no dialog engine nothing is shown and the notified time is
                // not set, so the guard does not start for this spot.
                if (topScreen != null) {
                    if (topScreen instanceof SpotDetailScreen) {
                        String topScreenSpotId = ((SpotDetailScreen) topScreen).getSpotId();
                        if (TextUtils.equals(topScreenSpotId, spotId)) {
                            // user is watching that spot info then don't show popup
                            return;
                        }
                    }

                    final DialogEngine dialogEngine = ScreenUtil.getDialogEngine();
                    if (dialogEngine != null) {
                        // The spot is marked and its notify time stored before the popup is shown,
                        // so another detection while the popup is open is blocked by both checks.
                        mSpotIdsOfPopup.add(spotId);
                        HistoryEngine.getInstance().setSpotLastCheckinNotifiedAt(spotId, System.currentTimeMillis());
                        dialogEngine.showPopup(msg, null, context.getString(R.string.navigate_to_spot_info),
                                context.getString(R.string.cancel), new DialogEngine.ShowPopupCallback() {
                                    @Override
                                    public void onOK() {
                                        mSpotIdsOfPopup.remove(spotId);
                                        // Opens the detail screen from the screen that was on top
                                        // when the popup appeared.
                                        SpotDetailScreen.start(topScreen, spotId);
                                    }

                                    @Override
                                    public void onCancel() {
                                        mSpotIdsOfPopup.remove(spotId);
                                    }
                                });
                    }
                }
            }
        } else {
            // local notification
            HistoryEngine.getInstance().setSpotLastCheckinNotifiedAt(spotId, System.currentTimeMillis());
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notifications use the spot id as tag with id 0, so a later one for the same spot
            // replaces the earlier one instead of stacking.
            notificationManager.notify(spotId, 0, new NotificationCompat.Builder(context)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(msg)
                            .setContentIntent(LauncherActivity.getPendingIntentForSpotDefail(spotId))
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                            .setWhen(System.currentTimeMillis())
                            .build()
            );
        }
    }

    private void storeCheckin(final IBeacon iBeacon, final boolean isFirstVisit) {

        // The same timestamp goes to the server and into the PrivateNotification, so both records
        // share one check-in time.
        final long now = System.currentTimeMillis();

        SpotServerApi.getInstance().storeIBeacon(iBeacon, now, new Api.SimpleCallback() {
            @Override
            public void onSuccess() {
                // Only a first visit produces the check-in event and the private notification;
                // repeat check-ins just upload.
                if (isFirstVisit) {
                    // first checkin at the spot
                    MblEventCenter.postEvent(IBeaconEngine.this, Event.BEACON_NEW_CHECKIN, iBeacon.getSpotId());

                    MblUtils.executeOnAsyncThread(new Runnable() {
                        @Override
                        public void run() {
                            // The database upsert runs off the callback thread, and
                            // NOTIFICATION_DELIVERED is posted only after the row is written.
                            final PrivateNotification notification = new PrivateNotification(iBeacon.getSpotId(), now);
                            PrivateNotification.upsert(notification);
                            MblEventCenter.postEvent(null, Event.NOTIFICATION_DELIVERED, notification);
                        }
                    });
                }
            }

            @Override
            public void onError(String s) {

            }
        });
    }

    /**
     * Pairs a Beacon with a time in milliseconds; the mBeacons map is typed to hold these.
     */
    private static class BeaconInfo {
        Beacon beacon;
        long time;

        private BeaconInfo(Beacon beacon, long time) {
            this.beacon = beacon;
            this.time = time;
        }
    }
}
