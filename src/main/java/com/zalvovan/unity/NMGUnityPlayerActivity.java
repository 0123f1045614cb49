/*
 * Hosts the Unity player as the game's activity and forwards each lifecycle, result and permission
 * callback to ChannelManager. It registers itself with ActivityManager on create and on every
 * resume, and clears that registration on destroy only while it is still the one registered.
 */
package com.zalvovan.unity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;

/**
 * Base activity of the game: shows the Unity player, makes itself the SDK's current activity,
 * starts the session, and hands its lifecycle on to the registered channels.
 */
public class NMGUnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Registered before the player, session and channels are set up, so code started from here
        // can find this activity through ActivityManager.
        ActivityManager.getInstance().setActivity(this);

        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        SessionImpl.getInstance().requestSession();
        ChannelManager.getInstance().registerChannels();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on each resume so it is the current activity after another one has been
        // in front.
        ActivityManager.getInstance().setActivity(this);
        ChannelManager.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChannelManager.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ChannelManager.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        // Channels hear onDestroy before this activity is cleared from ActivityManager and before
        // super.onDestroy.
        ChannelManager.getInstance().onDestroy();
        // The check stops this activity's destroy from clearing a newer activity that has already
        // registered itself.
        if (ActivityManager.getInstance().getActivity() == this) {
            ActivityManager.getInstance().setActivity(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ChannelManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ChannelManager.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ChannelManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
