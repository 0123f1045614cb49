/*
 * Drives the Facebook bridge the way Unity would. Each test calls a request method such as signIn,
 * then passes the matching on-callback the JSON that Unity would send back. It then checks the
 * listener results, the channel ID and token kept by ChannelDataManager, and the printed messages
 * and requests. Linking and profile lookups go to the local AuthServer, so an ID linked earlier in
 * a test changes what later sign-ins report.
 */
package com.zalvovan.unity.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalvovan.AppTestBase;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.storage.ChannelDataManager;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import authserver.AuthServer;

public class FacebookImplTest extends AppTestBase {
    private final FacebookImpl facebook = FacebookImpl.getInstance();
    /**
     * Filled by connect, where each call appends its result and then its player IDs. Call n
     * (counting from 0) puts its result at index 2n and its IDs at 2n+1, so the third call's IDs
     * are at index 5.
     */
    private final List<Object> heard = new ArrayList<>();
    private final Session.ConnectToChannelListener connect = (result, playerIds) -> {
        heard.add(result);
        heard.add(playerIds);
    };

    /**
     * Builds the JSON handed to the callbacks, with detailCode 3 and a token derived from the ID.
     * For example, answer(0, "F1") carries userID F1 and token T-F1, which the tests then expect
     * to find stored.
     */
    private static String answer(int code, String userID) {
        return "{\"result\":{\"domain\":\"FACEBOOK\",\"code\":" + code + ",\"detailCode\":3,\"message\":\"m\"},"
                + "\"userID\":\"" + userID + "\",\"token\":\"T-" + userID + "\"}";
    }

    private Result result(int index) {
        return (Result) heard.get(index);
    }

    /**
     * The Facebook channel ID kept on the device, or null after a failed sign-in or a sign-out.
     */
    private String stored() {
        return ChannelDataManager.getConnectedChannelID(activity, "Facebook");
    }

    @Test
    public void initializeReachesUnityAtStart() {
        assertEquals(List.of(""), printed("UnitySendMessage NMFBGameObject Initialize "));
    }

    @Test
    public void signInLinksThePlayerAndLogsTheVersionOnce() {
        // Clearing the stored version makes the first sign-in log it, while the second sign-in
        // below must not log it again.
        FacebookDataManager.setVersion(activity, null);
        String playerId = SessionImpl.getInstance().getPlayerID();
        facebook.signIn(connect);
        facebook.onSignIn(answer(0, "F1"));
        settle();
        assertEquals(1, printed("UnitySendMessage NMFBGameObject SignIn").size());
        assertEquals("F1", stored());
        assertEquals("T-F1", ChannelDataManager.getChannelToken(activity, "Facebook"));
        assertTrue(result(0).isSuccess());
        // F1 is not linked to any player yet, so the sign-in succeeds with an empty list of player
        // IDs.
        assertEquals(List.of(), heard.get(1));

        // Links F1 to the current player on AuthServer; this is the second call, so it fills
        // entries 2 and 3 of heard.
        facebook.setChannel(playerId, "F1", SessionImpl.getInstance().getGameToken(), connect);
        settle();
        assertTrue(result(2).isSuccess());

        facebook.signIn(connect);
        facebook.onSignIn(answer(0, "F1"));
        settle();
        // The third callback now finds the link made by setChannel and reports the current player.
        assertEquals(List.of(playerId), heard.get(5));
        // AuthServer prints each request with its path, so this counts the /log posts across both
        // sign-ins.
        List<String> logs = printed("AuthServer /log ");
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).contains(FacebookImpl.VERSION));
    }

    @Test
    public void failedOrUnreadableSignInStoresNothing() {
        facebook.signIn(connect);
        // A failing code from Unity is passed on together with its detail code, and no player IDs
        // come back.
        facebook.onSignIn(answer(5, "F9"));
        assertEquals(5, result(0).getCode());
        assertEquals(3, result(0).getDetailCode());
        assertEquals(List.of(), heard.get(1));

        facebook.signIn(connect);
        // An answer with code 0 but no userID or token still fails, with a code of its own, and no
        // ID is stored.
        facebook.onSignIn("{\"result\":{\"domain\":\"FACEBOOK\",\"code\":0}}");
        assertEquals(196613, result(2).getCode());
        assertNull(stored());
    }

    @Test
    public void autoSignInAndSignOut() {
        List<Object> outcome = new ArrayList<>();
        // Records the channel name and code given to each listener, so the order of both outcomes
        // can be checked at the end.
        facebook.autoSignIn((result, channelName) -> outcome.add(channelName + " " + result.getCode()));
        facebook.onAutoSignIn(answer(0, "F2"));
        assertEquals("F2", stored());

        facebook.signOut(result -> outcome.add("out " + result.getCode()));
        facebook.onSignOut(answer(0, ""));
        assertEquals(List.of("Facebook 0", "out 0"), outcome);
        // Signing out clears both the channel ID and its token.
        assertNull(stored());
        assertNull(ChannelDataManager.getChannelToken(activity, "Facebook"));
        assertEquals(1, printed("UnitySendMessage NMFBGameObject AutoSignIn").size());
        assertEquals(1, printed("UnitySendMessage NMFBGameObject SignOut").size());
    }

    @Test
    public void setChannelErrors() throws Exception {
        // AuthServer refuses setChannel without a channel token (error 4001), so one is stored
        // first and the wrong game token is the only fault.
        ChannelDataManager.setChannelToken(activity, "Facebook", "T");
        facebook.setChannel(SessionImpl.getInstance().getPlayerID(), "F3", "wrong-token", connect);
        settle();
        // AuthServer answers with resultCode 401 and errorCode 4011, and the client reports both
        // numbers in its message under a single result code.
        assertEquals(65538, result(0).getCode());
        assertTrue(result(0).getMessage().contains("errorCode : 4011, resultCode : 401"));

        // With the server down the request cannot connect, which gives a different code; the
        // finally block restarts the server so later tests can still reach it.
        AuthServer.stop();
        try {
            facebook.setChannel(SessionImpl.getInstance().getPlayerID(), "F3", SessionImpl.getInstance().getGameToken(), connect);
            settle();
        } finally {
            startAuthServer();
        }
        assertEquals(65537, result(2).getCode());
    }

    @Test
    public void requestProfiles() throws Exception {
        String playerId = SessionImpl.getInstance().getPlayerID();
        // A channel token is stored so that setChannel passes AuthServer's channel token check and
        // F4 gets linked.
        ChannelDataManager.setChannelToken(activity, "Facebook", "T");
        facebook.setChannel(playerId, "F4", SessionImpl.getInstance().getGameToken(), connect);
        settle();

        // Only F4 is linked, so F5 is left out of the profiles map, and handler number 7 comes
        // back in the message.
        facebook.requestProfiles("[\"F4\",\"F5\"]", 7);
        settle();
        JSONObject message = lastMessage();
        assertEquals(7, message.getInt("handlerNum"));
        assertEquals(0, message.getJSONObject("result").getInt("code"));
        assertEquals("{\"F4\":\"" + playerId + "\"}", message.getJSONObject("profiles").toString());

        // Input that is not a JSON array gives an error code and an empty profiles object.
        facebook.requestProfiles("not json", 8);
        settle();
        message = lastMessage();
        assertEquals(65538, message.getJSONObject("result").getInt("code"));
        assertEquals(0, message.getJSONObject("profiles").length());

        int sent = messages().size();
        // With handler number 0 no message is sent, so the message count stays where it was.
        facebook.requestProfiles("[\"F4\"]", 0);
        settle();
        assertEquals(sent, messages().size());
    }
}
