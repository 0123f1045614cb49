package com.zalvovan.googleplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.zalvovan.Configuration;
import com.zalvovan.GooglePlus;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.ChannelNetwork;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GooglePlus SDK implement class
 *
 */
public class GooglePlusImpl implements IChannel {

    public static final String GOOGLE_CLIENT_ID = "google.client.id";
    public static final String GOOGLE_CLIENT_SECRET = "google.client.secret";

    private static final String TAG = GooglePlusImpl.class.getName();
    /**
     * GooglePlus SDK version
     */
    private static final String VERSION = "1.0.0";

    private static final String PACKAGE_NAME = "com.google.android.gms.plus.Plus";

    /**
     * com.google.android.gms.common.ConnectionResult을 onActivityResult에서 사용하기 위한 requestCode
     */
    public static final int REQUEST_CODE_RESOLVE_ERR = 40709;

    /**
     * Replaced on each signIn. It is read from pool threads, connection callbacks and
     * onActivityResult.
     */
    private GoogleApiClient googleAPIClient = null;
    /**
     * google plus server auth code
     * see getGamesServerAuthCode()
     */
    private String code = "";
    private boolean addPlusScope = false;

    private SignInCallback signInCallback;
    private Bundle connectionHint;

    /**
     * This guards a single extra resolution attempt for auto sign-in. Once it is cleared, it stays
     * cleared.
     */
    private boolean isFirstAutoSignIn = true;

    private boolean isGetCodeTwice = true;

    public interface SignOutListener {
        void onSignOut(Result result);
    }

    public interface SignInCallback {
        void onSignIn(Result result, String gamesId, String code);
    }

    public interface GoogleMappingCallback {
        void onReceived(Result result);
    }

    /**
     * Private, so the only instance is the one made by GooglePlusImplHolder.
     */
    private GooglePlusImpl() {
        android.util.Log.i(TAG, "[Plug-in Version] GooglePlus : " + VERSION);
    }

    @Override
    public String getName() {
        return "GooglePlus";
    }

    @Override
    public String getCode() {
        return "5";
    }

    @Override
    public String getIdKey() {
        return "googleKey";
    }

    @Override
    public boolean provideOption() {
        return true;
    }

    @Override
    public boolean provideCancelOption() {
        return true;
    }

    /**
     * Passes only when the Plus class is on the classpath and the gms version meta-data reads as
     * non-zero. A value of 0 is treated as absent.
     */
    @Override
    public boolean checkConfiguration() {
        boolean result = false;
        boolean containGMSPlus = Utils.containsClass(PACKAGE_NAME);
        if (false == containGMSPlus) {
            // com.google.android.gms.plus.Plus 를 찾을 수 없다. google-play-services_lib library not included.
            Log.w(TAG, "google-play-services-library not included");
        } else {
            // AndroidManifest.xml checks
            Context applicationContext = ActivityManager.getInstance().getApplicationContext();
            int gmsVersion = Utils.getMetaDataInteger(applicationContext, "com.google.android.gms.version");

            Log.v(TAG, "com.google.android.gms.version : " + gmsVersion);

            if (0 == gmsVersion) {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("com.google.android.gms.version not found\n");
                stringBuffer.append("please check your AndroidManifest.xml\n");
                stringBuffer.append("<meta-data\n");
                stringBuffer.append("android:name=\"com.google.android.gms.version\"\n");
                stringBuffer.append("android:value=\"@integer/google_play_services_version\"/>\n");
                Log.e(TAG, stringBuffer.toString());
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void print() {
        boolean containGMSPlus = Utils.containsClass(PACKAGE_NAME);
        if (containGMSPlus) {
            Context applicationContext = ActivityManager.getInstance().getApplicationContext();
            int google_play_services_version = Utils.getResourceId(applicationContext, "integer", "google_play_services_version");
            // A resource id of 0 means the integer resource was not found. In that case nothing is
            // printed.
            if (0 != google_play_services_version) {
                int gms_version = applicationContext.getResources().getInteger(google_play_services_version);
                android.util.Log.i(TAG, "GooglePlus SDK version " + gms_version);
            }
        }
    }

    @Override
    public void initialize() {
    }

    /**
     * After success, the games ID and server auth code are saved per channel name before the
     * player lookup. setChannel later reads them back as googleUserId and googleAuthCode.
     */
    @Override
    public void signIn(final Session.ConnectToChannelListener connectToChannelListener) {
        final Activity activity = ActivityManager.getInstance().getActivity();

        SignInCallback signInCallback = new SignInCallback() {
            @Override
            public void onSignIn(Result result, String gamesId, String code) {
                if (true == result.isSuccess()) {
                    ChannelDataManager.setConnectedChannelID(activity, getName(), gamesId);
                    ChannelDataManager.setChannelToken(activity, getName(), code);
                    ChannelManager.getInstance().requestPlayerInfoByChannelID(getName(), gamesId, connectToChannelListener);
                } else {
                    connectToChannelListener.onConnect(result, new ArrayList<>());
                }
            }
        };

        signIn(activity, false, signInCallback);
    }

    @Override
    public void autoSignIn(final Session.ChannelSignInListener channelSignInListener) {
        Log.v(TAG, "googlePlusAutoSignIn");

        final Activity activity = ActivityManager.getInstance().getActivity();

        SignInCallback signInCallback = new SignInCallback() {
            @Override
            public void onSignIn(Result result, String gamesId, String code) {
                if (true == result.isSuccess()) {
                    Log.d(TAG, "GooglePlus, autoSignIn is succeed.");
                    ChannelDataManager.setConnectedChannelID(activity, getName(), gamesId);
                } else {
                    Log.d(TAG, "GooglePlus, auto signIn is failed.");
                }
                channelSignInListener.onChannelSignIn(result, getName());
            }
        };

        // Auto sign-in never fetches an auth code. Only the channel ID is saved, and the stored
        // token is left as it was.
        signIn(activity, true, signInCallback);
    }

    @Override
    public void signOut(final Session.DisconnectFromChannelListener listener) {
        boolean isExistGooglePlusSDK = Utils.containsClass(PACKAGE_NAME);
        if (!isExistGooglePlusSDK) {
            String message = "GooglePlus SDK not found";
            Log.e(TAG, message);
            if (listener != null) {
                Result result = new Result(196611, message);
                listener.onDisconnect(result);
            }
            return;
        }

        // The stored ID and token are cleared before the asynchronous sign-out, so they are
        // already gone even if the client was never connected.
        Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        ChannelDataManager.setConnectedChannelID(applicationContext, getName(), null);
        ChannelDataManager.setChannelToken(applicationContext, getName(), null);
        signOut(new SignOutListener() {

            @Override
            public void onSignOut(Result result) {
                if (listener != null) {
                    listener.onDisconnect(result);
                }
            }
        });
    }

    @Override
    public void setChannel(String playerID, String targetPlayerID, String gameToken, final Session.ConnectToChannelListener connectToChannelListener) {
        Context applicationContext = ActivityManager.getInstance().getApplicationContext();
        String channelAccessToken = ChannelDataManager.getChannelToken(applicationContext, getName());
        String channelID = ChannelDataManager.getConnectedChannelID(applicationContext, getName());

        Map<String, String> additionalParams = new HashMap<>();
        additionalParams.put("googleAuthCode", channelAccessToken);
        additionalParams.put("googleUserId", channelID);
        additionalParams.put("googleClientId", getClientID(applicationContext));
        additionalParams.put("googleClientSercret", getClientSecret(applicationContext));
        additionalParams.put("googleAppId", getAppID(applicationContext));

        HttpAsyncTask.HttpAsyncTaskListener httpListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String data) {
                Result setChannelResult;
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int resultCode = jsonObject.getInt("resultCode");
                        String resultMessage = jsonObject.getString("resultMessage");
                        // errorCode is read with getInt, so a reply without it throws
                        // JSONException and is reported as a parse error even when resultCode is
                        // 200.
                        int errorCode = jsonObject.getInt("errorCode");

                        // Only an auth-server resultCode of 200 counts as success. Any other value
                        // is reported with errorCode and resultMessage included.
                        if (200 == resultCode) {
                            setChannelResult = new Result(0, "Success");
                        } else {
                            setChannelResult = new Result(65538, "Zalvovan Auth Server errorCode : " + errorCode + ", resultCode : " + resultCode + ", resultMessage : " + resultMessage);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        setChannelResult = new Result(196613, e.getMessage());
                    }
                } else {
                    setChannelResult = result;
                }
                connectToChannelListener.onConnect(setChannelResult, new ArrayList<>());
            }
        };

        String authUrl = SessionImpl.getInstance().getUrl("authUrl");
        String gameCode = Configuration.getGameCode();
        String deviceKey = SessionImpl.getInstance().getDeviceKey();
        String nmDeviceKey = Utils.getAndroidID(applicationContext);
        ChannelNetwork.setChannel(additionalParams, authUrl, getCode(), gameToken, gameCode, playerID, deviceKey, targetPlayerID, nmDeviceKey, httpListener);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * Only REQUEST_CODE_RESOLVE_ERR is handled here. Other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult. resultCode : " + resultCode);
        switch (requestCode) {
            case REQUEST_CODE_RESOLVE_ERR:
                requestCodeResolveErr(resultCode);
                break;
            default:
                break;
        }
    }

    /**
     * google plus client 반환
     *
     * @return GoogleApiClient
     */
    public GoogleApiClient getGooglePlusClient() {
        return googleAPIClient;
    }

    /**
     * GoogleApiCLient.onConnected()의 Bundle
     *
     * @return Bundle
     */
    public Bundle getConnectionHint() {
        return connectionHint;
    }

    /**
     * Runs synchronously on the caller's thread. The checks go in order: Play services, stored
     * channel ID, client presence, connection. Each failure reports once with a null profile and
     * returns.
     */
    public void requestMyProfile(Context context, final GooglePlus.RequestMyProfileListener getUserCallback) {

        Log.v(TAG, "requestMyProfile");

        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int isGooglePlayServicesAvailable = instance.isGooglePlayServicesAvailable(context);
        if (ConnectionResult.SUCCESS != isGooglePlayServicesAvailable) {
            Log.e(TAG, "isGooglePlayServicesAvailable : " + isGooglePlayServicesAvailable);
            // On this path the Play-services availability code itself becomes the result code, in
            // GOOGLEPLUS_DOMAIN.
            instance.showErrorNotification(context, isGooglePlayServicesAvailable);

            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("SERVICE_MISSING 1");
            stringBuffer.append("\nSERVICE_VERSION_UPDATE_REQUIRED 2");
            stringBuffer.append("\nSERVICE_DISABLED 3");
            stringBuffer.append("\nSERVICE_INVALID 9");
            stringBuffer.append("\nGooglePlayServices is not available : ");
            stringBuffer.append(isGooglePlayServicesAvailable);

            Result errorResult = new Result("GOOGLEPLUS_DOMAIN", isGooglePlayServicesAvailable, stringBuffer.toString());
            getUserCallback.onReceived(errorResult, null);
            return;
        }

        String googlePlusID = ChannelManager.getInstance().getChannelID(getName());
        if (TextUtils.isEmpty(googlePlusID)) {
            Log.d(TAG, "googlePlus is not logined");
            Result errorResult = new Result(196609, "googlePlus is not logined");
            getUserCallback.onReceived(errorResult, null);
            return;
        }

        if (googleAPIClient == null) {
            Log.e(TAG, "googleAPIClient is null");
            Result errorResult = new Result(65538, "googleAPIClient is null");
            getUserCallback.onReceived(errorResult, null);
            return;
        }

        boolean isConnected = googleAPIClient.isConnected();
        Log.v(TAG, "requestMyProfile. googleAPIClient isConnected :  " + isConnected);
        if (isConnected == false) {
            Log.e(TAG, "googleAPIClient is not connected");
            Result errorResult = new Result(65538, "googleAPIClient is not connected");
            getUserCallback.onReceived(errorResult, null);
            return;
        }

        Player player = Games.Players.getCurrentPlayer(googleAPIClient);
        Log.v(TAG, "player : " + player);

        Result result = new Result(0, "Success");
        GooglePlus.GooglePlusProfile googlePlusProfile = new GooglePlus.GooglePlusProfile(player);
        // The profile gets the current session player ID, not an ID from the server.
        googlePlusProfile.setPlayerID(SessionImpl.getInstance().getPlayerID());
        getUserCallback.onReceived(result, googlePlusProfile);
    }

    /**
     * The Play-services failure calls the listener directly on the caller's thread. All later
     * outcomes go through responseRequestFriends, which posts to the UI thread when an activity
     * exists.
     */
    public void requestFriends(Context context, final GooglePlus.RequestFriendsListener requestFriendsListener) {

        Log.v(TAG, "requestFriends");

        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int isGooglePlayServicesAvailable = instance.isGooglePlayServicesAvailable(context);
        if (ConnectionResult.SUCCESS != isGooglePlayServicesAvailable) {
            Log.e(TAG, "isGooglePlayServicesAvailable : " + isGooglePlayServicesAvailable);
            instance.showErrorNotification(context, isGooglePlayServicesAvailable);

            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("SERVICE_MISSING 1");
            stringBuffer.append("\nSERVICE_VERSION_UPDATE_REQUIRED 2");
            stringBuffer.append("\nSERVICE_DISABLED 3");
            stringBuffer.append("\nSERVICE_INVALID 9");
            stringBuffer.append("\nGooglePlayServices is not available : ");
            stringBuffer.append(isGooglePlayServicesAvailable);

            Result errorResult = new Result("GOOGLEPLUS_DOMAIN", isGooglePlayServicesAvailable, stringBuffer.toString());
            requestFriendsListener.onReceived(errorResult, null, null);
            return;
        }

        String googlePlusID = ChannelManager.getInstance().getChannelID(getName());
        if (TextUtils.isEmpty(googlePlusID)) {
            Log.e(TAG, "googlePlus is not logined");
            Result result = new Result(196609, "googlePlus is not logined");
            responseRequestFriends(requestFriendsListener, result, null, null);
            return;
        }

        if (googleAPIClient == null) {
            Log.e(TAG, "googleAPIClient is null");
            Result result = new Result(65538, "googleAPIClient is null");
            responseRequestFriends(requestFriendsListener, result, null, null);
            return;
        }

        boolean isConnected = googleAPIClient.isConnected();
        Log.v(TAG, "requestMyProfile. googleAPIClient isConnected :  " + isConnected);
        if (isConnected == false) {
            Log.e(TAG, "googleAPIClient is not connected");
            Result result = new Result(65538, "googleAPIClient is not connected");
            responseRequestFriends(requestFriendsListener, result, null, null);
            return;
        }

        Runnable target = new Runnable() {
            @Override
            public void run() {
                // The largest page that the API serves.
                int numberOfPlayers = 25;
                boolean forceReload = false;
                Players.LoadPlayersResult loadPlayersResult = null;
                try {
                    // The blocking await() is why this runs on the thread pool. A
                    // SecurityException from the load is reported as an error instead of
                    // propagating.
                    loadPlayersResult = Games.Players.loadRecentlyPlayedWithPlayers(googleAPIClient, numberOfPlayers, forceReload).await();
                } catch (SecurityException e) {
                    String message = "SecurityException: " + e.toString();
                    Log.e(TAG, message);

                    Result result = new Result(65538, message);
                    responseRequestFriends(requestFriendsListener, result, null, null);
                    return;
                }

                // The status is only logged. The players buffer is used whatever the status is.
                Status status = loadPlayersResult.getStatus();
                Log.v(TAG, "status : " + status);

                PlayerBuffer players = loadPlayersResult.getPlayers();

                List<GooglePlus.GooglePlusProfile> buddyList = new ArrayList<GooglePlus.GooglePlusProfile>();
                for (Player player : players) {
                    GooglePlus.GooglePlusProfile profile = new GooglePlus.GooglePlusProfile(player);
                    buddyList.add(profile);

                    Log.v(TAG, "displayName : " + player.getDisplayName());
                }
                // The profiles hold copies, so the buffer's data can be released.
                players.release();

                // When there are no players, no server call is made. The result is Success with
                // two empty lists.
                if (buddyList.size() == 0) {
                    Result result = new Result(0, "Success");
                    List<GooglePlus.GooglePlusProfile> emptyList = new ArrayList<>();
                    responseRequestFriends(requestFriendsListener, result, buddyList, emptyList);
                } else {
                    // Profiles are keyed by Google+ ID, so duplicate IDs collapse to the last
                    // profile seen.
                    Map<String, GooglePlus.GooglePlusProfile> googlePlusProfileMap = new HashMap<>();
                    for (GooglePlus.GooglePlusProfile profile : buddyList) {
                        String googlePlusID = profile.getGooglePlusID();
                        googlePlusProfileMap.put(googlePlusID, profile);
                    }
                    requestProfiles(googlePlusProfileMap, requestFriendsListener);
                }
            }
        };

        Executor threadPool = ThreadPoolManager.getInstance().getThreadPool();
        threadPool.execute(target);
    }

    /**
     * Runs on the thread pool because await() blocks and may not be called on the main thread.
     * signInCallback is therefore invoked on a pool thread.
     */
    private void getAuthCode(final Activity activity, final String googlePlayID, final SignInCallback signInCallback) {
        Executor threadPool = ThreadPoolManager.getInstance().getThreadPool();
        Runnable target = new Runnable() {
            @Override
            public void run() {
                String webClientId = getClientID(activity.getApplicationContext());
                Games.GetServerAuthCodeResult result =
                        Games.getGamesServerAuthCode(googleAPIClient, webClientId).await();

                // The code is stored in the shared field, and each call overwrites it.
                code = result.getCode();
                Log.d(TAG, "code : " + (code == null ? "null" : "received"));

                // retry once when the code is null
                if (code == null && isGetCodeTwice) {
                    Log.d(TAG, "isGetCodeTwice : true, Try Again.");
                    result = Games.getGamesServerAuthCode(googleAPIClient, webClientId).await();
                    code = result.getCode();
                    Log.d(TAG, "code : " + (code == null ? "null" : "received"));
                }

                if (code == null) {
                    Result errorResult = new Result(65538, "GooglePlus service error. code is null");
                    signInCallback.onSignIn(errorResult, null, null);
                } else {
                    Result successResult = new Result(0, "Success");
                    signInCallback.onSignIn(successResult, googlePlayID, code);
                }
            }
        };
        threadPool.execute(target);
    }

    /**
     * A null context yields null after logging. signIn treats null or empty as a missing manifest
     * entry.
     */
    public String getClientID(Context context) {
        String googleClientID = null;
        if (context == null) {
            Log.e(TAG, "context is null");
        } else {
            googleClientID = Utils.getMetaDataString(context, GOOGLE_CLIENT_ID);
        }
        return googleClientID;
    }

    public String getClientSecret(Context context) {
        String googleClientSecret = null;
        if (context == null) {
            Log.e(TAG, "context is null");
        } else {
            googleClientSecret = Utils.getMetaDataString(context, GOOGLE_CLIENT_SECRET);
        }
        return googleClientSecret;
    }

    public String getAppID(Context context) {
        String googleAppID = null;
        if (context == null) {
            Log.e(TAG, "context is null");
        } else {
            googleAppID = Utils.getMetaDataString(context, "com.google.android.gms.games.APP_ID");
        }
        return googleAppID;
    }

    /**
     * (Android Only) Auth 서버에 googlePlus ID(Google+ profile id)와 googlePlay ID( games id)와 맵핑을 요청한다.
     *
     * @param context  - application or activity context
     * @param plusId   - google plus Id (Google+ profile id)
     * @param gamesId - google games Id (Google Play accounts id)
     * @param callback - auth 서버 응답 callback
     */
    public void requestGoogleMapping(final Context context, final String plusId, final String gamesId, final GoogleMappingCallback callback) {
        // Once a pair has been saved locally, it reports Success without contacting the server.
        boolean mappingResult = GoogleMappingDataManager.loadMapping(context, plusId, gamesId);
        if (mappingResult == true) {
            Log.d(TAG, plusId + " is already mapped with " + gamesId);

            Result result = new Result(0, "Success");
            callback.onReceived(result);
            return;
        }

        SessionImpl session = SessionImpl.getInstance();
        String authUrl = session.getUrl("authUrl");
        String playerID = session.getPlayerID();
        String gameCode = Configuration.getGameCode();
        String gameToken = session.getGameToken();

        HttpAsyncTask.HttpAsyncTaskListener linkListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String data) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // A missing resultCode becomes -1 and is treated as a server error. A
                        // missing resultMessage instead throws and is reported as a parse error.
                        int resultCode = jsonObject.optInt("resultCode", -1);
                        String resultMessage = jsonObject.getString("resultMessage");

                        if (200 != resultCode) {
                            Result errorResult = new Result(65538, "auth server error. resultCode : " + resultCode + ", resultMessage : " + resultMessage);
                            callback.onReceived(errorResult);
                        } else {
                            // resultData must be present, its content is not used
                            jsonObject.getJSONObject("resultData");

                            // The mapping is saved only after the server returns 200 with
                            // resultData. A failed request is therefore retried on the next
                            // sign-in.
                            GoogleMappingDataManager.saveMapping(context, plusId, gamesId);

                            Result successResult = new Result(0, "Success");
                            callback.onReceived(successResult);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result errorResult = new Result(196613, e.getMessage());
                        callback.onReceived(errorResult);
                    }
                } else {
                    callback.onReceived(result);
                }
            }
        };
        GooglePlusNetworkManager.googleMapping(authUrl, playerID, gameCode, gameToken, plusId, gamesId, linkListener);

    }

    /**
     * Checks run in order: SDK class, activity, manifest meta-data, Play services. Each failure
     * reports once and returns before signInCallback is stored or a client is built.
     */
    private void signIn(final Activity activity, final boolean isAutoSignIn, final SignInCallback signInCallback) {
        boolean isExistGooglePlusSDK = Utils.containsClass(PACKAGE_NAME);
        if (!isExistGooglePlusSDK) {
            Result errorResult = new Result(196611, "GooglePlus SDK is not included.");
            signInCallback.onSignIn(errorResult,null,null);
            return;
        }

        if (activity == null) {
            Result errorResult = new Result(196610, "Activity is null");
            signInCallback.onSignIn(errorResult,null,null);
            return;
        }

        String googleClientID = getClientID(activity);
        String googleClientSecret = getClientSecret(activity);
        String googleAppID = getAppID(activity);

        boolean nullClientID = TextUtils.isEmpty(googleClientID);
        boolean nullClientSecret = TextUtils.isEmpty(googleClientSecret);
        boolean nullAppID = TextUtils.isEmpty(googleAppID);

        // All missing meta-data entries are collected into one message, so a single failure lists
        // every missing entry.
        if (nullClientID || nullClientSecret || nullAppID) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("please check your AndroidManifest.xml\n");
            if (nullClientID) {
                stringBuilder.append("clientID not found\n\n");
                stringBuilder.append("<meta-data\n");
                stringBuilder.append("    android:name=\"" + GOOGLE_CLIENT_ID + "\"\n");
                stringBuilder.append("    android:value=\"@string/GOOGLE_CLIENT_ID\" />\n");
            }
            if (nullClientSecret) {
                stringBuilder.append("clientSecret not found\n\n");
                stringBuilder.append("<meta-data\n");
                stringBuilder.append("    android:name=\"" + GOOGLE_CLIENT_SECRET + "\"\n");
                stringBuilder.append("    android:value=\"@string/GOOGLE_CLIENT_SECRET\" />\n");
            }

            if (nullAppID) {
                stringBuilder.append("appID not found\n\n");
                stringBuilder.append("<meta-data\n");
                stringBuilder.append("    android:name=\"com.google.android.gms.games.APP_ID\"\n");
                stringBuilder.append("    android:value=\"@string/gms_app_id\" />\n");
            }

            Log.e(TAG, stringBuilder.toString());
            Result errorResult = new Result("NETMARBLES_DOMAIN", 65538, stringBuilder.toString());
            signInCallback.onSignIn(errorResult, null,null);
            return;
        }

        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int isGooglePlayServicesAvailable = instance.isGooglePlayServicesAvailable(activity.getApplicationContext());
        if (ConnectionResult.SUCCESS != isGooglePlayServicesAvailable) {
            Log.e(TAG, "isGooglePlayServicesAvailable : " + isGooglePlayServicesAvailable);
            instance.showErrorNotification(activity, isGooglePlayServicesAvailable);

            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("SERVICE_MISSING 1");
            stringBuffer.append("\nSERVICE_VERSION_UPDATE_REQUIRED 2");
            stringBuffer.append("\nSERVICE_DISABLED 3");
            stringBuffer.append("\nSERVICE_INVALID 9");
            stringBuffer.append("\nGooglePlayServices is not available : ");
            stringBuffer.append(isGooglePlayServicesAvailable);

            Result errorResult = new Result("GOOGLEPLUS_DOMAIN", isGooglePlayServicesAvailable, stringBuffer.toString());
            signInCallback.onSignIn(errorResult, null,null);
            return;
        }

        // This is kept in a field only because requestCodeResolveErr runs outside this method and
        // has no other way to reach the callback. Each signIn overwrites it.
        this.signInCallback = signInCallback;

        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                Log.d(TAG, "GooglePlus connected");
                Log.d(TAG, "autoSignIn : " + isAutoSignIn);

                connectionHint = bundle;
                Log.d(TAG, "set connectionHint : " + connectionHint);

                // The field is re-checked here because a later signIn may have replaced or not yet
                // connected the client.
                if (googleAPIClient != null && googleAPIClient.isConnected()) {
                    String googlePlayerID = Games.Players.getCurrentPlayerId(googleAPIClient);
                    Log.v(TAG, "googlePlayerID  : " + googlePlayerID);
                    if (googlePlayerID != null) {

                        // Without the Plus scope there is no person ID to map, so the mapping step
                        // is skipped. Auto sign-in reports success with a null code. Interactive
                        // sign-in goes on to fetch a server auth code.
                        if (!addPlusScope) {
                            if (isAutoSignIn) {
                                Result result = new Result(0, "Success");
                                signInCallback.onSignIn(result, googlePlayerID, null);
                            } else {
                                getAuthCode(activity, googlePlayerID, signInCallback);
                            }
                            return;
                        }

                        String personId = null;
                        try {
                            Person person = Plus.PeopleApi.getCurrentPerson(googleAPIClient);
                            personId = person.getId();
                            Log.v(TAG, "personId (GooglePlus Id) : " + personId);

                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }

                        // A missing person ID ends the sign-in. The client is signed out without
                        // waiting, and the error is reported right away.
                        if (personId == null) {
                            signOut(new SignOutListener() {

                                @Override
                                public void onSignOut(Result result) {
                                }
                            });

                            String message = "personId (GooglePlus Id) is null or empty";
                            Result errorResult = new Result(65538, message);
                            signInCallback.onSignIn(errorResult, null, null);
                            return;
                        }

                        requestGoogleMapping(activity.getApplicationContext(), personId, googlePlayerID, new GoogleMappingCallback() {

                            @Override
                            public void onReceived(Result result) {
                                if (result.isSuccess()) {
                                    if (isAutoSignIn) {
                                        signInCallback.onSignIn(result, googlePlayerID, null);
                                    } else {
                                        getAuthCode(activity, googlePlayerID, signInCallback);
                                    }

                                } else {
                                    // If mapping fails, the client is signed out without waiting,
                                    // and the mapping failure is passed on unchanged.
                                    signOut(new SignOutListener() {

                                        @Override
                                        public void onSignOut(Result result) {
                                        }
                                    });
                                    signInCallback.onSignIn(result,null,null);
                                }
                            }
                        });
                    } else {
                        String errorMessage = "googlePlayerID is null or empty";
                        Log.e(TAG, errorMessage);
                        Result errorResult = new Result(65538, errorMessage);
                        signInCallback.onSignIn(errorResult, null,null);
                    }
                } else {
                    String errorMessage = "googleAPIClient null or not connected";
                    Log.e(TAG, errorMessage + ". Are you call connectToChannel API? maybe try to googlePlus autoSignIn. but googleAPIClient is modified");
                    Result errorResult = new Result(65538, errorMessage);
                    signInCallback.onSignIn(errorResult, null,null);
                }
            }

            @Override
            public void onConnectionSuspended(int i) {
                Log.d(TAG, "GooglePlus connection is suspended : " + i);
            }
        };

        GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                Log.d(TAG, "GooglePlus connection failed. request connect " + result);

                if (result.hasResolution()) {
                    Log.d(TAG, "result : " + result);
                    if (isAutoSignIn) {
                        // isFirstAutoSignIn is never set back to true in this class, so only the
                        // first SIGN_IN_REQUIRED failure during an auto sign-in, for the life of
                        // this singleton, opens the resolution screen. Any later one, or any other
                        // error code, goes straight to signInCallback as a GOOGLEPLUS_DOMAIN error
                        // carrying the connection error code.
                        if (isFirstAutoSignIn && (ConnectionResult.SIGN_IN_REQUIRED == result.getErrorCode())) {
                            // AutoSignIn 할 경우 이곳으로 올 수도 있다.
                            // 1번만 다시 AutoSignIn을 시도해본다.
                            Log.d(TAG, "isFirstAutoSignIn : true, AutoSignIn Again");
                            isFirstAutoSignIn = false;

                            try {
                                // The outcome of the resolution screen comes back through
                                // onActivityResult with REQUEST_CODE_RESOLVE_ERR and is handled in
                                // requestCodeResolveErr. It is not reported here, so
                                // signInCallback is not called on this path yet.
                                result.startResolutionForResult(activity, REQUEST_CODE_RESOLVE_ERR);
                            } catch (IntentSender.SendIntentException e) {
                                // If the resolution intent cannot be sent, a plain reconnect is
                                // tried. Its outcome comes back through the same listeners.
                                googleAPIClient.connect();
                            }

                        } else {
                            Result errorResult = new Result("GOOGLEPLUS_DOMAIN", result.getErrorCode() , "GooglePlus connection failed. see https://developers.google.com/android/reference/com/google/android/gms/common/ConnectionResult");
                            signInCallback.onSignIn(errorResult, null, null);
                        }
                    } else {
                        try {
                            result.startResolutionForResult(activity, REQUEST_CODE_RESOLVE_ERR);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                            googleAPIClient.connect();
                        }
                    }
                } else {
                    // Without a resolution there is nothing to show the user, so the sign-in fails
                    // at once.
                    Result errorResult = new Result(65538, "GooglePlus connection failed.");
                    signInCallback.onSignIn(errorResult, null,null);
                }
            }
        };

        if (googleAPIClient != null) {
            googleAPIClient.disconnect();
            googleAPIClient = null;
        }

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(onConnectionFailedListener)
                .addApi(Games.API).addScope(Games.SCOPE_GAMES);

        // This must be assigned before connect(). onConnected branches on the field to decide
        // whether to do the Plus person lookup and the ID mapping. It is re-read from
        // GooglePlus.ADD_PLUS_SCOPE on every sign-in.
        addPlusScope = GooglePlus.ADD_PLUS_SCOPE;
        android.util.Log.i("Zalvovan-Google", "addPlusScope " + addPlusScope);
        if (addPlusScope) {
            builder.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN);
        }
        // Every signIn builds a new client and replaces the field. Callbacks that test
        // googleAPIClient therefore see the newest client, not necessarily the one that fired
        // them.
        googleAPIClient = builder.build();

        // connect() returns right away. The result arrives only through connectionCallbacks or
        // onConnectionFailedListener.
        googleAPIClient.connect();
    }

    /**
     * Runs on the thread pool. The Games.signOut result is not awaited. The listener always gets a
     * Success result, whether or not a client was connected.
     */
    private void signOut(final SignOutListener listener) {
        Runnable target = new Runnable() {
            @Override
            public void run() {
                if (googleAPIClient != null && googleAPIClient.isConnected()) {
                    try {
                        PendingResult<Status> pendingResultStatus = Games.signOut(googleAPIClient);
                        Log.v(TAG, "pendingResultStatus : " + pendingResultStatus);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                    googleAPIClient.disconnect();

                    if (listener != null) {
                        Result result = new Result(0, "Success");
                        listener.onSignOut(result);
                    }
                } else {
                    Log.d(TAG, "GooglePlus not connected");
                    if (listener != null) {
                        Result result = new Result(0, "Success");
                        listener.onSignOut(result);
                    }
                }
            }
        };

        Executor threadPool = ThreadPoolManager.getInstance().getThreadPool();
        threadPool.execute(target);
    }

    /**
     * Finishes a sign-in that was sent to a resolution screen. RESULT_OK only reconnects, and the
     * new onConnected reports through the callback it captured. Cancel and other codes report
     * through the signInCallback field and then clear it, so each of those paths reports at most
     * once. If the field is already null, nothing is reported.
     */
    private void requestCodeResolveErr(int resultCode) {
        if (resultCode == Activity.RESULT_CANCELED) {
            String message = "Try googlePlus login, but user canceled.";
            Log.d(TAG, message);
            if (signInCallback != null) {
                Result errorResult = new Result(131073, message);
                signInCallback.onSignIn(errorResult,null,null);
                signInCallback = null;
            }
        } else if (Activity.RESULT_OK == resultCode) {
            if (googleAPIClient == null) {
                Log.e(TAG, "googleAPIClient is null");
            } else {
                // This reconnects the client built by the latest signIn. The success or failure of
                // that attempt arrives again through its connection callbacks.
                googleAPIClient.connect();
            }
        } else {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("see https://developer.android.com/reference/com/google/android/gms/games/GamesActivityResultCodes.html");
            stringBuffer.append("\n\nRESULT_APP_MISCONFIGURED(10004 (0x00002714))\n");
            stringBuffer.append("Result code sent back to the calling Activity when the game is not properly configured to access the Games service. Developers should check the logs for more details.");
            stringBuffer.append("\nRESULT_LICENSE_FAILED(10003 (0x00002713))\n");
            stringBuffer.append("Result code sent back to the calling Activity when the game is not licensed to the user.");
            stringBuffer.append("\nRESULT_NETWORK_FAILURE(10006 (0x00002716))\n");
            stringBuffer.append("Result code sent back to the calling Activity when the server request resulted in a network error.");
            stringBuffer.append("\nRESULT_RECONNECT_REQUIRED(10001 (0x00002711))\n");
            stringBuffer.append("Result code sent back to the calling Activity when a reconnect is required.");
            stringBuffer.append("\n\nThe GoogleApiClient is in an inconsistent state and must reconnect to the service to resolve the issue. Further calls to the service using the current connection are unlikely to succeed.");
            stringBuffer.append("\nRESULT_SIGN_IN_FAILED(10002 (0x00002712))\n");
            stringBuffer.append("Result code sent back to the calling Activity when the server request resulted in a network error.");

            Log.e(TAG, stringBuffer.toString());
            if (signInCallback != null) {
                Result errorResult = new Result("GOOGLEPLUS_DOMAIN", resultCode, stringBuffer.toString());
                signInCallback.onSignIn(errorResult,null,null);
                signInCallback = null;
            }
        }
    }

    /**
     * Delivers friend results on the UI thread. With no current activity, it calls the listener
     * directly on the current thread.
     */
    private void responseRequestFriends(final GooglePlus.RequestFriendsListener requestFriendsListener, final Result result, final List<GooglePlus.GooglePlusProfile> appBuddyList, final List<GooglePlus.GooglePlusProfile> buddyList) {
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.w(TAG, "activity is null");
            requestFriendsListener.onReceived(result, appBuddyList, buddyList);
            return;
        }

        Runnable target = new Runnable() {
            @Override
            public void run() {
                requestFriendsListener.onReceived(result, appBuddyList, buddyList);
            }
        };

        activity.runOnUiThread(target);
    }

    /**
     * Sorts friends by whether the auth server knows them. For example, with keys A and B and a
     * reply that maps only A to p1, appBuddyList holds A with player ID p1 and buddyList holds B.
     */
    private void requestProfiles(final Map<String, GooglePlus.GooglePlusProfile> googlePlusProfileMap, final GooglePlus.RequestFriendsListener requestFriendsListener) {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        String authUrl = sessionImpl.getUrl("authUrl");
        String playerId = sessionImpl.getPlayerID();
        String channelCode = getCode();
        String gameCode = Configuration.getGameCode();
        String gameToken = sessionImpl.getGameToken();

        HttpAsyncTask.HttpAsyncTaskListener httpListener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String data) {
                if (result.isSuccess()) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        int resultCode = jsonObject.optInt("resultCode", -1);
                        String resultMessage = jsonObject.getString("resultMessage");

                        if (200 != resultCode) {
                            Result errorResult = new Result(65538, "auth server error. resultCode : " + resultCode + ", resultMessage : " + resultMessage);
                            responseRequestFriends(requestFriendsListener, errorResult, null, null);
                        } else {
                            JSONObject resultData = jsonObject.getJSONObject("resultData");
                            int count = resultData.optInt("count", -1);
                            Log.v(TAG, "player count : " + count);
                            JSONArray playersJSONArray = resultData.getJSONArray("players");

                            List<GooglePlus.GooglePlusProfile> buddyList = new ArrayList<>();
                            List<GooglePlus.GooglePlusProfile> appBuddyList = new ArrayList<>();

                            Map<String, String> zalvovanProfileMap = new HashMap<>();
                            for (int i = 0; i < playersJSONArray.length(); i++) {
                                JSONObject playerJSONObject = playersJSONArray.getJSONObject(i);
                                String playerID = playerJSONObject.optString("playerId");
                                // The Google+ ID is read under the getIdKey() name. Entries
                                // missing it or playerId are skipped, and those friends land in
                                // buddyList.
                                String googlePlusID = playerJSONObject.optString(getIdKey());

                                if (false == TextUtils.isEmpty(playerID) && false == TextUtils.isEmpty(googlePlusID)) {
                                    zalvovanProfileMap.put(googlePlusID, playerID);
                                }
                            }

                            Iterator<String> googlePlusKeySet = googlePlusProfileMap.keySet().iterator();
                            while (googlePlusKeySet.hasNext()) {
                                String googlePlusID = googlePlusKeySet.next();
                                GooglePlus.GooglePlusProfile profile = googlePlusProfileMap.get(googlePlusID);
                                if (zalvovanProfileMap.containsKey(googlePlusID)) {
                                    profile.setPlayerID(zalvovanProfileMap.get(googlePlusID));
                                    appBuddyList.add(profile);
                                } else {
                                    buddyList.add(profile);
                                }
                            }

                            Log.v(TAG, "googlePlusProfileList : " + appBuddyList + "\nbuddyList: " + buddyList);
                            // This reports the number of friends without a Zalvovan player ID.
                            ZalvovanLog.getBuddyList(buddyList.size(), 0, getCode());

                            Result successResult = new Result(0, "Success");
                            responseRequestFriends(requestFriendsListener, successResult, appBuddyList, buddyList);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result errorResult = new Result(196613, e.getMessage());
                        responseRequestFriends(requestFriendsListener, errorResult, null, null);
                    }
                } else {
                    responseRequestFriends(requestFriendsListener, result, null, null);
                }
            }
        };

        List<String> googlePlusIDList = new ArrayList<>(googlePlusProfileMap.keySet());
        ChannelNetwork.profiles(authUrl, playerId, channelCode, gameCode, googlePlusIDList, gameToken, httpListener);
    }


    /**
     * Holder idiom: the instance is created on first call. JVM class initialisation makes that
     * creation happen once, even across threads.
     */
    public static GooglePlusImpl getInstance() {
        return GooglePlusImplHolder.instance;
    }

    private static class GooglePlusImplHolder {
        final static GooglePlusImpl instance = new GooglePlusImpl();
    }
}
