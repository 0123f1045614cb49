/*
 * Holds the SDK's sign-in channels in one singleton map keyed by channel name and initializes
 * those whose configuration check passes. It forwards every activity lifecycle callback to each
 * registered channel, in registration order. It also turns the auth server's players answer into a
 * list of player IDs for a listener. registerChannels has to run before
 * requestPlayerInfoByChannelID, because a name missing from the map is answered at once with a
 * failure. Stored channel IDs are read through the current activity's application context.
 */
package com.zalvovan.core;

import android.content.Intent;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.googleplus.GooglePlusImpl;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.unity.facebook.FacebookImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers the app's channels, initializes them and hands them the activity's lifecycle.
 */
public class ChannelManager {
    private static final String TAG = ChannelManager.class.getSimpleName();

    /**
     * A LinkedHashMap keeps the registration order, GooglePlus then Facebook, for forwarding.
     * Registering the same name again replaces the earlier entry but keeps its position.
     */
    private final Map<String, IChannel> channels = new LinkedHashMap<>();

    /**
     * Registers GooglePlus and Facebook, then prints and initializes each whose configuration
     * passes.
     */
    public void registerChannels() {
        for (IChannel channel : new IChannel[] { GooglePlusImpl.getInstance(), FacebookImpl.getInstance() }) {
            // The channel goes into the map before its check. So a channel that fails
            // checkConfiguration can still be looked up and still receives lifecycle callbacks,
            // but it is never initialized.
            channels.put(channel.getName(), channel);
            if (channel.checkConfiguration()) {
                channel.print();
                channel.initialize();
            } else {
                Log.w(TAG, channel.getName() + " configuration check failed");
            }
        }
    }

    /**
     * @return the stored connected ID of the channel, or null
     */
    public String getChannelID(String channelName) {
        // This needs a current activity, because the preferences are reached through its
        // application context.
        return ChannelDataManager.getConnectedChannelID(ActivityManager.getInstance().getApplicationContext(), channelName);
    }

    /**
     * Asks the auth server which players are linked to the channel ID. A transport failure, or a
     * resultCode other than 200, gives a failed Result and an empty list.
     */
    public void requestPlayerInfoByChannelID(String channelName, String channelId, final Session.ConnectToChannelListener listener) {
        final IChannel channel = channels.get(channelName);
        if (channel == null) {
            // An unregistered name fails at once on the caller's thread and sends no request. The
            // listener is called here and below without a null check.
            listener.onConnect(new Result(196611, channelName + " is not registered"), new ArrayList<String>());
            return;
        }
        // The URL comes from the manifest meta-data "com.zalvovan.authUrl". ChannelNetwork posts
        // the channel code, channel ID and game code to its /players path.
        String authUrl = SessionImpl.getInstance().getUrl("authUrl");
        ChannelNetwork.players(authUrl, channel.getCode(), channelId, Configuration.getGameCode(), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String body) {
                // The list is built fresh for each answer and stays empty on every failure path,
                // so the listener gets an empty list rather than null.
                List<String> playerIds = new ArrayList<>();
                // A transport or HTTP-status failure is passed on unchanged, together with the
                // empty list.
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        int resultCode = jsonObject.getInt("resultCode");
                        // HTTP succeeded, but the server reports its own status in the body. Any
                        // value other than 200 replaces the result with an auth-server error that
                        // carries that code and the server's message.
                        if (200 == resultCode) {
                            JSONArray players = jsonObject.getJSONObject("resultData").getJSONArray("players");
                            // For example, players [{"playerId":"a"},{"playerId":"b"}] gives the
                            // list ["a", "b"].
                            for (int i = 0; i < players.length(); i++) {
                                playerIds.add(players.getJSONObject(i).getString("playerId"));
                            }
                        } else {
                            result = new Result(65538, "auth server error. resultCode : " + resultCode + ", resultMessage : " + jsonObject.optString("resultMessage"));
                        }
                    } catch (JSONException e) {
                        // A body that is not JSON, or a missing or mistyped key, ends up here.
                        // Clearing the list drops the IDs parsed before the failing entry, so a
                        // partial list is never reported.
                        result = new Result(196613, e.getMessage());
                        playerIds.clear();
                    }
                }
                // This runs on the main thread, because HttpAsyncTask posts its answer there.
                listener.onConnect(result, playerIds);
            }
        });
    }

    /**
     * Each lifecycle method forwards the call to every registered channel in map order. An
     * exception thrown by one channel stops the channels after it.
     */
    public void onResume() {
        for (IChannel channel : channels.values()) channel.onResume();
    }

    public void onPause() {
        for (IChannel channel : channels.values()) channel.onPause();
    }

    public void onStop() {
        for (IChannel channel : channels.values()) channel.onStop();
    }

    public void onDestroy() {
        for (IChannel channel : channels.values()) channel.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IChannel channel : channels.values()) channel.onActivityResult(requestCode, resultCode, data);
    }

    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        for (IChannel channel : channels.values()) channel.onConfigurationChanged(newConfig);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (IChannel channel : channels.values()) channel.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The holder class creates the instance on the first getInstance call, and JVM class
     * initialization makes that happen only once across threads.
     */
    private ChannelManager() { }

    private static class ChannelManagerHolder {
        static final ChannelManager instance = new ChannelManager();
    }

    public static ChannelManager getInstance() {
        return ChannelManagerHolder.instance;
    }
}
