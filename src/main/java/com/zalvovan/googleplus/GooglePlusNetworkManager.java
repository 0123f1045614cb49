package com.zalvovan.googleplus;

import com.zalvovan.Log;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GooglePlus requests to the game's auth server.
 */
public class GooglePlusNetworkManager {
    private static final String TAG = GooglePlusNetworkManager.class.getSimpleName();

    /**
     * Asks the auth server to map the Google+ ID to the Play Games ID of the player; a null
     * parameter is left out.
     */
    public static void googleMapping(String authUrl, String playerId, String gameCode, String gameToken, String plusId, String gamesId,
                                     HttpAsyncTask.HttpAsyncTaskListener listener) {
        JSONObject params = new JSONObject();
        try {
            params.put("playerId", playerId);
            params.put("gameCode", gameCode);
            params.put("gameToken", gameToken);
            params.put("plusId", plusId);
            params.put("gamesId", gamesId);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        new HttpAsyncTask(authUrl + "/googleMapping", params, listener).execute();
    }
}
