/*
 * An activity started from a push notification whose "action" extra picks the flow. Action 1
 * notifies the callback, passes the extras to Util.unSealedPush, then forwards them to the stored
 * default launch activity. Action 2 builds a confirmation dialog from the push data, using a
 * Volley-fetched image or the app icon. Its OK button runs the action 1 steps and its cancel
 * button finishes the activity. The dialog field is shared by the lifecycle hooks, which dismiss
 * it on pause and show it again on resume.
 */
package jp.norvemex.scpf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

/**
 * The activity that calls default launch activity. The activity manages
 * the redirecting process.
 *
 */
public class AppLauncherActivity extends Activity {
    // Interrupted push popup
    private Dialog popup;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before any content is added to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A missing extra gives 0; any value other than 1 or 2 does nothing further and leaves
        // this activity open.
        int action = getIntent().getIntExtra("action", 0);

        // Push launches activity immediately.
        if (action == 1) {

            // Notify the callback of the launch from the notification
            if (SCPFNotificationAPI.mCallback != null) {
                SCPFNotificationAPI.mCallback.onLaunchFromNotification(getIntent().getExtras());
            }

            // Unsealed push
            Util.unSealedPush(getIntent().getExtras());

            // Redirecting activity
            redirectToDefaultLaunchActivity();

        }

        // Popup confirms user before launching activity.
        else if (action == 2) {
            showPopup(getIntent().getExtras());
        }
    }

    /**
     * Startup default activity and pass needed data.
     */
    private void redirectToDefaultLaunchActivity(){

        // Creates the preferences holder when none has been set yet, so the launch class can still
        // be read.
        if (SCPFNotificationAPI.sharedPreferences == null) {
            SCPFNotificationAPI.sharedPreferences = new SharedPreferences_(this);
        }
        Util.sendLogs();

        // An empty class name means no default activity is stored, so the activity just closes.
        if (SCPFNotificationAPI.sharedPreferences.defaultLaunchActivity().get().isEmpty() == true) {
            finish();
        } else {
            Intent defaultLaunchIntent = new Intent();

            // CLEAR_TOP brings an existing instance of the target forward and clears the
            // activities above it; NEW_TASK allows starting it as a new task. The push extras are
            // forwarded unchanged.
            defaultLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
            defaultLaunchIntent.setClassName(getPackageName(), SCPFNotificationAPI.sharedPreferences.defaultLaunchActivity().get());
            defaultLaunchIntent.putExtras(getIntent().getExtras());

            finish();
            startActivity(defaultLaunchIntent);
        }
    }

    /**
     * Popup a dialog to confirm launching new activity.
     * User chooses button to launch
     *
     * @param extras bundle supplied with the push
     */
    private void showPopup(Bundle extras) {
        // Skips all work once the activity is finishing, so no dialog is attached to a closing
        // window.
        if(!isFinishing()) {
            if(popup == null) {
                final NotificationData notificationData = Util.getNotificationDataFromBundle(extras);

                // With an image URL the dialog is built later, in the Volley callback. A failed
                // fetch falls back to the app icon, so a dialog is created either way.
                if (notificationData.getImageUrl() != null) {
                    //拡張情報がある場合は取得
                    ImageRequest getIconRequest = new ImageRequest(notificationData.getImageUrl(),
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap response) {
                                    createPopup(notificationData.getTitle(), notificationData.getMessage(), notificationData.getButtonName(), response);
                                }
                            }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            createPopup(notificationData.getTitle(), notificationData.getMessage(), notificationData.getButtonName(), Util.getApplicationIconBitmap(AppLauncherActivity.this));
                        }
                    });

                    getIconRequest.setShouldCache(true);

                    VolleyRequestQueue.getInstance(this).addToRequestQueue(getIconRequest);
                } else {
                    createPopup(notificationData.getTitle(), notificationData.getMessage(), notificationData.getButtonName(), Util.getApplicationIconBitmap(this));
                }

            } else {
                // A failure to show, for example when the window is gone, is logged and not
                // rethrown.
                try{
                    popup.show();
                }catch(Exception e){
                    e.printStackTrace();
                    LogUtils.wtf(AppLauncherActivity.class.getName(), e.toString());
                }
            }
        }

    }

    /**
     * Creates and shows a dialog to confirm launching new activity.
     * User chooses button to launch
     */
    private void createPopup(String title, String msg, String butonName, Bitmap bitmapIcon) {
        // Layout and view ids are looked up by name in the host app's package. getIdentifier
        // returns 0 for a missing name, so these names must exist in the app's resources.
        popup = new Dialog(this);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.setContentView(getResources().getIdentifier("sbmscpf_sdk_layout_popup", "layout", getPackageName()));


        TextView tvTitle = (TextView)popup.findViewById(getResources().getIdentifier("sbmscpfTvTitle", "id", getPackageName()));
        TextView tvBody = (TextView)popup.findViewById(getResources().getIdentifier("sbmscpfTvBody", "id", getPackageName()));
        ImageView imvIcon = (ImageView)popup.findViewById(getResources().getIdentifier("sbmscpfImgPopupIcon", "id", getPackageName()));

        tvTitle.setText(title);
        tvBody.setText(msg);
        imvIcon.setImageBitmap(bitmapIcon);


        //OKボタン
        final Button btnOK = (Button)popup.findViewById(getResources().getIdentifier("sbmscpfBtnOK", "id", getPackageName()));
        btnOK.setText(butonName);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Notify the callback of the launch from the popup
                if (SCPFNotificationAPI.mCallback != null) {
                    SCPFNotificationAPI.mCallback.onLaunchFromPopup(getIntent().getExtras());
                }
                // The dialog is closed before the push is processed and the redirect finishes this
                // activity.
                popup.cancel();

                // Unsealed push
                Util.unSealedPush(getIntent().getExtras());

                // Redirecting activity
                redirectToDefaultLaunchActivity();

            }
        });

        //キャンセルボタン
        final Button btnCancel = (Button)popup.findViewById(getResources().getIdentifier("sbmscpfBtnCancel", "id", getPackageName()));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Cancel only closes the dialog and the activity; the push is not processed and no
                // activity is launched.
                popup.cancel();
                finish();
            }
        });

        // Touches outside the dialog do not close it.
        popup.setCanceledOnTouchOutside(false);

        try{
            popup.show();
        }catch(Exception e){
            e.printStackTrace();
            LogUtils.wtf(AppLauncherActivity.class.getName(), e.toString());
        }

    }

    /**
     * Invoke when activity is called on pause.
     * If it pop-ups, dismiss it
     *
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (popup != null) {
            // Dismissing keeps the Dialog object, so onResume can show the same dialog again.
            popup.dismiss();
        }
    }

    /**
     * Invoke when activity is resumed.
     * If a popup was created, show it again
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Shows the kept dialog again unless the activity is finishing.
        if (popup != null && !isFinishing()) {
            try{
                popup.show();
            }catch(Exception e){
                e.printStackTrace();
                LogUtils.wtf(AppLauncherActivity.class.getName(), e.toString());
            }
        }
    }


}
