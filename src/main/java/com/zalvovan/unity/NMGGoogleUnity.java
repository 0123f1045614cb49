/*
 * Forwards Unity calls to the GooglePlus wrapper and, when the handler number is not zero, turns
 * each asynchronous result into an NMGMessage sent through NMGUnityPlayer. Profiles are flattened
 * into maps with the keys playerId, googleId, nickname and profileImageUrl so they can travel in a
 * message. Passing 0 as the handler calls GooglePlus with a null listener, so no result reaches
 * Unity.
 */
package com.zalvovan.unity;

import com.zalvovan.GooglePlus;
import com.zalvovan.Log;
import com.zalvovan.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NMGGoogleUnity {
    public static final String VERSION = "1.1.0.4000";
    private static final String TAG = NMGGoogleUnity.class.getSimpleName();

    /**
	 * <b>Set scopes argument for Plus.API.</b>
     * @param add true if you want to add scopes
     */
    public static void nmg_google_setAddPlusScope(boolean add) {
        Log.i(TAG, "nmg_google_setAddPlusScope (add: " + add + ")");
        // The flag is kept by GooglePlus, and nmg_google_getAddPlusScope reads it back from there.
        GooglePlus.setAddPlusScope(add);
    }

    /**
     * Get scope argument for Plus.API
     * @return true if the plus scope has been added
     */
    public static boolean nmg_google_getAddPlusScope() {
        Log.i(TAG, "nmg_google_getAddPlusScope");
        return GooglePlus.getAddPlusScope();
    }

    /**
     * <b>Authenticate with GooglePlus.</b>
     */
    public static void nmg_google_authenticate(final int handlerNum) {
        Log.i(TAG, "nmg_google_authenticate");

        // With handler 0 the authentication still runs, but its Result never reaches Unity.
        if(handlerNum == 0) {
			GooglePlus.authenticate(null);
		}
		else {
		    GooglePlus.authenticate(new GooglePlus.AuthenticateListener() {
		        @Override
		        public void onAuthenticated(Result result) {
		            // Only the Result is sent; this message carries no extra data.
		            NMGMessage message = new NMGMessage(handlerNum, result);

		            NMGUnityPlayer.sendMessage(message);
		        }
		    });
		}
    }

    /**
     * Request profile for current user
     */
    public static void nmg_google_requestMyProfile(final int handlerNum) {
        Log.i(TAG, "nmg_google_requestMyProfile");

		if(handlerNum == 0) {
			GooglePlus.requestMyProfile(null);
		}
		else {
			GooglePlus.requestMyProfile(new GooglePlus.RequestMyProfileListener() {
				@Override
				public void onReceived(Result result, GooglePlus.GooglePlusProfile googlePlusProfile) {
					NMGMessage message = new NMGMessage(handlerNum, result);

                    // Stays null when no profile arrives, so Unity receives "googleProfile" as
                    // null alongside the Result.
                    Map<String, Object> dataMap = null;

					if (googlePlusProfile != null) {
						dataMap = new HashMap<String, Object>();

						dataMap.put("playerId", googlePlusProfile.getPlayerID());
						dataMap.put("googleId", googlePlusProfile.getGooglePlusID());
						dataMap.put("nickname", googlePlusProfile.getNickname());
						dataMap.put("profileImageUrl", googlePlusProfile.getProfileImageURL());
					}

                    message.put("googleProfile", dataMap);

					NMGUnityPlayer.sendMessage(message);
				}
			});
		}
    }

    /**
     * request friends list
     */
    public static void nmg_google_requestFriends(final int handlerNum) {
        Log.i(TAG, "nmg_google_requestFriends");

		if(handlerNum == 0) {
			GooglePlus.requestFriends(null);
		}
		else {
			GooglePlus.requestFriends(new GooglePlus.RequestFriendsListener() {
				@Override
				public void onReceived(Result result, List<GooglePlus.GooglePlusProfile> appFriendProfileList,
									   List<GooglePlus.GooglePlusProfile> nonAppFriendProfileList) {
					NMGMessage message = new NMGMessage(handlerNum, result);

                    // App and non-app friends go under separate keys. A null list is sent as null
                    // and an empty list as an empty list, so the two cases stay distinct.
                    List<Object> appList = null;

					if (appFriendProfileList != null) {
						appList = new ArrayList<Object>();

						for (GooglePlus.GooglePlusProfile googlePlusProfile : appFriendProfileList) {
                            // A new map is built for each friend, using the same four keys as the
                            // profile map in nmg_google_requestMyProfile.
                            Map<String, Object> dataMap = new HashMap<String, Object>();

                            dataMap.put("playerId", googlePlusProfile.getPlayerID());
                            dataMap.put("googleId", googlePlusProfile.getGooglePlusID());
                            dataMap.put("nickname", googlePlusProfile.getNickname());
                            dataMap.put("profileImageUrl", googlePlusProfile.getProfileImageURL());

							appList.add(dataMap);
						}
					}

                    message.put("appFriendProfileList", appList);

                    List<Object> nonAppList = null;

					if (nonAppFriendProfileList != null) {
                        nonAppList = new ArrayList<Object>();

						for (GooglePlus.GooglePlusProfile googlePlusProfile : nonAppFriendProfileList) {
                            Map<String, Object> dataMap = new HashMap<String, Object>();

                            dataMap.put("playerId", googlePlusProfile.getPlayerID());
                            dataMap.put("googleId", googlePlusProfile.getGooglePlusID());
                            dataMap.put("nickname", googlePlusProfile.getNickname());
                            dataMap.put("profileImageUrl", googlePlusProfile.getProfileImageURL());

							nonAppList.add(dataMap);
						}
					}

					message.put("nonAppFriendProfileList", nonAppList);

					// A single message carries both lists and is sent only after both have been
					// built.
					NMGUnityPlayer.sendMessage(message);
				}
			});
		}
    }
}
