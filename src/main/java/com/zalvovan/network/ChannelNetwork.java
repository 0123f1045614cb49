package com.zalvovan.network;

import com.zalvovan.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Requests to the game's auth server. Each posts its parameters as JSON to the auth URL plus the
 * request's path; a null parameter is left out.
 */
public class ChannelNetwork {
    private static final String TAG = ChannelNetwork.class.getSimpleName();

    public static void session(String authUrl, String deviceKey, String gameCode, HttpAsyncTask.HttpAsyncTaskListener listener) {
        JSONObject params = new JSONObject();
        put(params, "deviceKey", deviceKey);
        put(params, "gameCode", gameCode);
        new HttpAsyncTask(authUrl + "/session", params, listener).execute();
    }

    /**
     * Links the channel ID (targetId) to the player.
     */
    public static void setChannel(Map<String, String> additionalParams, String authUrl, String channelCode, String gameToken, String gameCode,
                                  String playerId, String deviceKey, String targetId, String nmDeviceKey, HttpAsyncTask.HttpAsyncTaskListener listener) {
        JSONObject params = new JSONObject();
        for (Map.Entry<String, String> entry : additionalParams.entrySet()) {
            put(params, entry.getKey(), entry.getValue());
        }
        put(params, "channelCode", channelCode);
        put(params, "gameToken", gameToken);
        put(params, "gameCode", gameCode);
        put(params, "playerId", playerId);
        put(params, "deviceKey", deviceKey);
        put(params, "targetId", targetId);
        put(params, "nmDeviceKey", nmDeviceKey);
        new HttpAsyncTask(authUrl + "/setChannel", params, listener).execute();
    }

    /**
     * Asks for the players linked to each of the channel IDs.
     */
    public static void profiles(String authUrl, String playerId, String channelCode, String gameCode, List<String> channelIds,
                                String gameToken, HttpAsyncTask.HttpAsyncTaskListener listener) {
        JSONObject params = new JSONObject();
        put(params, "playerId", playerId);
        put(params, "channelCode", channelCode);
        put(params, "gameCode", gameCode);
        put(params, "channelIds", channelIds == null ? null : new JSONArray(channelIds));
        put(params, "gameToken", gameToken);
        new HttpAsyncTask(authUrl + "/profiles", params, listener).execute();
    }

    /**
     * Asks for the players linked to one channel ID.
     */
    public static void players(String authUrl, String channelCode, String channelId, String gameCode, HttpAsyncTask.HttpAsyncTaskListener listener) {
        JSONObject params = new JSONObject();
        put(params, "channelCode", channelCode);
        put(params, "channelId", channelId);
        put(params, "gameCode", gameCode);
        new HttpAsyncTask(authUrl + "/players", params, listener).execute();
    }

    /**
     * Puts one request parameter; a null value leaves it out.
     */
    public static void put(JSONObject params, String key, Object value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }
}
