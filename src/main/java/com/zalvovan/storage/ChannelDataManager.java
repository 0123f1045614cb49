/*
 * Stores two strings per channel in one private preferences file, under keys made from the channel
 * name plus a fixed suffix. For a channel named Foo the keys are Foo.connectedChannelID and
 * Foo.channelToken. Setting null deletes the key, so a later get returns null, just as for a value
 * that was never stored.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps each channel's connected ID and token in SharedPreferences.
 */
public class ChannelDataManager {
    private static final String SETTING_FILENAME = "ZalvovanS.Channel";
    private static final String KEY_CHANNEL_ID = ".connectedChannelID";
    private static final String KEY_TOKEN = ".channelToken";

    public static void setConnectedChannelID(Context context, String channelName, String channelID) {
        put(context, channelName + KEY_CHANNEL_ID, channelID);
    }

    public static String getConnectedChannelID(Context context, String channelName) {
        return get(context, channelName + KEY_CHANNEL_ID);
    }

    public static void setChannelToken(Context context, String channelName, String token) {
        put(context, channelName + KEY_TOKEN, token);
    }

    public static String getChannelToken(Context context, String channelName) {
        return get(context, channelName + KEY_TOKEN);
    }

    /**
     * A null value removes the key.
     */
    private static void put(Context context, String key, String value) {
        // commit writes synchronously on the calling thread before returning, unlike apply.
        SharedPreferences.Editor editor = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    /**
     * Returns null when the key is absent.
     */
    private static String get(Context context, String key) {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE).getString(key, null);
    }
}
