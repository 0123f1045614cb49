/*
 * Bridges the platform's channel interface to a Unity-side Facebook component. Each request method
 * stores the caller's listener in a field and sends a named message to the Unity game object.
 * Unity later calls the matching on-method with a JSON string; that method parses the nested
 * result, saves or clears the channel user ID and token through ChannelDataManager on code 0, then
 * reports to the stored listener once and nulls it. setChannel and requestProfiles instead call
 * the auth server over HTTP and answer through a listener or a Unity message keyed by a handler
 * number. One lazily created instance is shared through getInstance.
 */
package com.zalvovan.unity.facebook;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.unity.NMGMessage;
import com.zalvovan.unity.NMGUnityPlayer;
import com.zalvovan.util.Utils;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookImpl implements IChannel {
	/**
	 * Name of the Unity game object that receives every UnitySendMessage call made by this class.
	 */
	private static final String OBJECT_NAME = "NMFBGameObject";
	/**
	 * Compared with the stored version in isNewVersion; a change triggers a one-time new-version
	 * log on sign-in.
	 */
	public static final String VERSION = "1.1.0.4000.1";

	private static final String TAG = FacebookImpl.class.getName();

    /**
     * Each listener field holds the callback for one pending Unity round trip; a new request
     * overwrites an earlier unanswered one, and the matching on-method clears it after reporting,
     * so each result reaches a listener at most once.
     */
    private Session.ChannelSignInListener channelSignInListener;
	private Session.ConnectToChannelListener connectToChannelListener;
	private Session.DisconnectFromChannelListener disconnectFromChannelListener;


	@Override
	public String getName() {
		return "Facebook";
	}

	@Override
	public String getCode() {
		// Channel code sent to the auth server by setChannel and requestProfiles.
		return "1";
	}

	/**
	 * Key under which each player record in the profiles response carries this channel's ID;
	 * requestProfiles reads it.
	 */
	@Override
	public String getIdKey() { return "facebookKey"; }

	@Override
	public void onResume() { }

	@Override
	public void onPause() { }

	@Override
	public void onStop() { }

	@Override
	public void onDestroy() { }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) { }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }

	@Override
	public boolean provideOption() {
		return true;
	}

	@Override
	public boolean provideCancelOption() {
		return true;
	}

	@Override
	public boolean checkConfiguration() { return true; }

	@Override
	public void print() {
	}

	@Override
	public void initialize() {
		// No listener is stored for this message, so nothing here waits for a reply.
		UnityPlayer.UnitySendMessage(OBJECT_NAME, "Initialize", "");
	}

	/**
	 * Called from Unity after SignIn with a JSON string holding a result object (domain, code,
	 * detailCode, message) and, on success, userID and token; any missing field throws
	 * JSONException, and the listener then gets an error Result instead.
	 */
	public void onSignIn(String object) {
		try {
			final JSONObject jsonObject = new JSONObject(object);
			final JSONObject resultJSONObject = jsonObject.getJSONObject("result");

			final String domain = resultJSONObject.getString("domain");
			final int code = resultJSONObject.getInt("code");
			final int detailCode = resultJSONObject.getInt("detailCode");
			final String message = resultJSONObject.getString("message");

			// On code 0 the ID and token are saved first, so setChannel can later read the token;
			// the listener is then answered through the player-info lookup rather than directly
			// here.
			if(code == 0) {
				/* UserInfo */
				final String userID = jsonObject.getString("userID");
				final String token = jsonObject.getString("token");

				final Context context = ActivityManager.getInstance().getApplicationContext();
				ChannelDataManager.setConnectedChannelID(context, getName(), userID);
				ChannelDataManager.setChannelToken(context, getName(), token);

				if (connectToChannelListener != null) {
					ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), userID, connectToChannelListener);
					// Cleared right after handing it on, so a repeated Unity callback cannot
					// report twice.
					connectToChannelListener = null;
				} else {
					Log.e(TAG, "connectToChannelListener is null");
				}
			} else {
				// A non-zero code forwards Unity's result unchanged with an empty player list;
				// nothing is stored.
				if (connectToChannelListener != null) {
					final Result result = new Result(domain, code, detailCode, message);
					connectToChannelListener.onConnect(result, new ArrayList<>());
					connectToChannelListener = null;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (connectToChannelListener != null) {
				final Result result = new Result(196613, e.getMessage());
				connectToChannelListener.onConnect(result, new ArrayList<>());
				connectToChannelListener = null;
			}
		}
	}

	@Override
	public void signIn(Session.ConnectToChannelListener listener) {
		// Because && short-circuits, isNewVersion runs only when an activity exists; it also saves
		// the new version, so with no activity the version stays unsaved and the log is sent on a
		// later sign-in.
		if (ActivityManager.getInstance().getActivity() != null
				&& isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
			String gameCode = ConfigurationImpl.getInstance().getGameCode();
			FacebookLog.sendNewVersion("FacebookUnity", VERSION, gameCode);
		}

		// The listener must be stored before the message goes out, since onSignIn reads it when
		// Unity replies.
		connectToChannelListener = listener;
		UnityPlayer.UnitySendMessage(OBJECT_NAME, "SignIn", "");
	}

	/**
	 * Unlike onSignIn, the listener gets Unity's result directly for both success and failure,
	 * together with the channel name; ID and token are saved only on code 0.
	 */
	public void onAutoSignIn(String object) {
		try {
			final JSONObject jsonObject = new JSONObject(object);
			final JSONObject resultJSONObject = jsonObject.getJSONObject("result");

			final String domain = resultJSONObject.getString("domain");
			final int code = resultJSONObject.getInt("code");
			final int detailCode = resultJSONObject.getInt("detailCode");
			final String message = resultJSONObject.getString("message");

			if(code == 0) {
				/* UserInfo */
				final String userID = jsonObject.getString("userID");
				final String token = jsonObject.getString("token");

				final Context context = ActivityManager.getInstance().getApplicationContext();
				ChannelDataManager.setConnectedChannelID(context, getName(), userID);
				ChannelDataManager.setChannelToken(context, getName(), token);
			}

			if (channelSignInListener != null) {
				final Result result = new Result(domain, code, detailCode, message);
				channelSignInListener.onChannelSignIn(result, getName());
				channelSignInListener = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if(channelSignInListener != null) {
				final Result result = new Result(196613, e.getMessage());
				channelSignInListener.onChannelSignIn(result, getName());
				channelSignInListener = null;
			}
		}
	}

	@Override
	public void autoSignIn(Session.ChannelSignInListener listener) {
		channelSignInListener = listener;
		UnityPlayer.UnitySendMessage(OBJECT_NAME, "AutoSignIn", "");
	}

	public void onSignOut(String object) {
		try {
			final JSONObject jsonObject = new JSONObject(object);
			final JSONObject resultJSONObject = jsonObject.getJSONObject("result");

			final String domain = resultJSONObject.getString("domain");
			final int code = resultJSONObject.getInt("code");
			final int detailCode = resultJSONObject.getInt("detailCode");
			final String message = resultJSONObject.getString("message");

			// Success clears the stored ID and token by writing null; on failure they are left
			// unchanged.
			if(code == 0) {
				Context context = ActivityManager.getInstance().getApplicationContext();
				ChannelDataManager.setConnectedChannelID(context, getName(), null);
				ChannelDataManager.setChannelToken(context, getName(), null);
			}

			if(disconnectFromChannelListener != null) {
				final Result result = new Result(domain, code, detailCode, message);
				disconnectFromChannelListener.onDisconnect(result);
				disconnectFromChannelListener = null;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			if(disconnectFromChannelListener != null) {
				final Result result = new Result(196613, e.getMessage());
				disconnectFromChannelListener.onDisconnect(result);
				disconnectFromChannelListener = null;
			}
		}
	}

	@Override
	public void signOut(Session.DisconnectFromChannelListener listener) {
		disconnectFromChannelListener = listener;
		UnityPlayer.UnitySendMessage(OBJECT_NAME, "SignOut", "");
	}

	/**
	 * Links the player to this channel on the auth server, passing the channel token saved at
	 * sign-in as the extra parameter channelAccessToken.
	 */
	@Override
	public void setChannel(String playerId, String channelId, String gameToken, final Session.ConnectToChannelListener connectToChannelListener) {
		Context context = ActivityManager.getInstance().getApplicationContext();
		String channelAccessToken = ChannelDataManager.getChannelToken(context, getName());

		Map<String, String> additionalParams = new HashMap<String, String>();
		additionalParams.put("channelAccessToken", channelAccessToken);

		HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String json) {
				boolean isSuccess = result.isSuccess();

				Result setChannelResult = result;
				// A transport failure passes the network Result through unchanged. On transport
				// success only resultCode 200 means success; resultCode, resultMessage and
				// errorCode must all be present even then, or the JSON error result is used.
				// Example: resultCode 401 with errorCode 3 gives a failure whose message names
				// both.
				if (isSuccess) {
					try {
						JSONObject jsonObject = new JSONObject(json);
						int resultCode = jsonObject.getInt("resultCode");
						String resultMessage = jsonObject.getString("resultMessage");
						int errorCode = jsonObject.getInt("errorCode");

						if (200 == resultCode) {
							setChannelResult = new Result(0, "Success");
						} else {
							setChannelResult = new Result(65538
									, "Vendor Auth Server errorCode : " + errorCode + ", resultCode : " + resultCode + ", resultMessage : " + resultMessage);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						setChannelResult = new Result(196613, e.getMessage());
					}
				}

				// Called once per response, always with an empty player list.
				connectToChannelListener.onConnect(setChannelResult, new ArrayList<>());
			}
		};

		String authUrl = SessionImpl.getInstance().getUrl("authUrl");
		String gameCode = com.zalvovan.Configuration.getGameCode();
		String deviceKey = SessionImpl.getInstance().getDeviceKey();
		String nmDeviceKey = Utils.getAndroidID(context);
		ChannelNetwork.setChannel(additionalParams, authUrl, getCode(), gameToken, gameCode, playerId, deviceKey, channelId, nmDeviceKey, httpAsyncTaskListener);
	}

	/**
	 * Called from Unity with a JSON array of channel IDs and a handler number; asks the auth
	 * server which player owns each ID and replies to Unity under that handler. Handler 0 means no
	 * reply is sent on any path.
	 */
	public void requestProfiles(String object, final int handlerNum) {
		Log.i(TAG, "requestProfiles (profilesJson: " + object + ")");

		List<String> channelIDList = null;
		// An empty or unparsable argument leaves the list null, and the request is still sent.
		if(!TextUtils.isEmpty(object)){
			try {
				JSONArray jsonArray = new JSONArray(object);
				channelIDList = (List<String>) (List) Utils.toList(jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		SessionImpl sessionImpl = SessionImpl.getInstance();
		String authUrl = sessionImpl.getUrl("authUrl");
		// Falls back to a default auth host when the session has none.
		if(TextUtils.isEmpty(authUrl)){
			Log.w(TAG, "authUrl is null or empty. set https://mobileauth.example");
			authUrl = "https://mobileauth.example";
		}
		String playerId = sessionImpl.getPlayerID();
		String channelCode = getCode();
		String gameCode = com.zalvovan.Configuration.getGameCode();
		String gameToken = sessionImpl.getGameToken();

		HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener = new HttpAsyncTask.HttpAsyncTaskListener() {
			@Override
			public void onReceive(Result result, String json) {
				boolean isSuccess = result.isSuccess();
				if(isSuccess) {
					JSONArray jsonArrayPlayers;
					try {
						JSONObject resultJSONObject = new JSONObject(json);
						int resultCode = resultJSONObject.getInt("resultCode");
						// A resultCode other than 200 replies with an error and an empty profiles
						// object, so Unity always receives a profiles field.
						if (200 != resultCode) {
							if(handlerNum != 0) {
								Result errorResult = new Result(65538, "Result code : " + resultCode);
								NMGMessage message = new NMGMessage(handlerNum, errorResult);

								JSONObject emptyProfiles = new JSONObject();
								message.put("profiles", emptyProfiles);
								NMGUnityPlayer.sendMessage(message);
							}
							return;
						}

						JSONObject resultDataJSONObject = resultJSONObject.getJSONObject("resultData");
						jsonArrayPlayers = resultDataJSONObject.getJSONArray("players");
					} catch (JSONException e) {
						e.printStackTrace();
						if(handlerNum != 0) {
							Result errorResult = new Result(196613, "No players data");
							NMGMessage message = new NMGMessage(handlerNum, errorResult);

							JSONObject emptyProfiles = new JSONObject();
							message.put("profiles", emptyProfiles);
							NMGUnityPlayer.sendMessage(message);
						}
						return;
					}

					// Maps channel ID to player ID; entries that are not objects or lack either
					// field are skipped. Example: players [{playerId:"p1", facebookKey:"c1"},
					// {playerId:"p2"}] give {"c1":"p1"}. A duplicate channel ID keeps the last
					// player seen.
					JSONObject profilesJSONObject = new JSONObject();
					for(int i = 0; i < jsonArrayPlayers.length(); i++){
						JSONObject curJSONObject = jsonArrayPlayers.optJSONObject(i);
						if(curJSONObject != null){
							String curPlayerId = curJSONObject.optString("playerId", null);
							String curChannelId = curJSONObject.optString(getIdKey(), null);
							if(!TextUtils.isEmpty(curPlayerId) && !TextUtils.isEmpty(curChannelId)){
								try {
									profilesJSONObject.put(curChannelId, curPlayerId);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}

					if(handlerNum != 0) {
						Result successResult = new Result(0, "Success");
						NMGMessage message = new NMGMessage(handlerNum, successResult);
						message.put("profiles", profilesJSONObject);
						NMGUnityPlayer.sendMessage(message);
					}
				}
				else{
					// A transport failure forwards the network Result itself, again with empty
					// profiles.
					if(handlerNum != 0) {
						NMGMessage message = new NMGMessage(handlerNum, result);

						JSONObject emptyProfiles = new JSONObject();
						message.put("profiles", emptyProfiles);
						NMGUnityPlayer.sendMessage(message);
					}
				}
			}
		};

		ChannelNetwork.profiles(authUrl, playerId, channelCode, gameCode, channelIDList, gameToken, httpAsyncTaskListener);
	}

	/**
	 * When the stored version differs, it is overwritten before returning true, so only the first
	 * call after a change returns true; the value from getVersion must not be null, since equals
	 * is called on it.
	 */
	boolean isNewVersion(Context context) {
		final String version = FacebookDataManager.getVersion(context);
		if (!version.equals(VERSION)) {
			FacebookDataManager.setVersion(context, VERSION);
			return true;
		}
		return false;
	}

    /**
     * The holder class creates the single instance on the first getInstance call, and the JVM runs
     * that class initialization once, so every caller gets the same object.
     */
    private FacebookImpl() { }

    private static class FacebookImplHolder {
        static final FacebookImpl instance = new FacebookImpl();
    }

    public static FacebookImpl getInstance() {
        return FacebookImplHolder.instance;
    }
}
