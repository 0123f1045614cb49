package com.zalvovan.googleplus;

import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONObject;

/**
 * GooglePlus requests to the game's auth server.
 */
public class GooglePlusNetworkManager {
    /**
     * Asks the auth server to map the Google+ ID to the Play Games ID of the player; a null
     * parameter is left out.
     */
    public static void googleMapping(String authUrl, String playerId, String gameCode, String gameToken, String plusId, String gamesId,
                                     HttpAsyncTask.HttpAsyncTaskListener listener) {
        JSONObject params = new JSONObject();
        ChannelNetwork.put(params, "playerId", playerId);
        ChannelNetwork.put(params, "gameCode", gameCode);
        ChannelNetwork.put(params, "gameToken", gameToken);
        ChannelNetwork.put(params, "plusId", plusId);
        ChannelNetwork.put(params, "gamesId", gamesId);
        new HttpAsyncTask(authUrl + "/googleMapping", params, listener).execute();
    }
}
