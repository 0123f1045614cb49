package com.zalvovan.plugin;

import android.content.Intent;

import com.zalvovan.Session;

/**
 * A sign-in channel (Facebook, GooglePlus) that the ChannelManager registers, initializes and
 * hands the activity's lifecycle to.
 */
public interface IChannel {
    String getName();

    /**
     * @return the channel code the auth server knows the channel by
     */
    String getCode();

    /**
     * @return the key under which the auth server returns this channel's ID
     */
    String getIdKey();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(android.content.res.Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    boolean provideOption();

    boolean provideCancelOption();

    /**
     * @return true when the app holds what the channel needs; only then is it initialized
     */
    boolean checkConfiguration();

    void print();

    void initialize();

    void signIn(Session.ConnectToChannelListener listener);

    void autoSignIn(Session.ChannelSignInListener listener);

    void signOut(Session.DisconnectFromChannelListener listener);

    void setChannel(String playerId, String channelId, String gameToken, Session.ConnectToChannelListener listener);
}
