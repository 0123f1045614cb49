/*
 * Relays a soft-input result to the player: when run, it either takes the close path or passes the
 * entered text to native code, and then reports closure when state is 1.
 */
package com.unity3d.player;

final class SoftInputAction extends UnityPlayer.d {

    final UnityPlayer unityPlayer;
    final boolean closeInput;
    final String inputString;
    final int state;

    SoftInputAction(final UnityPlayer unityPlayer, final boolean closeInput,
                    final String inputString, final int state) {
        // Binds the superclass to this player instance, passing a zero byte.
        unityPlayer.super((byte) 0);
        this.unityPlayer = unityPlayer;
        this.closeInput = closeInput;
        this.inputString = inputString;
        this.state = state;
    }

    @Override
    public final void a() {
        // Closing wins: inputString is ignored whenever closeInput is true. With neither a close
        // nor a string, only the state check below applies.
        if (this.closeInput) {
            UnityPlayer.access$7200(this.unityPlayer);
        } else if (this.inputString != null) {
            this.unityPlayer.nativeSetInputString(this.inputString);
        }
        // A state of 1 means the soft input was closed
        if (this.state == 1) {
            this.unityPlayer.nativeSoftInputClosed();
        }
    }
}
