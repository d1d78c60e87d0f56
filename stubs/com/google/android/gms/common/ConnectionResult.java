// Stand-in for Google Play services' ConnectionResult: the result codes, and the resolution that a
// failed connection offers.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/**
 * The resolution is a plain Intent started with startActivityForResult, where Play services keeps
 * a PendingIntent sent through startIntentSenderForResult.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int statusCode;
    private final Intent resolution;

    public ConnectionResult(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(resolution, requestCode);
    }

    @Override
    public String toString() {
        String name = statusCode == SUCCESS ? "SUCCESS"
                : statusCode == SERVICE_MISSING ? "SERVICE_MISSING"
                : statusCode == SIGN_IN_REQUIRED ? "SIGN_IN_REQUIRED" : "UNKNOWN";
        return "ConnectionResult{statusCode=" + name + ", resolution=" + resolution + "}";
    }
}
