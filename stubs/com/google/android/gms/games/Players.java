// Stand-in for Google Play services: the Play Games player API.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.PlayServicesDevice;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class Players {
    public static class LoadPlayersResult implements Result {
        private final PlayerBuffer players;

        LoadPlayersResult(PlayerBuffer players) {
            this.players = players;
        }

        @Override
        public Status getStatus() {
            return new Status(0);
        }

        public PlayerBuffer getPlayers() {
            return players;
        }
    }

    public Intent getPlayerSearchIntent(GoogleApiClient client) {
        PlayServicesDevice.check(client, Games.API);
        return new Intent("com.google.android.gms.games.SEARCH_PLAYERS");
    }

    public Player getCurrentPlayer(GoogleApiClient client) {
        return PlayServicesDevice.check(client, Games.API);
    }

    public String getCurrentPlayerId(GoogleApiClient client) {
        return PlayServicesDevice.check(client, Games.API).getPlayerId();
    }

    /**
     * The device keeps no cache, so a load answers with the first page: at most pageSize of the
     * recently played players.
     */
    public PendingResult<LoadPlayersResult> loadRecentlyPlayedWithPlayers(GoogleApiClient client, int pageSize, boolean forceReload) {
        PlayServicesDevice.check(client, Games.API);
        List<Player> players = PlayServicesDevice.getRecentlyPlayed();
        return new PendingResult<>(new LoadPlayersResult(new PlayerBuffer(players.subList(0, Math.min(pageSize, players.size())))));
    }

    Players() { }
}
