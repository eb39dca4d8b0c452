// Plain stand-in for Google Play services (common.GooglePlayServicesUtil); Play services is a program on the device, not a served library.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

/**
 * Checks that the app may use Google Play services. The services program on this device is this stand-in,
 * version {@link #GOOGLE_PLAY_SERVICES_VERSION_CODE}; an app built against it declares that version in its
 * manifest (meta-data "com.google.android.gms.version"), and a missing or different declaration is a build mistake.
 */
public final class GooglePlayServicesUtil {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 8487000;
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        Bundle metaData;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            metaData = null;
        }
        if (metaData == null || !metaData.containsKey("com.google.android.gms.version")) {
            throw new IllegalStateException("A required meta-data tag in your app's AndroidManifest.xml does not exist."
                    + " You must have the following declaration within the <application> element:"
                    + " <meta-data android:name=\"com.google.android.gms.version\""
                    + " android:value=\"@integer/google_play_services_version\" />");
        }
        int declared = metaData.getInt("com.google.android.gms.version");
        if (declared != GOOGLE_PLAY_SERVICES_VERSION_CODE) {
            throw new IllegalStateException("The meta-data tag in your app's AndroidManifest.xml does not have the right"
                    + " value. Expected " + GOOGLE_PLAY_SERVICES_VERSION_CODE + " but found " + declared + ".");
        }
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED || errorCode == ConnectionResult.SERVICE_INVALID;
    }

    /** A dialog that sends the user to the store page of Google Play services, or null when nothing can be done. */
    public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
        if (!isUserRecoverableError(errorCode)) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("This app won't run without Google Play services (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE)), requestCode);
                    }
                })
                .create();
    }
}
