// Stand-in for Google Play services: the players of a load.
package com.google.android.gms.games;

import java.util.Iterator;
import java.util.List;

public final class PlayerBuffer implements Iterable<Player> {
    private final List<Player> players;

    PlayerBuffer(List<Player> players) {
        this.players = players;
    }

    @Override
    public Iterator<Player> iterator() {
        return players.iterator();
    }

    /** Drops the players; the buffer is empty afterwards. */
    public void release() {
        players.clear();
    }
}
