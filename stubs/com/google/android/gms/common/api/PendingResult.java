// Stand-in for Google Play services: the result of an API call, awaited or delivered on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Blocks until the result is there; as on the device, not on the main thread. */
    public R await() {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("await must not be called on the UI thread");
        return result;
    }

    /** Delivers the result to the callback through the main looper. */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
