package jp.co.garrebex.knavi.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import jp.co.garrebex.knavi.model.AppLog;

@RunWith(RobolectricTestRunner.class)
public class NetworkDetectorTest {

    private void connect(int type) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void logsRecordTheNetworkTheDeviceIsOn() {
        Context context = RuntimeEnvironment.getApplication();

        connect(ConnectivityManager.TYPE_WIFI);
        assertTrue(NetworkDetector.INSTANCE.isOnline(context));
        assertEquals(AppLog.NETWORK_ENV_WIFI, new AppLog(true).getNetworkEnv());

        connect(ConnectivityManager.TYPE_MOBILE);
        assertEquals(AppLog.NETWORK_ENV_3G, new AppLog(true).getNetworkEnv());

        connect(-1);
        assertFalse(NetworkDetector.INSTANCE.isOnline(context));
        assertEquals(AppLog.NETWORK_ENV_NONE, new AppLog(true).getNetworkEnv());
    }
}
