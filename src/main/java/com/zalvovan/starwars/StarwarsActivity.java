/*
 * Extends the Unity player activity with static helpers that all act through the live instance
 * kept in activity. They cover Play Games achievements, leaderboards and video capture, storage
 * and heap queries, the clipboard, a device id, a launcher badge and a purchase-update receiver.
 * onCreate must run before any helper, since they dereference activity. Outside debuggable builds,
 * NmssSa is initialised in onCreate, told of each pause and resume, and driven by the NmssSa_
 * methods; debuggable builds skip it. When a screen opened by ShowAchievement or ShowLeaderboard
 * returns RESULT_RECONNECT_REQUIRED, onActivityResult sets a flag that the next
 * IsGoogleDisconnected call reports and clears.
 */
package com.zalvovan.starwars;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.video.Videos;
import com.zalvovan.Configuration;
import com.zalvovan.GooglePlus;
import com.zalvovan.unity.NMGUnityPlayerActivity;
import com.zalvovan.util.Utils;

import java.io.File;
import java.util.List;
import java.util.UUID;

import nmss.app.NmssSa;

public class StarwarsActivity extends NMGUnityPlayerActivity {
    private static final String tag = "starwars_activity";
    /**
     * Request code of the last Play Games screen started by ShowAchievement or ShowLeaderboard;
     * onActivityResult resets it to 0 after any result.
     */
    private static int requestCode;
    /**
     * Set when that screen returns RESULT_RECONNECT_REQUIRED; IsGoogleDisconnected reads and
     * clears it, so each such result is reported once.
     */
    private static boolean isReconnectRequired;
    /**
     * Read from the app's FLAG_DEBUGGABLE flag in onCreate; when true, every NmssSa call in this
     * class is skipped.
     */
    private static boolean isDebuggable;
    /**
     * The most recently created instance; every static helper that needs a Context or an activity
     * goes through it.
     */
    public static StarwarsActivity activity = null;

    @Override
    protected void onCreate(Bundle bundle) {
        // Stored first so the static helpers work as soon as the instance exists; the statics
        // below are reset because they outlive a recreated activity in the same process.
        activity = this;
        ApplicationInfo ai = getApplicationInfo();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        isDebuggable = (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
        requestCode = 0;
        isReconnectRequired = false;

        if (!isDebuggable) {
            // NmssSa is initialised with this activity, and its detection callback only logs the
            // detection id and message.
            NmssSa.getInstObj().init(this, new NmssSa.DetectCallBack() {
                public void onDetectNotify(int nDetectID, String sMsg) {
                    Log.d(tag, String.format("onDetectNotify: %d, %s", nDetectID, sMsg));
                }
            });
        }

        // On API 21 and later the default theme in Configuration is switched to a fullscreen
        // Material theme, and this happens before super.onCreate runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Configuration.UIVIEW_DEFAULT_THEME = android.R.style.Theme_Material_Light_NoActionBar_Fullscreen;
        // cancelAll removes every notification this app has posted.
        if (nm != null) nm.cancelAll();

        super.onCreate(bundle);
    }

    @Override
    protected void onPause() {
        // In both pause and resume, NmssSa is notified before the superclass handler runs.
        if (!isDebuggable) NmssSa.getInstObj().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (!isDebuggable) NmssSa.getInstObj().onResume();
        AppEventsLogger.activateApp(getApplication());
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // The parameter shadows the static field, hence the class-qualified name. Only a result
        // for the stored code can raise the flag: with 5 stored, a result for 5 carrying
        // RESULT_RECONNECT_REQUIRED sets it, while a result for 777 from PrepareRecording does
        // not.
        if (StarwarsActivity.requestCode == requestCode && responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
            isReconnectRequired = true;
        }

        // Cleared on every result, matching or not, so a later result can only match after a new
        // screen is started.
        StarwarsActivity.requestCode = 0;
        super.onActivityResult(requestCode, responseCode, intent);
    }

    /**
     * Passes the channel user id to NmssSa.run; does nothing in debuggable builds.
     */
    public static void NmssSa_Initialize(String strChannelUserID) {
        if (!isDebuggable) {
            Log.d(tag, String.format("strChannelUserID: %s", strChannelUserID));
            NmssSa.getInstObj().run(strChannelUserID);
        }
    }

    /**
     * Returns NmssSa's value for the challenge, or an empty string in debuggable builds.
     */
    public static String NmssSa_GetCertificationValue(String sChallengeValue) {
        if (!isDebuggable) {
            return NmssSa.getInstObj().getCertValue(sChallengeValue);
        }
        return "";
    }

    /**
     * Reports both authentication outcomes to NmssSa; does nothing in debuggable builds.
     */
    public static void NmssSa_OnCertificationFailed(boolean isNMGAuth, boolean isUserAuth) {
        if (!isDebuggable) {
            NmssSa.getInstObj().detectApkIntgError(isNMGAuth, isUserAuth);
        }
    }

    /**
     * Returns true when a client exists but is not connected, when a Play Games call throws
     * SecurityException, or when a reconnect-required result arrived since the last call. A null
     * client on its own gives false.
     */
    public static boolean IsGoogleDisconnected() {
        boolean result;
        try {
            GoogleApiClient googleClient = GooglePlus.getGoogleAPIClient();
            result = false;
            if (googleClient != null) {
                if (googleClient.isConnected()) {
                    // The returned intent is unused; the call matters only because a
                    // SecurityException from it sends control to the catch, which yields true.
                    Games.Players.getPlayerSearchIntent(googleClient);
                } else {
                    result = true;
                }
            }
        } catch (SecurityException x) {
            result = true;
        }

        result = result || isReconnectRequired;
        // Consumed here, so a second call without a new result no longer sees the flag.
        isReconnectRequired = false;
        return result;
    }

    /**
     * This and the achievement and leaderboard helpers below share one pattern: they act only when
     * a client exists and is connected, and a SecurityException is printed instead of reaching the
     * caller.
     */
    public static void UnlockAchievement(String achievementId) {
        try {
            GoogleApiClient googleClient = GooglePlus.getGoogleAPIClient();
            if (googleClient != null) {
                if (googleClient.isConnected()) {
                    Games.Achievements.unlock(googleClient, achievementId);
                }
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds count steps to an incremental achievement, whereas SetStepAchievement below sets the
     * step total to count.
     */
    public static void IncrementAchievement(String achievementId, int count) {
        try {
            GoogleApiClient googleClient = GooglePlus.getGoogleAPIClient();
            if (googleClient != null) {
                if (googleClient.isConnected()) {
                    Games.Achievements.increment(googleClient, achievementId, count);
                }
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    public static void SetStepAchievement(String achievementId, int count) {
        try {
            GoogleApiClient googleClient = GooglePlus.getGoogleAPIClient();
            if (googleClient != null) {
                if (googleClient.isConnected()) {
                    Games.Achievements.setSteps(googleClient, achievementId, count);
                }
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    public static void SubmitScoreToLeaderboard(String leaderboardId, int score) {
        try {
            GoogleApiClient googleClient = GooglePlus.getGoogleAPIClient();
            if (googleClient != null) {
                if (googleClient.isConnected()) {
                    Games.Leaderboards.submitScore(googleClient, leaderboardId, score);
                }
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing without a connected client; otherwise the screen's result reaches
     * onActivityResult under the stored code.
     */
    public static void ShowAchievement() {
        try {
            GoogleApiClient googleClient = GooglePlus.getGoogleAPIClient();
            if (googleClient != null) {
                if (googleClient.isConnected()) {
                    // The client's hash, made non-negative so that a result comes back, serves as
                    // the request code that onActivityResult matches against.
                    requestCode = googleClient.hashCode() & Integer.MAX_VALUE;
                    activity.startActivityForResult(Games.Achievements.getAchievementsIntent(googleClient), requestCode);
                }
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    public static void ShowLeaderboard(String leaderboardId) {
        try {
            GoogleApiClient googleClient = GooglePlus.getGoogleAPIClient();
            if (googleClient != null) {
                if (googleClient.isConnected()) {
                    // The code is derived the same way as in ShowAchievement, so both screens
                    // share one pending slot, and starting one overwrites the code of the other.
                    requestCode = googleClient.hashCode() & Integer.MAX_VALUE;
                    activity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(googleClient, leaderboardId), requestCode);
                }
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A plain string prefix test of absolute paths: a file under getFilesDir gives true.
     * getAbsolutePath does not resolve ".." segments or symlinks, and it resolves a relative path
     * against the process working directory.
     */
    public static boolean IsPathInternal(String path) {
        File targetFile = new File(path);
        File internalDir = activity.getFilesDir();

        String targetPath = targetFile.getAbsolutePath();
        String internalPath = internalDir.getAbsolutePath();

        Log.d(tag, String.format("target: %s", targetPath));
        Log.d(tag, String.format("base: %s", internalPath));

        return targetPath.startsWith(internalPath);
    }

    /**
     * Internal paths always count as usable; for any other path the answer depends only on whether
     * primary external storage is MEDIA_MOUNTED, not on the path itself.
     */
    public static boolean IsReadWriteEnabled(String path) {
        return IsPathInternal(path) || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Uses getAvailableBytes on API 18 and later, and before that block count times block size,
     * e.g. 25,000 × 4,096 = 102,400,000 bytes. Casting the first operand to long makes the whole
     * product long, so totals above 2^31−1 bytes do not overflow int.
     */
    private static long CalculateAvailableStorageSize(String path) {
        StatFs fs = new StatFs(path);

        Log.d(tag, String.format("api level: %d", Build.VERSION.SDK_INT));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return fs.getAvailableBytes();
        } else {
            return (long) fs.getAvailableBlocks() * fs.getBlockSize();
        }
    }

    /**
     * Returns the heap the VM may still grow into, maxMemory minus totalMemory; e.g. 256 MB − 96
     * MB = 160 MB. Free space inside the already allocated heap is not counted, and the log prints
     * kilobytes.
     */
    public static long GetFreeMemory() {
        long maxMemSize = Runtime.getRuntime().maxMemory();
        long mem = Runtime.getRuntime().totalMemory();
        long size = maxMemSize - mem;

        Log.d(tag, String.format("max mem: %d, used mem: %d, free mem: %d, ", maxMemSize / 1024, mem / 1024, size / 1024));

        return size;
    }

    /**
     * Returns 0 when getFilesDir yields null; otherwise returns the free bytes on that directory's
     * filesystem.
     */
    public static long GetAvailableInternalStorageSize() {
        File internalDir = activity.getFilesDir();
        if (internalDir == null) return  0;
        return CalculateAvailableStorageSize(internalDir.getAbsolutePath());
    }

    /**
     * getExternalFilesDir(null) returns null when external storage is unavailable, and that case
     * returns 0.
     */
    public static long GetAvailableExternalStorageSize() {
        File externalDir = activity.getExternalFilesDir(null);
        if (externalDir == null) return 0;
        return CalculateAvailableStorageSize(externalDir.getAbsolutePath());
    }

    /**
     * The given path only chooses internal or external; the size is measured at this app's own
     * files directory on that side, not at the path.
     */
    public static long GetAvailableStorageSize(String path) {
        boolean isInternal = IsPathInternal(path);
        long size = isInternal ? GetAvailableInternalStorageSize() : GetAvailableExternalStorageSize();
        Log.d(tag, String.format("%s available size: %d", isInternal ? "internal" : "external", size));
        return size;
    }

    /**
     * Replaces the primary clip with the text as plain text under a null label.
     */
    public static void WriteStringToClipboard(String text) {
        ClipboardManager cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cb.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /**
     * Joins Build fields with dots into a device string, takes an identifier from SERIAL,
     * ANDROID_ID or a random UUID, and packs the String hash codes of the two into a UUID.
     */
    public static String GetUDID() {
        StringBuilder sbInfo = new StringBuilder();

        sbInfo.append(Build.BOARD);
        sbInfo.append('.');
        sbInfo.append(Build.BRAND);
        sbInfo.append('.');

        // API 21 and later append the first supported ABI, or nothing if the array is empty; older
        // versions use CPU_ABI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.SUPPORTED_ABIS.length > 0) sbInfo.append(Build.SUPPORTED_ABIS[0]);
        } else {
            // noinspection deprecation
            sbInfo.append(Build.CPU_ABI);
        }

        sbInfo.append('.');
        sbInfo.append(Build.DEVICE);
        sbInfo.append('.');
        sbInfo.append(Build.HARDWARE);
        sbInfo.append('.');
        sbInfo.append(Build.MANUFACTURER);
        sbInfo.append('.');
        sbInfo.append(Build.MODEL);
        sbInfo.append('.');
        sbInfo.append(Build.PRODUCT);

        String device = sbInfo.toString();
        String serial = null;

        // Any exception while reading SERIAL leaves serial null, which sends it to the fallback
        // below.
        try {
            serial = Build.SERIAL;
        } catch (Exception ex) {}

        if (serial == null || serial.isEmpty() || Build.UNKNOWN.equals(serial)) {
            // Newer Android versions hide the serial as Build.UNKNOWN. ANDROID_ID stays the same
            // for this app on this device; only without it does the random fallback make the id
            // differ on every call.
            serial = Utils.getAndroidID(activity);
            if (serial == null || serial.isEmpty()) serial = UUID.randomUUID().toString();
        }

        Log.d(tag, device);
        Log.d(tag, serial);

        // Each int hash becomes one 64-bit half of the UUID by sign extension. A hash of 1 gives
        // 0000000000000001, while a hash of −1 gives ffffffffffffffff. The same device and serial
        // strings therefore always give the same id.
        return new UUID(device.hashCode(), serial.hashCode()).toString();
    }

    /**
     * Broadcasts the badge count with this package name and its launcher activity class to
     * launchers listening for that action. FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped
     * apps get it too, and the class name is an empty string when no launcher activity is found.
     */
    public static void SetApplicationIconBadgeNumber(int number) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        String packageName = activity.getPackageName();

        intent.putExtra("badge_count_package_name", packageName);
        intent.putExtra("badge_count_class_name", GetLauncherActivityName(packageName));
        intent.putExtra("badge_count", number);
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        activity.sendBroadcast(intent);
    }

    /**
     * Queries every launcher activity on the device and returns the name of the first whose
     * package equals packageName, ignoring case; returns an empty string if none matches.
     */
    private static String GetLauncherActivityName(String packageName) {
        Intent openApp = new Intent(Intent.ACTION_MAIN);
        openApp.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> appList = activity.getPackageManager().queryIntentActivities(openApp, 0);
        for (int i = 0; i < appList.size(); i++) {
            ResolveInfo resolveInfo = appList.get(i);
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            String compareApp = activityInfo.applicationInfo.packageName;

            if (compareApp != null && compareApp.equalsIgnoreCase(packageName)) {
                return activityInfo.name;
            }
        }

        return "";
    }

    /**
     * Only a call made while no receiver is registered takes effect; later calls keep the existing
     * receiver and its runnable and drop the new one.
     */
    public static void RegisterIapBroadcastReceiver(Runnable onReceiveEvent) {
        if (IapBroadcastReceiver.Instance == null) {
            IapBroadcastReceiver.Instance = new IapBroadcastReceiver(onReceiveEvent);
            // The receiver is bound to the application context, so it outlives a recreated activity
            // and any later activity can unregister it.
            activity.getApplicationContext().registerReceiver(IapBroadcastReceiver.Instance, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
        }
    }

    /**
     * Does nothing when no receiver is registered; clearing Instance lets a later register call
     * create a fresh receiver.
     */
    public static void UnregisterIapBroadcastReceiver() {
        if (IapBroadcastReceiver.Instance != null) {
            activity.getApplicationContext().unregisterReceiver(IapBroadcastReceiver.Instance);
            IapBroadcastReceiver.Instance = null;
        }
    }

    /**
     * Any exception while fetching the client or checking capture support leaves the result false.
     */
    public static boolean IsRecordingAvailable() {
        boolean captureSupported = false;

        try {
            GoogleApiClient googleClient = GooglePlus.getGoogleAPIClient();
            captureSupported = Games.Videos.isCaptureSupported(googleClient);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return captureSupported;
    }

    /**
     * Fetches the capture state asynchronously; the callback opens the capture overlay only when
     * the query succeeded and the overlay is not already visible. The overlay's result also
     * reaches onActivityResult, which clears any stored Play Games request code.
     */
    public static void PrepareRecording() {
        try {
            final GoogleApiClient googleClient = GooglePlus.getGoogleAPIClient();

            PendingResult<Videos.CaptureStateResult> pr = Games.Videos.getCaptureState(googleClient);
            pr.setResultCallback(new ResultCallback<Videos.CaptureStateResult>() {
                @Override
                public void onResult(@NonNull Videos.CaptureStateResult captureStateResult) {
                    if (captureStateResult.getStatus().isSuccess()) {
                        if (!captureStateResult.getCaptureState().isOverlayVisible()) {
                            Intent intent = Games.Videos.getCaptureOverlayIntent(googleClient);
                            activity.startActivityForResult(intent, 777);
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Type 1 logs as a warning, 2 as an error, and any other value as info.
     */
    public static void DLog(int type, String message) {
        switch (type) {
            case 1: Log.w(tag, message); break;
            case 2: Log.e(tag, message); break;
            default: Log.i(tag, message); break;
        }
    }
}
