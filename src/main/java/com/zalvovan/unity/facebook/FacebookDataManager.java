package com.zalvovan.unity.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * Stores Facebook plugin data for Unity
 */
class FacebookDataManager {
    private static final String SETTING_FILENAME = "ZalvovanS.FacebookForUnity";
    private static final String KEY_VERSION = "ZalvovanS.FacebookVersion";

    /**
     * Created lazily and then cached for the process. Only the first non-null context passed in is
     * used to open it.
     */
    private static SharedPreferences preferences;

    private static void createPreference(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Set Facebook plugin version for Unity
     * @param version plugin version
     */
    static void setVersion(Context context, String version) {
        if (context != null) {
            createPreference(context);

            SharedPreferences.Editor editor = preferences.edit();
            // A null or empty version removes the key, so getVersion falls back to "1.0.0".
            if (TextUtils.isEmpty(version)) {
                editor.remove(KEY_VERSION);
            } else {
                editor.putString(KEY_VERSION, version);
            }
            // commit writes synchronously, so the value is stored before this method returns.
            editor.commit();
        }
    }

    /**
     * Get Facebook plugin version for Unity
     * @param context Context
     * @return plugin version
     */
    static String getVersion(Context context) {
        // A null context returns null, not the "1.0.0" default.
        if (context == null) { return null; }

        createPreference(context);

        return preferences.getString(KEY_VERSION, "1.0.0"); // Return 1.0.0 if no value is stored
    }
}
