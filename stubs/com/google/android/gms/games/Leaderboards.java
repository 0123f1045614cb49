// Stand-in for Google Play services: the Play Games leaderboard API, kept on the device.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.PlayServicesDevice;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Leaderboards {
    /** The leaderboard keeps the best (highest) score. */
    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        PlayServicesDevice.check(client, Games.API);
        PlayServicesDevice.leaderboardScores.merge(leaderboardId, score, Math::max);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        PlayServicesDevice.check(client, Games.API);
        return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
    }

    Leaderboards() { }
}
