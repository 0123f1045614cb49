/*
 * Tests the Google sign-in bridge on top of AppTestBase. Each test drives entry points on
 * NMGGoogleUnity, GooglePlusImpl or StarwarsActivity against PlayServicesDevice. It then checks
 * the Unity messages, the ID and auth code stored by ChannelDataManager, and the auth server's
 * printed request bodies. The sign-in work finishes on the SDK pool and main looper, so reply
 * records the message count, runs the job, and settles until one more message exists. Results from
 * listener-based calls collect in results, and tests wait on its size through settleUntil, reading
 * entries by position.
 */
package com.zalvovan.googleplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.google.android.gms.PlayServicesDevice;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.Plus;
import com.zalvovan.AppTestBase;
import com.zalvovan.GooglePlus;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.starwars.StarwarsActivity;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.unity.NMGGoogleUnity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import authserver.AuthServer;

public class GooglePlusTest extends AppTestBase {
    /**
     * Filled by listeners in the order they report; tests index it by position, so each wait
     * targets the next expected size.
     */
    private final List<Result> results = new ArrayList<>();

    @Before
    public void resetDevice() {
        // Device state and the plus scope flag are reset so each test starts with no player and
        // without Plus.API, whatever an earlier test set.
        PlayServicesDevice.reset();
        GooglePlus.setAddPlusScope(false);
    }

    /** settle() until done: it may return while a pool task is still being handed to a thread. */
    private void settleUntil(Callable<Boolean> done) throws Exception {
        // Gives up silently after 100 settle rounds; the caller's next assertion then reports what
        // did not happen.
        for (int i = 0; i < 100 && !done.call(); i++) settle();
    }

    /** The next Unity message for a job started now. */
    private JSONObject reply(Runnable job) throws Exception {
        // The count is taken before the job runs, so a new reply is recognised even when it
        // matches an earlier message.
        int sent = messages().size();
        job.run();
        settleUntil(() -> messages().size() > sent);
        return lastMessage();
    }

    /** Signs the player in through the Unity bridge. */
    private JSONObject signIn(String gamesId) throws Exception {
        PlayServicesDevice.setPlayer(gamesId, "Luke", "http://img/" + gamesId);
        return reply(() -> NMGGoogleUnity.nmg_google_authenticate(1)).getJSONObject("result");
    }

    private String storedId() {
        return ChannelDataManager.getConnectedChannelID(activity, "GooglePlus");
    }

    private String storedCode() {
        return ChannelDataManager.getChannelToken(activity, "GooglePlus");
    }

    private GoogleApiClient client() {
        return GooglePlus.getGoogleAPIClient();
    }

    private IntentForResult nextScreen() {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void authenticateStoresGamesIdAndFreshAuthCode() throws Exception {
        // Signing in again with the same games ID must still replace the stored auth code with a
        // different one.
        assertEquals(0, signIn("g1").getInt("code"));
        assertEquals(1, lastMessage().getInt("handlerNum"));
        assertEquals("g1", storedId());
        String first = storedCode();
        assertNotNull(first);
        signIn("g1");
        assertNotNull(storedCode());
        assertNotEquals(first, storedCode());
    }

    @Test
    public void authenticateWithoutPlayerGoesThroughResolution() throws Exception {
        // With no player, authenticate opens the resolution screen instead of replying; the reply
        // on handler 2 comes only after that screen's result is delivered to the activity.
        NMGGoogleUnity.nmg_google_authenticate(2);
        settle();
        IntentForResult screen = nextScreen();
        assertEquals(GooglePlusImpl.REQUEST_CODE_RESOLVE_ERR, screen.requestCode);
        PlayServicesDevice.setPlayer("g1", "Luke", null);
        JSONObject reply = reply(() -> shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null));
        assertEquals(2, reply.getInt("handlerNum"));
        assertEquals(0, reply.getJSONObject("result").getInt("code"));
        assertEquals("g1", storedId());

        // With the player removed again, cancelling the resolution replies on handler 3 with code
        // 131073 instead of 0.
        PlayServicesDevice.setPlayer(null, null, null);
        NMGGoogleUnity.nmg_google_authenticate(3);
        settle();
        reply = reply(() -> shadowOf(activity).receiveResult(nextScreen().intent, Activity.RESULT_CANCELED, null));
        assertEquals(3, reply.getInt("handlerNum"));
        assertEquals(131073, reply.getJSONObject("result").getInt("code"));
    }

    @Test
    public void authenticateReportsMissingMetaDataAndUnavailableServices() throws Exception {
        // The package's mutable ApplicationInfo is edited in place. Its metaData is swapped for a
        // copy lacking only the client ID and secret, so the message must name those two and not
        // the app ID.
        ApplicationInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        Bundle metaData = info.metaData;
        info.metaData = new Bundle(metaData);
        info.metaData.remove(GooglePlusImpl.GOOGLE_CLIENT_ID);
        info.metaData.remove(GooglePlusImpl.GOOGLE_CLIENT_SECRET);
        String message = signIn("g1").getString("message");
        // The original metaData is put back right after the call, before any assertion can throw.
        info.metaData = metaData;
        assertTrue(message, message.contains("clientID not found") && message.contains("clientSecret not found"));
        assertFalse(message.contains("appID not found"));

        // With services missing, the reply carries the ConnectionResult code in the
        // GOOGLEPLUS_DOMAIN domain and nothing is stored. The count of two messages is one per
        // signIn in this test.
        PlayServicesDevice.setAvailability(ConnectionResult.SERVICE_MISSING);
        JSONObject result = signIn("g1");
        assertEquals("GOOGLEPLUS_DOMAIN", result.getString("domain"));
        assertEquals(ConnectionResult.SERVICE_MISSING, result.getInt("code"));
        assertEquals(2, messages().size());
        assertNull(storedId());
    }

    @Test
    public void plusScopeAddsPlusApiAndMapsPlusIdOnce() throws Exception {
        NMGGoogleUnity.nmg_google_setAddPlusScope(true);
        assertTrue(NMGGoogleUnity.nmg_google_getAddPlusScope());
        PlayServicesDevice.setPlusId("+luke");
        // Two sign-ins with the same plus ID print exactly one googleMapping request, pairing
        // +luke with g1.
        signIn("g1");
        assertEquals(0, signIn("g1").getInt("code"));
        assertTrue(client().hasConnectedApi(Plus.API));
        List<String> mappings = printed("AuthServer /auth/googleMapping ");
        assertEquals(1, mappings.size());
        JSONObject mapping = new JSONObject(mappings.get(0));
        assertEquals("+luke", mapping.getString("plusId"));
        assertEquals("g1", mapping.getString("gamesId"));

        // The auth server has +luke mapped to g1 already.
        JSONObject result = signIn("g2");
        // g2 fails with 65538 and a message containing 409; settleUntil waits because the client's
        // disconnect can come after the reply.
        assertEquals(65538, result.getInt("code"));
        assertTrue(result.getString("message").contains("409"));
        settleUntil(() -> !client().isConnected());
        assertFalse(client().isConnected());

        // With the scope off, the same g2 signs in with code 0 and Plus.API is not connected.
        NMGGoogleUnity.nmg_google_setAddPlusScope(false);
        assertFalse(NMGGoogleUnity.nmg_google_getAddPlusScope());
        assertEquals(0, signIn("g2").getInt("code"));
        assertFalse(client().hasConnectedApi(Plus.API));
    }

    @Test
    public void requestMyProfileSendsSignedInProfile() throws Exception {
        // Before any sign-in the reply arrives at once, since it is read without settling, with
        // code 196609 and a null googleProfile.
        NMGGoogleUnity.nmg_google_requestMyProfile(4);
        assertEquals(196609, lastMessage().getJSONObject("result").getInt("code"));
        assertTrue(lastMessage().isNull("googleProfile"));

        signIn("g1");
        NMGGoogleUnity.nmg_google_requestMyProfile(5);
        assertEquals(5, lastMessage().getInt("handlerNum"));
        JSONObject profile = lastMessage().getJSONObject("googleProfile");
        // The profile joins the session's player ID with the Google player's ID, name and image
        // URL set in signIn.
        assertEquals(SessionImpl.getInstance().getPlayerID(), profile.getString("playerId"));
        assertEquals("g1", profile.getString("googleId"));
        assertEquals("Luke", profile.getString("nickname"));
        assertEquals("http://img/g1", profile.getString("profileImageUrl"));
    }

    @Test
    public void requestFriendsSplitsRecentPlayersByAuthServer() throws Exception {
        signIn("g1");
        SessionImpl session = SessionImpl.getInstance();
        // Links the friend f1 to this game's player on the auth server.
        GooglePlusImpl.getInstance().setChannel(session.getPlayerID(), "f1", session.getGameToken(), (result, ids) -> results.add(result));
        // Waits for the setChannel result so f1 is linked before friends are requested.
        settleUntil(() -> results.size() == 1);
        PlayServicesDevice.addRecentlyPlayedPlayer("f1", "Han", "http://img/f1");
        PlayServicesDevice.addRecentlyPlayedPlayer("f2", "Leia", "http://img/f2");
        // f1 is linked on the auth server, so it lands in the app list with this game's player ID;
        // f2 is not linked and lands in the non-app list.
        JSONObject reply = reply(() -> NMGGoogleUnity.nmg_google_requestFriends(6));
        assertEquals(0, reply.getJSONObject("result").getInt("code"));
        JSONArray app = reply.getJSONArray("appFriendProfileList");
        JSONArray nonApp = reply.getJSONArray("nonAppFriendProfileList");
        assertEquals(1, app.length());
        assertEquals("f1", app.getJSONObject(0).getString("googleId"));
        assertEquals(session.getPlayerID(), app.getJSONObject(0).getString("playerId"));
        assertEquals(1, nonApp.length());
        assertEquals("Leia", nonApp.getJSONObject(0).getString("nickname"));

        // With the auth server stopped, the request fails with a nonzero code and both lists null.
        // The server is restarted before any assertion can throw.
        AuthServer.stop();
        reply = reply(() -> NMGGoogleUnity.nmg_google_requestFriends(7));
        startAuthServer();
        assertNotEquals(0, reply.getJSONObject("result").getInt("code"));
        assertTrue(reply.isNull("appFriendProfileList") && reply.isNull("nonAppFriendProfileList"));
    }

    @Test
    public void autoSignInOpensResolutionOnlyOnce() throws Exception {
        // Three autoSignIn rounds share one listener. The first, with a player, succeeds and
        // stores g1. The second, with none, opens the resolution screen and reports nothing until
        // the screen is cancelled. The third opens no screen.
        Session.ChannelSignInListener listener = (result, channelName) -> results.add(result);
        PlayServicesDevice.setPlayer("g1", "Luke", null);
        GooglePlusImpl.getInstance().autoSignIn(listener);
        settle();
        assertEquals(0, results.get(0).getCode());
        assertEquals("g1", storedId());

        PlayServicesDevice.setPlayer(null, null, null);
        GooglePlusImpl.getInstance().autoSignIn(listener);
        settle();
        IntentForResult screen = nextScreen();
        assertEquals(GooglePlusImpl.REQUEST_CODE_RESOLVE_ERR, screen.requestCode);
        // Still one result: while the resolution screen is open, the second round has not
        // reported.
        assertEquals(1, results.size());
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        GooglePlusImpl.getInstance().autoSignIn(listener);
        settle();
        assertNull(nextScreen());
        // results[1] is the cancelled resolution's 131073; results[2] is the third round's
        // SIGN_IN_REQUIRED.
        assertEquals(131073, results.get(1).getCode());
        assertEquals(ConnectionResult.SIGN_IN_REQUIRED, results.get(2).getCode());
    }

    @Test
    public void setChannelSendsAuthCodeAndSignOutClearsIt() throws Exception {
        signIn("g1");
        SessionImpl session = SessionImpl.getInstance();
        Session.ConnectToChannelListener listener = (result, ids) -> results.add(result);
        // The first setChannel uses the real game token and is accepted with 0. The second uses a
        // bad token and is rejected with 65538 and a message containing resultCode : 401.
        GooglePlusImpl.getInstance().setChannel(session.getPlayerID(), "g1", session.getGameToken(), listener);
        settleUntil(() -> results.size() == 1);
        GooglePlusImpl.getInstance().setChannel(session.getPlayerID(), "g1", "bad token", listener);
        settleUntil(() -> results.size() == 2);
        // Only the first printed setChannel body is checked. It carries the stored auth code, the
        // Google user ID, and the client ID, secret and app ID under these exact keys.
        JSONObject sent = new JSONObject(printed("AuthServer /auth/setChannel ").get(0));
        assertEquals(storedCode(), sent.getString("googleAuthCode"));
        assertEquals("g1", sent.getString("googleUserId"));
        assertEquals("starwars-web-client.apps.example", sent.getString("googleClientId"));
        assertEquals("starwars-client-secret", sent.getString("googleClientSercret"));
        assertEquals("100000000001", sent.getString("googleAppId"));
        assertEquals(0, results.get(0).getCode());
        assertEquals(65538, results.get(1).getCode());
        assertTrue(results.get(1).getMessage().contains("resultCode : 401"));

        // Sign-out reports 0, clears both stored values and disconnects the client.
        GooglePlusImpl.getInstance().signOut(results::add);
        settleUntil(() -> results.size() == 3);
        assertEquals(0, results.get(2).getCode());
        assertNull(storedId());
        assertNull(storedCode());
        assertFalse(client().isConnected());
    }

    @Test
    public void isGoogleDisconnectedWhenSignedOutOrReconnectRequired() throws Exception {
        signIn("g1");
        // The result follows the device: removing the player alone makes it true, without any
        // further bridge call.
        assertFalse(StarwarsActivity.IsGoogleDisconnected());
        PlayServicesDevice.setPlayer(null, null, null);
        assertTrue(StarwarsActivity.IsGoogleDisconnected());

        signIn("g1");
        StarwarsActivity.ShowAchievement();
        IntentForResult screen = nextScreen();
        // The achievements screen is started with the client's hashCode as request code. Returning
        // RESULT_RECONNECT_REQUIRED makes the next check true once, and the check after that reads
        // false.
        assertEquals(client().hashCode(), screen.requestCode);
        shadowOf(activity).receiveResult(screen.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertTrue(StarwarsActivity.IsGoogleDisconnected());
        assertFalse(StarwarsActivity.IsGoogleDisconnected());

        GooglePlusImpl.getInstance().signOut(results::add);
        settleUntil(() -> !results.isEmpty());
        assertTrue(StarwarsActivity.IsGoogleDisconnected());
    }

    @Test
    public void achievementsAndScoresReachServicesOnlyWhenConnected() throws Exception {
        // Before sign-in, neither an unlock nor a score reaches the device.
        StarwarsActivity.UnlockAchievement("a1");
        StarwarsActivity.SubmitScoreToLeaderboard("l1", 5);
        assertTrue(PlayServicesDevice.unlockedAchievements.isEmpty() && PlayServicesDevice.leaderboardScores.isEmpty());

        signIn("g1");
        StarwarsActivity.UnlockAchievement("a1");
        StarwarsActivity.IncrementAchievement("a2", 2);
        StarwarsActivity.SetStepAchievement("a3", 4);
        StarwarsActivity.SubmitScoreToLeaderboard("l1", 100);
        // After sign-in, unlocks land in a set, both increment and set-step land as step counts
        // per ID, and scores are kept as long.
        assertEquals(Set.of("a1"), PlayServicesDevice.unlockedAchievements);
        assertEquals(Map.of("a2", 2, "a3", 4), PlayServicesDevice.achievementSteps);
        assertEquals(Map.of("l1", 100L), PlayServicesDevice.leaderboardScores);

        StarwarsActivity.ShowLeaderboard("l1");
        // ShowLeaderboard starts a screen carrying the leaderboard ID in the leaderboardId extra.
        assertEquals("l1", nextScreen().intent.getStringExtra("leaderboardId"));
    }

    @Test
    public void prepareRecordingOpensOverlayOnlyWhenHidden() throws Exception {
        // Capture support alone is not enough: recording becomes available only after sign-in.
        PlayServicesDevice.setCaptureSupported(true);
        assertFalse(StarwarsActivity.IsRecordingAvailable());
        signIn("g1");
        assertTrue(StarwarsActivity.IsRecordingAvailable());

        // PrepareRecording starts a screen with request code 777 only while the overlay is hidden;
        // with it visible, no screen is started.
        PlayServicesDevice.setOverlayVisible(true);
        StarwarsActivity.PrepareRecording();
        settle();
        assertNull(nextScreen());
        PlayServicesDevice.setOverlayVisible(false);
        StarwarsActivity.PrepareRecording();
        settle();
        assertEquals(777, nextScreen().requestCode);
    }
}
