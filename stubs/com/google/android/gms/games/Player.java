// Stand-in for Google Play services: a Play Games player.
package com.google.android.gms.games;

public final class Player {
    private final String playerId;
    private final String displayName;
    private final String iconImageUrl;

    public Player(String playerId, String displayName, String iconImageUrl) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.iconImageUrl = iconImageUrl;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }

    @Override
    public String toString() {
        return "Player{" + playerId + ", " + displayName + "}";
    }
}
