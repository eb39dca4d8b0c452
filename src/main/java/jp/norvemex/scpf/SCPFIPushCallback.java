package jp.norvemex.scpf;

import android.os.Bundle;

/**
 * Implemented by the app to learn how a push notification reached it, or that one was handled in
 * the foreground.
 */
public interface SCPFIPushCallback {

	/**
     * used to notice app launch by notification
     *
     * @param notificationMap notification data
     */
    public void onLaunchFromNotification(Bundle notificationMap);
    
    /**
     * used to notice app launch by popup
     * 
     *
     * @param notificationMap push notification data
     */
    public void onLaunchFromPopup(Bundle notificationMap);

    /**
     * used to notice one push has been handled when app running
     *
     * @param notificationMap push notification data
     */
    public void onHandleNotification(Bundle notificationMap);

}
