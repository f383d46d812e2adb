// Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms.common), written from this app's callers.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * Plain stand-in: the services this app needs from Play services are themselves stand-ins, so
 * they are always reported as available.
 */
public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error code is ever reported, so none is recoverable. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    /** Only asked for a recoverable error, which is never reported. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}
