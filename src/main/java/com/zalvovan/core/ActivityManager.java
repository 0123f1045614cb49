package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;

/**
 * Keeps the activity the SDK currently works in.
 */
public class ActivityManager {
    private Activity activity;

    public Activity getActivity() {
        return activity;
    }

    /**
     * @param activity the current activity, or null when it is gone
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * @return the application context of the current activity, or null without one
     */
    public Context getApplicationContext() {
        return activity == null ? null : activity.getApplicationContext();
    }

    private ActivityManager() { }

    private static class ActivityManagerHolder {
        static final ActivityManager instance = new ActivityManager();
    }

    public static ActivityManager getInstance() {
        return ActivityManagerHolder.instance;
    }
}
