// Stand-in for Google Play services: the outcome of a client's connection.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;
    /** Action of the stand-in's own sign-in screen. */
    static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";

    private final int errorCode;
    private final boolean hasResolution;

    public ConnectionResult(int errorCode, boolean hasResolution) {
        this.errorCode = errorCode;
        this.hasResolution = hasResolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return hasResolution;
    }

    /**
     * Opens the sign-in screen for result; the activity gets the requestCode back. Without a
     * resolution it does nothing.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (hasResolution) activity.startActivityForResult(new Intent(ACTION_SIGN_IN), requestCode);
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + ", hasResolution=" + hasResolution + "}";
    }
}
