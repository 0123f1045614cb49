/*
 * Tests StarwarsActivity's static entry points and lifecycle hooks, starting from the launch done
 * by AppTestBase. logs reads ShadowLog entries for a tag as the numeric priority followed by the
 * message, e.g. "4 onResume" for Log.INFO. Unity player output is read through
 * AppTestBase.printed. Each test covers one area: NmssSa and app event logging across the
 * lifecycle, soft input, storage and memory sizes, clipboard and UDID, launcher badge broadcasts,
 * the IAP receiver and DLog levels.
 */
package com.zalvovan.starwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.AppTestBase;
import com.zalvovan.Configuration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StarwarsActivityTest extends AppTestBase {

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.type + " " + item.msg);
        return messages;
    }

    @Test
    public void launchRunsNmssSaAndAppEventsThroughTheLifecycle() {
        // Launch alone logs init with the activity's class name and onResume under NmssSa, plus
        // one AppEventsLogger entry; pausing adds onPause as the third NmssSa entry.
        assertEquals(List.of("4 init " + StarwarsActivity.class.getName(), "4 onResume"), logs("NmssSa"));
        assertEquals(android.R.style.Theme_Material_Light_NoActionBar_Fullscreen, Configuration.UIVIEW_DEFAULT_THEME);
        assertEquals(1, logs("AppEventsLogger").size());
        controller.pause();
        assertEquals("4 onPause", logs("NmssSa").get(2));

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted before destroy is gone once this activity and a second launched
        // one have both been torn down.
        nm.notify(1, new Notification());
        controller.stop().destroy();
        Robolectric.buildActivity(StarwarsActivity.class).setup().pause().stop().destroy();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void debuggableBuildSkipsNmssSa() {
        // The launched activity is torn down and the logs cleared first, so only the debuggable
        // launch is measured. With FLAG_DEBUGGABLE set, no NmssSa call logs under either tag, and
        // the certification value is the empty string.
        controller.pause().stop().destroy();
        ShadowLog.clear();
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ActivityController<StarwarsActivity> debug = Robolectric.buildActivity(StarwarsActivity.class).setup();
        StarwarsActivity.NmssSa_Initialize("U1");
        StarwarsActivity.NmssSa_OnCertificationFailed(true, true);
        assertEquals("", StarwarsActivity.NmssSa_GetCertificationValue("C1"));
        debug.pause().stop().destroy();
        assertTrue(logs("NmssSa").isEmpty());
        assertTrue(logs("starwars_activity").isEmpty());
    }

    @Test
    public void nmssSaCertification() {
        // After Initialize, the value for a key is non-empty, the same on repeat, and different
        // for another key.
        StarwarsActivity.NmssSa_Initialize("U1");
        String value = StarwarsActivity.NmssSa_GetCertificationValue("C1");
        assertFalse(value.isEmpty());
        assertEquals(value, StarwarsActivity.NmssSa_GetCertificationValue("C1"));
        assertNotEquals(value, StarwarsActivity.NmssSa_GetCertificationValue("C2"));

        // OnCertificationFailed(true, false) logs at priority 3, Log.DEBUG, with a message
        // starting with onDetectNotify: 48.
        StarwarsActivity.NmssSa_OnCertificationFailed(true, false);
        List<String> logs = logs("starwars_activity");
        assertTrue(logs.get(logs.size() - 1).startsWith("3 onDetectNotify: 48, "));
    }

    @Test
    public void softInputReachesTheEngine() {
        UnityPlayer unityPlayer = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // A report with 0 and false hands the text to nativeSetInputString. A report with 1 and
        // true drops its text and prints the closed notice and nativeSoftInputClosed once each.
        unityPlayer.reportSoftInputStr("hello", 0, false);
        assertEquals(List.of("hello"), printed("UnityPlayer nativeSetInputString "));
        assertTrue(printed("UnityPlayer nativeSoftInputClosed").isEmpty());

        unityPlayer.reportSoftInputStr("ignored", 1, true);
        assertEquals(1, printed("UnityPlayer nativeSetInputString ").size());
        assertEquals(1, printed("UnityPlayer soft input closed").size());
        assertEquals(1, printed("UnityPlayer nativeSoftInputClosed").size());
    }

    @Test
    public void storageAndMemory() {
        File files = activity.getFilesDir();
        File external = activity.getExternalFilesDir(null);
        // registerStats takes total, free and available blocks. With Robolectric's 4096-byte block
        // size, 10 and 20 available blocks give 40960 and 81920 bytes.
        ShadowStatFs.registerStats(files, 100, 50, 10);
        ShadowStatFs.registerStats(external, 100, 50, 20);
        String inside = new File(files, "save.dat").getPath();

        assertTrue(StarwarsActivity.IsPathInternal(inside));
        assertFalse(StarwarsActivity.IsPathInternal(external.getPath()));
        // With external storage removed, only the internal path stays writable; once it is mounted
        // again, the external path is writable too.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(StarwarsActivity.IsReadWriteEnabled(inside));
        assertFalse(StarwarsActivity.IsReadWriteEnabled(external.getPath()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(StarwarsActivity.IsReadWriteEnabled(external.getPath()));

        assertEquals(10L * 4096, StarwarsActivity.GetAvailableInternalStorageSize());
        assertEquals(20L * 4096, StarwarsActivity.GetAvailableExternalStorageSize());
        // GetAvailableStorageSize picks the internal or external figure by the path, in line with
        // IsPathInternal.
        assertEquals(10L * 4096, StarwarsActivity.GetAvailableStorageSize(inside));
        assertEquals(20L * 4096, StarwarsActivity.GetAvailableStorageSize(external.getPath()));
        long free = StarwarsActivity.GetFreeMemory();
        assertTrue(free >= 0 && free <= Runtime.getRuntime().maxMemory());
    }

    @Test
    public void clipboardAndUdid() {
        StarwarsActivity.WriteStringToClipboard("coupon-42");
        ClipboardManager cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("coupon-42", cb.getPrimaryClip().getItemAt(0).getText().toString());

        String udid = StarwarsActivity.GetUDID();
        // The UDID is a lower-case UUID string, the same on every call, whose low 64 bits equal
        // ANDROID_ID's String.hashCode widened to long.
        assertTrue(udid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(udid, StarwarsActivity.GetUDID());
        // The serial is Build.UNKNOWN here, as on newer Android versions, so ANDROID_ID stands in.
        assertEquals(ANDROID_ID.hashCode(), UUID.fromString(udid).getLeastSignificantBits());
    }

    @Test
    public void badgeNumberIsBroadcastForTheLauncherActivity() {
        StarwarsActivity.SetApplicationIconBadgeNumber(5);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the latest broadcast is checked. It names the package, the launcher activity's
        // class and the count.
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", intent.getAction());
        assertEquals("com.zalvovan.starwars", intent.getStringExtra("badge_count_package_name"));
        assertEquals(StarwarsActivity.class.getName(), intent.getStringExtra("badge_count_class_name"));
        assertEquals(5, intent.getIntExtra("badge_count", 0));
    }

    @Test
    public void iapReceiverRunsOnlyWhileRegistered() {
        // The counters sit in an array so the lambdas can change them. With two registrations in a
        // row, only the first runnable runs on the broadcast, and after unregistering neither
        // runs.
        int[] runs = new int[2];
        Intent purchases = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        StarwarsActivity.RegisterIapBroadcastReceiver(() -> runs[0]++);
        StarwarsActivity.RegisterIapBroadcastReceiver(() -> runs[1]++);
        activity.sendBroadcast(purchases);
        settle();
        StarwarsActivity.UnregisterIapBroadcastReceiver();
        activity.sendBroadcast(purchases);
        settle();
        assertEquals(1, runs[0]);
        assertEquals(0, runs[1]);
    }

    @Test
    public void dLogLevels() {
        StarwarsActivity.DLog(1, "w");
        StarwarsActivity.DLog(2, "e");
        StarwarsActivity.DLog(7, "i");
        // Level 1 logs as a warning, 2 as an error and 7 as info; only the first three entries
        // under the tag are compared.
        assertEquals(List.of(Log.WARN + " w", Log.ERROR + " e", Log.INFO + " i"), logs("starwars_activity").subList(0, 3));
    }
}
