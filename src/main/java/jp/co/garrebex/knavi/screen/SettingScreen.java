/*
 * Shows the notification and location settings and the app version, and keeps three notification
 * switches in step with a user record on the photo server. reload fetches that record and turns
 * each switch on unless its tag is present. Flipping any of the three switches sends the full list
 * of tags for the switches that are now off. The location switch instead writes straight to
 * SettingEngine. A NETWORK_ON event runs reload again, so the switches catch up once the
 * connection returns.
 */
package jp.co.garrebex.knavi.screen;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblCommonEvents;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;
import com.datdo.mobilib.widget.MblSwitch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.engine.SettingEngine;
import jp.co.garrebex.knavi.model.PhotoUserInfo;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.server.Api;
import jp.co.garrebex.knavi.server.photo.PhotoServerApi;
import jp.co.garrebex.knavi.util.ScreenUtil;
import jp.co.garrebex.knavi.util.Util;
import jp.co.garrebex.knavi.util.ViewUtil;

public class SettingScreen extends BaseScreen implements
		AnalyticsEnabled {
	private MblSwitch mPhotoCommentSwitch;
	private MblSwitch mCommentReplySwitch;
	private MblSwitch mLikeSwitch;
	private MblSwitch mGetLocationSwitch;

	public SettingScreen(Context context, MblCarrier carrier,
			Map<String, Object> extras) {
		super(context, carrier, extras);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		setContentView(R.layout.screen_setting);

		// nav bar
		ViewUtil.setNavBarTitle(this, getContext().getString(R.string.app_info));
		ViewUtil.setNavBarBackButton(this);

		// push setting
		mPhotoCommentSwitch = (MblSwitch) findViewById(R.id.photo_comment_switch);
		// Each of the three notification callbacks passes its own switch, so a failed save knows
		// which one to flip back.
		mPhotoCommentSwitch.setCallback(new MblSwitch.MblSwitchCallback() {
			@Override
			public void onStatusChanged(boolean newOnStatus) {
				setNotificationConfigs(mPhotoCommentSwitch);
			}
		});
		
		mCommentReplySwitch = (MblSwitch) findViewById(R.id.comment_reply_switch);
		mCommentReplySwitch.setCallback(new MblSwitch.MblSwitchCallback() {
			@Override
			public void onStatusChanged(boolean newOnStatus) {
				setNotificationConfigs(mCommentReplySwitch);
			}
		});
		
		mLikeSwitch = (MblSwitch) findViewById(R.id.like_switch);
		mLikeSwitch.setCallback(new MblSwitch.MblSwitchCallback() {
			@Override
			public void onStatusChanged(boolean newOnStatus) {
				setNotificationConfigs(mLikeSwitch);
			}
		});

		mGetLocationSwitch = (MblSwitch) findViewById(R.id.get_location_switch);
		mGetLocationSwitch.setCallback(new MblSwitch.MblSwitchCallback() {
			@Override
			public void onStatusChanged(boolean newOnStatus) {
				// Location polling is stored on the device through SettingEngine with no server
				// call, so this switch has no error rollback like the notification switches.
				SettingEngine.getInstance()
						.setRegularGetLocation(newOnStatus);
			}
		});

		MblUtils.getAppPackageInfo().versionName
				.split("\\.");
		
		if (Util.hasDebugFeatures()) {
			String.valueOf(2.0);
		} else {
			String.valueOf(2.0);
		}
		
		((TextView) findViewById(R.id.version_text)).setText(MblUtils.getAppPackageInfo().versionName);

		findViewById(R.id.copyright_info_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startInterceptor(CopyrightScreen.class, null);
					}
				});

		// Registering for NETWORK_ON routes that event to onEvent, which reloads the server state.
		MblEventCenter
				.addListener(this, new String[] { MblCommonEvents.NETWORK_ON });
	}

	@Override
	public void reload() {
		PhotoServerApi.getInstance().getUserInfo(
				new PhotoServerApi.GetUserInfoCallback() {
					
					@Override
					public void onSuccess(PhotoUserInfo info) {
						// A switch is on when its tag is absent. For example, a memo holding only
						// "like" gives photo comment on, comment reply on and like off. If the
						// request fails, the switches keep their current states.
						mPhotoCommentSwitch.setOn(!info.getMemo().contains("my-photo"));
						mCommentReplySwitch.setOn(!info.getMemo().contains("other-photo"));
						mLikeSwitch.setOn(!info.getMemo().contains("like"));
					}
					
					@Override
					public void onError(String errorMessage) {
					}
				});

		// The location switch is read locally and set right away, even while the server request
		// above is still pending.
		mGetLocationSwitch.setOn(SettingEngine.getInstance()
				.isRegularGetLocation());
	}

	@Override
	public void refresh() {
		reload();
	}

	@Override
	public void onEvent(Object sender, String name, Object... args) {
		super.onEvent(sender, name, args);
		if (name == MblCommonEvents.NETWORK_ON) {
			reload();
		}
	}

	private void setNotificationConfigs(final MblSwitch switchReversedOnError) {
		// The memo lists the categories that are turned off and is rebuilt from all three switches
		// on every change, not just the one changed. For example, with only the comment reply
		// switch off, the list sent is ["other-photo"].
		List<String> memo =  new ArrayList<String>();
		if (!mPhotoCommentSwitch.isOn())	memo.add("my-photo");
		if (!mCommentReplySwitch.isOn())	memo.add("other-photo");
		if (!mLikeSwitch.isOn())			memo.add("like");

		PhotoServerApi.getInstance()
				.setUserInfo(memo, new Api.SimpleCallback() {

					@Override
					public void onSuccess() {
					}

					@Override
					public void onError(String errorMessage) {
						ScreenUtil.getDialogEngine().showToast(errorMessage, null);
						// After the error toast, the switch that triggered the save is flipped
						// back 500 ms later on the main thread, returning it to its state before
						// the user's change.
						MblUtils.getMainThreadHandler().postDelayed(
								new Runnable() {

									@Override
									public void run() {
										switchReversedOnError
												.setOn(!switchReversedOnError
														.isOn());
									}
								}, 500);

					}
				});

	}

	@Override
	public String getAnalyticsScreenName() {
		return "設定";
	}

	@Override
	public String getAnalyticsOtherInfo() {
		return null;
	}
}
