package com.zalvovan.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.ActivityManager;

/**
 * Sends the SDK's messages to its Unity game object.
 */
public class NMGUnityPlayer {
    /**
     * The Unity game object that receives every NMGMessage, and its method.
     */
    public static final String GAME_OBJECT = "NMGUnityGameObject";
    public static final String METHOD = "OnNMGMessage";

    public static Activity getCurrentActivity() {
        return ActivityManager.getInstance().getActivity();
    }

    public static void sendMessage(NMGMessage message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD, message.toString());
    }
}
