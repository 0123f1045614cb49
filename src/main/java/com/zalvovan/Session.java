package com.zalvovan;

import java.util.List;

/**
 * Listeners through which the channels report sign-in, sign-out and channel linking.
 */
public class Session {
    public interface ConnectToChannelListener {
        /**
         * @param playerIds the players linked to the channel ID, empty on failure
         */
        void onConnect(Result result, List<String> playerIds);
    }

    public interface ChannelSignInListener {
        void onChannelSignIn(Result result, String channelName);
    }

    public interface DisconnectFromChannelListener {
        void onDisconnect(Result result);
    }
}
