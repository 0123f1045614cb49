package com.zalvovan;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.googleplus.GooglePlusImpl;

import java.util.List;

/**
 * Public GooglePlus API of the SDK: sign-in, the player's profile and friends, through
 * GooglePlusImpl. A null listener runs the request and tells nobody.
 */
public class GooglePlus {
    /**
     * Whether the next sign-in adds Plus.API and maps the Google+ ID to the games ID.
     */
    public static boolean ADD_PLUS_SCOPE = false;

    public interface AuthenticateListener {
        void onAuthenticated(Result result);
    }

    public interface RequestMyProfileListener {
        /**
         * @param googlePlusProfile the signed-in player's profile, null on failure
         */
        void onReceived(Result result, GooglePlusProfile googlePlusProfile);
    }

    public interface RequestFriendsListener {
        /**
         * @param appFriendProfileList    friends known to the auth server, with their player IDs;
         *                                null on failure
         * @param nonAppFriendProfileList the other friends; null on failure
         */
        void onReceived(Result result, List<GooglePlusProfile> appFriendProfileList, List<GooglePlusProfile> nonAppFriendProfileList);
    }

    public static void setAddPlusScope(boolean add) {
        ADD_PLUS_SCOPE = add;
    }

    public static boolean getAddPlusScope() {
        return ADD_PLUS_SCOPE;
    }

    /**
     * @return the client of the latest sign-in, or null before any
     */
    public static GoogleApiClient getGoogleAPIClient() {
        return GooglePlusImpl.getInstance().getGooglePlusClient();
    }

    /**
     * Signs in to Play Games and looks up the players linked to the games ID.
     */
    public static void authenticate(final AuthenticateListener listener) {
        GooglePlusImpl.getInstance().signIn(new Session.ConnectToChannelListener() {
            @Override
            public void onConnect(Result result, List<String> playerIds) {
                if (listener != null) {
                    listener.onAuthenticated(result);
                }
            }
        });
    }

    public static void requestMyProfile(final RequestMyProfileListener listener) {
        GooglePlusImpl.getInstance().requestMyProfile(ActivityManager.getInstance().getApplicationContext(), new RequestMyProfileListener() {
            @Override
            public void onReceived(Result result, GooglePlusProfile googlePlusProfile) {
                if (listener != null) {
                    listener.onReceived(result, googlePlusProfile);
                }
            }
        });
    }

    public static void requestFriends(final RequestFriendsListener listener) {
        GooglePlusImpl.getInstance().requestFriends(ActivityManager.getInstance().getApplicationContext(), new RequestFriendsListener() {
            @Override
            public void onReceived(Result result, List<GooglePlusProfile> appFriendProfileList, List<GooglePlusProfile> nonAppFriendProfileList) {
                if (listener != null) {
                    listener.onReceived(result, appFriendProfileList, nonAppFriendProfileList);
                }
            }
        });
    }

    /**
     * A Play Games player, and the game's player ID once it is known.
     */
    public static class GooglePlusProfile {
        private String playerID;
        private final String googlePlusID;
        private final String nickname;
        private final String profileImageURL;

        public GooglePlusProfile(Player player) {
            googlePlusID = player.getPlayerId();
            nickname = player.getDisplayName();
            profileImageURL = player.getIconImageUrl();
        }

        /**
         * @return the game's player ID, null until set
         */
        public String getPlayerID() {
            return playerID;
        }

        public void setPlayerID(String playerID) {
            this.playerID = playerID;
        }

        /**
         * @return the Play Games player ID
         */
        public String getGooglePlusID() {
            return googlePlusID;
        }

        public String getNickname() {
            return nickname;
        }

        public String getProfileImageURL() {
            return profileImageURL;
        }

        @Override
        public String toString() {
            return "GooglePlusProfile{" + googlePlusID + ", " + nickname + ", playerID=" + playerID + "}";
        }
    }
}
