// Stand-in for Google Play services: the Play Games achievement API, kept on the device.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.PlayServicesDevice;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Achievements {
    public void unlock(GoogleApiClient client, String id) {
        PlayServicesDevice.check(client, Games.API);
        PlayServicesDevice.unlockedAchievements.add(id);
    }

    public void increment(GoogleApiClient client, String id, int numSteps) {
        PlayServicesDevice.check(client, Games.API);
        PlayServicesDevice.achievementSteps.merge(id, numSteps, Integer::sum);
    }

    /** Steps never go down: a lower number leaves them as they are. */
    public void setSteps(GoogleApiClient client, String id, int numSteps) {
        PlayServicesDevice.check(client, Games.API);
        PlayServicesDevice.achievementSteps.merge(id, numSteps, Math::max);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        PlayServicesDevice.check(client, Games.API);
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }

    Achievements() { }
}
