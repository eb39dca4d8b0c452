/*
 * Wraps the Mixpanel client as one shared instance chosen by server name. getInstance returns null
 * until createInstance runs. A known server gets a real client built with its token, and any other
 * server gets the no-op NullObject. Every call on the real client catches and logs any Throwable.
 * track is handed to Util.executeOnMainThread, while identify and flush run on the caller's
 * thread.
 */
package jp.co.obbetec.konnect;

import android.content.Context;
import android.text.TextUtils;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import org.json.JSONObject;

class KONNECTMixpanel {
	private static final String TAG = KONNECTMixpanel.class.getSimpleName();
	private static KONNECTMixpanel instance = null;

	private MixpanelAPI mixPanel;

	private KONNECTMixpanel() { }

	private KONNECTMixpanel(final Context context, final String token) {
		mixPanel = MixpanelAPI.getInstance(context, token);
	}

	public static synchronized KONNECTMixpanel getInstance() {
		return instance;
	}

	public static KONNECTMixpanel createInstance(final Context context, final String server) {
		final String token = getToken(server);
		if (token != null) {
			Log.i(TAG, "token configured"); //$NON-NLS-1$
			instance = new KONNECTMixpanel(context, token);
		} else {
			instance = new NullObject();
		}
		return instance;
	}

	/**
	 * Returns null for any server name other than the two listed, which makes createInstance
	 * choose the NullObject.
	 */
	private static String getToken(final String server) {
		if (TextUtils.equals(server, "chat1.example")) { //$NON-NLS-1$
			return "xxxxxxxxxx-mixpanel-token1"; //$NON-NLS-1$
		}
		if (TextUtils.equals(server, "chat2.example")) { //$NON-NLS-1$
			return "xxxxxxxxxx-mixpanel-token2"; //$NON-NLS-1$
		}
		return null;
	}

	public void track(final String eventName, final JSONObject properties) {
		Util.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					mixPanel.track(eventName, properties);
				} catch (Throwable e) {
					Log.w(TAG, e.getMessage(), e);
				}
			}
		});
	}

	public void identify(final String distinctId) {
		try {
			mixPanel.identify(distinctId);
		} catch (Throwable e) {
			Log.w(TAG, e.getMessage(), e);
		}
	}

	public void flush() {
		try {
			mixPanel.flush();
		} catch (Throwable e) {
			Log.w(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Built through the private no-argument constructor, so mixPanel stays null; all three public
	 * methods are overridden to do nothing.
	 */
	private static class NullObject extends KONNECTMixpanel {
		@Override public void track(final String eventName, final JSONObject properties) { }
		@Override public void identify(final String distinctId) { }
		@Override public void flush() { }
	}
}
