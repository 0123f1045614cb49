/*
 * Stand-in for the NmssSa security SDK (no registry serves it). It keeps the callback and user id it
 * is given, logs its lifecycle under the tag "NmssSa", and computes certificate values from them.
 */
package nmss.app;

import android.app.Activity;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NmssSa {
    private static final String TAG = "NmssSa";
    /** Detect id reported when the game finds the APK's integrity broken. */
    public static final int DETECT_APK_INTEGRITY = 0x30;

    public interface DetectCallBack {
        void onDetectNotify(int nDetectID, String sMsg);
    }

    private static final NmssSa instance = new NmssSa();
    private DetectCallBack callBack;
    private String channelUserId;

    public static NmssSa getInstObj() {
        return instance;
    }

    public void init(Activity activity, DetectCallBack callBack) {
        this.callBack = callBack;
        Log.i(TAG, "init " + activity.getClass().getName());
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void run(String channelUserId) {
        this.channelUserId = channelUserId;
        Log.i(TAG, "run " + channelUserId);
    }

    /** @return the hex SHA-256 of the challenge and the user id given to run */
    public String getCertValue(String challenge) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((challenge + ":" + channelUserId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void detectApkIntgError(boolean isNMGAuth, boolean isUserAuth) {
        if (callBack != null) {
            callBack.onDetectNotify(DETECT_APK_INTEGRITY, "apk integrity error, nmgAuth: " + isNMGAuth + ", userAuth: " + isUserAuth);
        }
    }
}
