// Stand-in for Google Play services: the device's side of it, set by one static call each.
package com.google.android.gms;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the device's Play services hold: availability, the signed-in player, the Plus person, the
 * recently played players, video capture, and the achievement and leaderboard calls it was sent.
 */
public final class PlayServicesDevice {
    /** Unlocked achievement IDs. */
    public static final Set<String> unlockedAchievements = ConcurrentHashMap.newKeySet();
    /** Steps of each incremental achievement. */
    public static final Map<String, Integer> achievementSteps = new ConcurrentHashMap<>();
    /** Best submitted score of each leaderboard. */
    public static final Map<String, Long> leaderboardScores = new ConcurrentHashMap<>();

    private static int availability;
    private static Player player;
    private static String plusId;
    private static final List<Player> recentlyPlayed = new ArrayList<>();
    private static boolean captureSupported;
    private static boolean overlayVisible;
    /** The player ID each connected client signed in with. */
    private static final Map<GoogleApiClient, String> sessions = new WeakHashMap<>();

    static {
        reset();
    }

    /** Back to a device with Play services, no player signed in, and nothing recorded. */
    public static synchronized void reset() {
        availability = ConnectionResult.SUCCESS;
        player = null;
        plusId = null;
        recentlyPlayed.clear();
        captureSupported = false;
        overlayVisible = false;
        sessions.clear();
        unlockedAchievements.clear();
        achievementSteps.clear();
        leaderboardScores.clear();
    }

    /** @param code what isGooglePlayServicesAvailable answers, a ConnectionResult code */
    public static synchronized void setAvailability(int code) {
        availability = code;
    }

    /** Signs a player in on the device; a null id signs the player out. */
    public static synchronized void setPlayer(String id, String displayName, String imageUrl) {
        player = id == null ? null : new Player(id, displayName, imageUrl);
    }

    /** @param id the Google+ ID of the signed-in person, or null */
    public static synchronized void setPlusId(String id) {
        plusId = id;
    }

    public static synchronized void addRecentlyPlayedPlayer(String id, String displayName, String imageUrl) {
        recentlyPlayed.add(new Player(id, displayName, imageUrl));
    }

    public static synchronized void setCaptureSupported(boolean supported) {
        captureSupported = supported;
    }

    public static synchronized void setOverlayVisible(boolean visible) {
        overlayVisible = visible;
    }

    /**
     * For the stand-in's client: signs it in as the current player.
     *
     * @return null when connected, else why it failed
     */
    public static synchronized ConnectionResult connect(GoogleApiClient client) {
        if (availability != ConnectionResult.SUCCESS) return new ConnectionResult(availability, false);
        if (player == null) return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, true);
        sessions.put(client, player.getPlayerId());
        return null;
    }

    /**
     * For the stand-in's API calls.
     *
     * @return the signed-in player
     * @throws IllegalStateException when the client is not connected with the API
     * @throws SecurityException     when its player signed out or changed since it connected
     */
    public static synchronized Player check(GoogleApiClient client, Api api) {
        if (!client.hasConnectedApi(api)) throw new IllegalStateException("GoogleApiClient is not connected with " + api);
        if (player == null || !player.getPlayerId().equals(sessions.get(client))) throw new SecurityException("Not signed in when calling API");
        return player;
    }

    public static synchronized int getAvailability() {
        return availability;
    }

    public static synchronized String getPlusId() {
        return plusId;
    }

    public static synchronized List<Player> getRecentlyPlayed() {
        return new ArrayList<>(recentlyPlayed);
    }

    public static synchronized boolean isCaptureSupported() {
        return captureSupported;
    }

    public static synchronized boolean isOverlayVisible() {
        return overlayVisible;
    }

    private PlayServicesDevice() { }
}
