package com.zalvovan.googleplus;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps in SharedPreferences the games ID each Google+ ID was mapped to on the auth server.
 */
public class GoogleMappingDataManager {
    private static final String SETTING_FILENAME = "ZalvovanS.GoogleMapping";

    /**
     * @return true when this pair was saved
     */
    public static boolean loadMapping(Context context, String plusId, String gamesId) {
        return gamesId != null && gamesId.equals(preferences(context).getString(plusId, null));
    }

    public static void saveMapping(Context context, String plusId, String gamesId) {
        preferences(context).edit().putString(plusId, gamesId).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }
}
