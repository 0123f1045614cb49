// Stand-in for Google Play services: whether the device's Play services can be used.
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.PlayServicesDevice;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** @return SUCCESS, or the ConnectionResult code that the device is set to */
    public int isGooglePlayServicesAvailable(Context context) {
        return PlayServicesDevice.getAvailability();
    }

    /** Tells the user that Play services are not usable; here it is logged. */
    public void showErrorNotification(Context context, int errorCode) {
        Log.w("GooglePlayServices", "Google Play services error notification : " + errorCode);
    }
}
