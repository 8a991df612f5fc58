// Local stand-in for the Google Play services availability check: the stand-in client on this machine is always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * The location and maps stand-ins in this folder run inside the app itself, so they are
     * always there.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return GoogleApiAvailabilityLight.getInstance().isUserResolvableError(errorCode);
    }

    /**
     * A dialog naming the error; OK starts the resolution (install or update Play services) for
     * the given request code.
     */
    public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
        GoogleApiAvailabilityLight availability = GoogleApiAvailabilityLight.getInstance();
        final Intent resolution = availability.getErrorResolutionIntent(activity, errorCode, "d");
        return new AlertDialog.Builder(activity)
                .setMessage(availability.getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (resolution != null) {
                            activity.startActivityForResult(resolution, requestCode);
                        }
                    }
                })
                .create();
    }
}
