// Stand-in for Google Play services: the entry point of the Play Games API.
package com.google.android.gms.games;

import com.google.android.gms.PlayServicesDevice;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.video.Videos;

import java.util.UUID;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final Players Players = new Players();
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Videos Videos = new Videos();

    public static class GetServerAuthCodeResult implements Result {
        private final String code;

        GetServerAuthCodeResult(String code) {
            this.code = code;
        }

        @Override
        public Status getStatus() {
            return new Status(0);
        }

        public String getCode() {
            return code;
        }
    }

    /** Signs the player out of the device. */
    public static PendingResult<Status> signOut(GoogleApiClient client) {
        PlayServicesDevice.check(client, API);
        PlayServicesDevice.setPlayer(null, null, null);
        return new PendingResult<>(new Status(0));
    }

    /** @return a new one-time code for the game's server, made for each call */
    public static PendingResult<GetServerAuthCodeResult> getGamesServerAuthCode(GoogleApiClient client, String serverClientId) {
        PlayServicesDevice.check(client, API);
        return new PendingResult<>(new GetServerAuthCodeResult(UUID.randomUUID().toString()));
    }

    private Games() { }
}
