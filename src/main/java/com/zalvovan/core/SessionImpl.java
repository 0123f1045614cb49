package com.zalvovan.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The device's session with the game's auth server: the device key, and the player and game
 * token that the server issues for it.
 */
public class SessionImpl {
    private static final String TAG = SessionImpl.class.getSimpleName();
    private static final String META_PREFIX = "com.zalvovan.";
    private static final String SETTING_FILENAME = "ZalvovanS.Session";
    private static final String KEY_DEVICE_KEY = "ZalvovanS.DeviceKey";

    private String deviceKey;
    private String playerID;
    private String gameToken;

    /**
     * @param key a setting such as "authUrl" or "logUrl"
     * @return the URL from the manifest meta-data "com.zalvovan." + key, or null
     */
    public String getUrl(String key) {
        return Utils.getMetaDataString(ActivityManager.getInstance().getApplicationContext(), META_PREFIX + key);
    }

    /**
     * Made once and kept in the app's preferences.
     */
    public synchronized String getDeviceKey() {
        if (deviceKey == null) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            SharedPreferences preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
            deviceKey = preferences.getString(KEY_DEVICE_KEY, null);
            if (deviceKey == null) {
                deviceKey = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_DEVICE_KEY, deviceKey).commit();
            }
        }
        return deviceKey;
    }

    public String getPlayerID() {
        return playerID;
    }

    public String getGameToken() {
        return gameToken;
    }

    /**
     * Asks the auth server for the player and game token of this device, and keeps them.
     */
    public void requestSession() {
        ChannelNetwork.session(getUrl("authUrl"), getDeviceKey(), ConfigurationImpl.getInstance().getGameCode(), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String body) {
                if (!result.isSuccess()) {
                    Log.e(TAG, "session request failed : " + result);
                    return;
                }
                try {
                    JSONObject resultData = new JSONObject(body).getJSONObject("resultData");
                    playerID = resultData.getString("playerId");
                    gameToken = resultData.getString("gameToken");
                    Log.i(TAG, "session player : " + playerID);
                } catch (JSONException e) {
                    Log.e(TAG, "session answer unreadable : " + e);
                }
            }
        });
    }

    private SessionImpl() { }

    private static class SessionImplHolder {
        static final SessionImpl instance = new SessionImpl();
    }

    public static SessionImpl getInstance() {
        return SessionImplHolder.instance;
    }
}
