/*
 * Runs the Runnable given at construction whenever a broadcast arrives. The static Instance field
 * holds the registered receiver, which StarwarsActivity's register and unregister methods set and
 * clear.
 */
package com.zalvovan.starwars;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IapBroadcastReceiver extends BroadcastReceiver {
    public static IapBroadcastReceiver Instance = null;

    private Runnable onReceiveEvent;

    public IapBroadcastReceiver(Runnable event) {
        onReceiveEvent = event;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("iap_broadcast_receiver", "onReceive");
        if (onReceiveEvent != null) onReceiveEvent.run();
    }
}
