/*
 * Stand-in for the Unity engine's player view (the engine is a host program, not rebuilt here).
 * It holds only what the project calls, and prints what the engine would receive.
 */
package com.unity3d.player;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
    }

    /** Sends a message to a game object's method, as the engine does; here it is printed. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }

    /** Work the engine runs on its own thread. */
    abstract class d implements Runnable {
        d(byte unused) { }

        public abstract void a();

        @Override
        public final void run() {
            a();
        }
    }

    /** The engine's entry for soft-keyboard input: queues a SoftInputAction. */
    public void reportSoftInputStr(String text, int state, boolean close) {
        new SoftInputAction(this, close, text, state).run();
    }

    /** Closes the engine's soft input. */
    static void access$7200(UnityPlayer unityPlayer) {
        InputMethodManager imm = (InputMethodManager) unityPlayer.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(unityPlayer.getWindowToken(), 0);
        System.out.println("UnityPlayer soft input closed by the engine");
    }

    final void nativeSetInputString(String text) {
        System.out.println("UnityPlayer nativeSetInputString " + text);
    }

    final void nativeSoftInputClosed() {
        System.out.println("UnityPlayer nativeSoftInputClosed");
    }
}
