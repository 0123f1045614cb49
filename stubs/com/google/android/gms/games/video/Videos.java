// Stand-in for Google Play services: the Play Games video capture API.
package com.google.android.gms.games.video;

import android.content.Intent;

import com.google.android.gms.PlayServicesDevice;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

public final class Videos {
    public static class CaptureState {
        private final boolean overlayVisible;

        CaptureState(boolean overlayVisible) {
            this.overlayVisible = overlayVisible;
        }

        public boolean isOverlayVisible() {
            return overlayVisible;
        }
    }

    public static class CaptureStateResult implements Result {
        private final CaptureState captureState;

        CaptureStateResult(CaptureState captureState) {
            this.captureState = captureState;
        }

        @Override
        public Status getStatus() {
            return new Status(0);
        }

        public CaptureState getCaptureState() {
            return captureState;
        }
    }

    public boolean isCaptureSupported(GoogleApiClient client) {
        PlayServicesDevice.check(client, Games.API);
        return PlayServicesDevice.isCaptureSupported();
    }

    public PendingResult<CaptureStateResult> getCaptureState(GoogleApiClient client) {
        PlayServicesDevice.check(client, Games.API);
        return new PendingResult<>(new CaptureStateResult(new CaptureState(PlayServicesDevice.isOverlayVisible())));
    }

    public Intent getCaptureOverlayIntent(GoogleApiClient client) {
        PlayServicesDevice.check(client, Games.API);
        return new Intent("com.google.android.gms.games.SHOW_CAPTURE_OVERLAY");
    }

    public Videos() { }
}
