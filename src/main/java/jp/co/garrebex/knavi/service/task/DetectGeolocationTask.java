/*
 * Requests fused location updates through Google Play services and hands each new location to the
 * caller's callbacks. initialize checks that Play services are available, then builds a client and
 * starts connecting; it schedules nothing on the timer, so run plays no part in the flow. When the
 * connection completes, onConnected picks interval and priority from configuration according to
 * mAction at that moment and registers the listener, which forwards locations to
 * onLocationChanged. finalize cancels the timer through the base class and disconnects the client.
 */
package jp.co.garrebex.knavi.service.task;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;

import jp.co.garrebex.knavi.service.ConfigurationManager;

public class DetectGeolocationTask extends BaseTask {
    public static final String TAG = "[Location]";

    /**
     * Built in initialize; stays null when Play services are unavailable.
     */
    private GoogleApiClient mGoogleApiClient = null;
    private LocationRequest	mLocationRequest = null;

    // コールバックインターフェース
    public interface Callbacks extends BaseTask.Callbacks {
        void onLocationChanged(Location nowLocation);
    }

    @Override
    public boolean initialize(Context context, Timer timer, BaseTask.Callbacks callbacks, int action) {
        // Logged before super.initialize assigns the id, so this line shows the previous id, 0 on
        // first use.
        d(TAG, "initialize : start");
        super.initialize(context, timer, callbacks, action);

        // Google Play service が利用できるかチェック
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Returns false with the base fields already set but no client built, so a later finalize
        // skips the disconnect.
        if( status != ConnectionResult.SUCCESS ) {
            e(TAG, "initialize : Google Play Service が利用できないため、位置情報が取得できません。");
            return false;
        }

        // Google Play service のClientを生成
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(onConnectionFailedListener)
                .build();

        if (mGoogleApiClient != null) {
            // connect is asynchronous; location updates start only once onConnected runs.
            mGoogleApiClient.connect();
        }
        d(TAG, "initialize : no timer");

        d(TAG, "initialize : end");
        return true;
    }

    /*
     * ファイナライズ
     */
    @Override
    public void finalize() {
        super.finalize();

        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    // タイマータスク
    @Override
    public void run() {
        // initialize never schedules this task, so run executes only if other code schedules it.
        e(TAG, "run : nop");
    }

    // Google Play service Client の ConnectionCallbacks 実装
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            // Defaults to the low-pace interval and balanced priority; only TASK_ACTION_PACE_HIGH
            // switches to the high-pace settings, so normal, low and force-switch actions all use
            // the low-pace ones.
            long interval = ConfigurationManager.getIntervalDetectGeolocationPaceLow();
            int kind = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            if( mAction == TASK_ACTION_PACE_HIGH ) {
                interval = ConfigurationManager.getIntervalDetectGeolocationPaceHigh();
                // Maps the configured string to a LocationRequest priority; any other string keeps
                // balanced.
                switch (ConfigurationManager.getPriorityDetectGeolocationPaceHigh()) {
                    case "high":
                        kind = LocationRequest.PRIORITY_HIGH_ACCURACY;
                        break;
                    case "low":
                        kind = LocationRequest.PRIORITY_LOW_POWER;
                        break;
                    case "balanced":
                        kind = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                        break;
                    case "no":
                        kind = LocationRequest.PRIORITY_NO_POWER;
                        break;
                }
                i(TAG, "onConnected : pace=high, priority=" + ConfigurationManager.getPriorityDetectGeolocationPaceHigh()  + ", interval=" + interval );
            } else {
                // Same string-to-priority mapping, applied to the low-pace setting.
                switch (ConfigurationManager.getPriorityDetectGeolocationPaceLow()) {
                    case "high":
                        kind = LocationRequest.PRIORITY_HIGH_ACCURACY;
                        break;
                    case "low":
                        kind = LocationRequest.PRIORITY_LOW_POWER;
                        break;
                    case "balanced":
                        kind = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                        break;
                    case "no":
                        kind = LocationRequest.PRIORITY_NO_POWER;
                        break;
                }
                i(TAG, "onConnected : pace=low, priority=" + ConfigurationManager.getPriorityDetectGeolocationPaceLow()  + ", interval=" + interval );
            }

            i(TAG, "@test[11] : start : action=" + mAction + ", interval=" + interval + ", priority=" + kind);
            // mAction is read only here, so calling update after connection has no effect until
            // the client connects again.
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval( interval );
            mLocationRequest.setPriority( kind );
            // Limits delivery to at most one update per second, even when fixes requested by other
            // apps arrive faster.
            mLocationRequest.setFastestInterval(1000);  // 1秒
            LocationServices.FusedLocationApi.requestLocationUpdates( mGoogleApiClient, mLocationRequest, locationListener);

        }

        @Override
        public void onConnectionSuspended(int cause) {
            // Only logs; the location request is not registered again here.
            e(TAG, "onConnectionSuspended : ");
        }
    };

    /**
     * Connection failures are only logged, so no updates arrive and the caller is not notified.
     */
    private GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            e(TAG, "onConnectionFailed : ");
        }
    };

    /**
     * Callers must pass a DetectGeolocationTask.Callbacks, because the handler casts mCallbacks to
     * it.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            d(TAG, "run : onLocationChanged");
            if( mCallbacks != null ) {
                ((Callbacks) mCallbacks).onLocationChanged(location);
            }
        }
    };
}
