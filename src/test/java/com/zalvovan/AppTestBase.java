package com.zalvovan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.zalvovan.starwars.StarwarsActivity;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import authserver.AuthServer;

/**
 * Launches StarwarsActivity against the auth-server stand-in, and reads what the stand-ins print.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String ANDROID_ID = "5a1d0e7c3b9f2864";
    private static final PrintStream realOut = System.out;
    protected final ByteArrayOutputStream output = new ByteArrayOutputStream();
    protected ActivityController<StarwarsActivity> controller;
    protected StarwarsActivity activity;

    @Before
    public void launch() throws IOException {
        System.setOut(new PrintStream(output, true));
        startAuthServer();
        setAndroidId();
        controller = Robolectric.buildActivity(StarwarsActivity.class).setup();
        activity = controller.get();
        settle();
    }

    @After
    public void finish() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        System.setOut(realOut);
    }

    /** Gives the device the ANDROID_ID that a real one has. */
    public static void setAndroidId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    /** Starts the auth-server stand-in on the port of the authUrl setting. */
    public static void startAuthServer() throws IOException {
        String authUrl = Utils.getMetaDataString(RuntimeEnvironment.getApplication(), "com.zalvovan.authUrl");
        AuthServer.start(URI.create(authUrl).getPort());
    }

    /** Lets the main looper and the SDK's background work finish. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadPoolManager.getInstance().getThreadPool();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // A task handed to a starting pool thread is briefly neither active nor queued, so the
        // pool must stay idle for several checks in a row.
        for (int i = 0, quiet = 0; i < 2000 && quiet < 5; i++) {
            main.idle();
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && main.isIdle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** @return each printed line that starts with the prefix, without it */
    protected List<String> printed(String prefix) {
        List<String> lines = new ArrayList<>();
        for (String line : output.toString().split("\n")) {
            if (line.startsWith(prefix)) lines.add(line.substring(prefix.length()));
        }
        return lines;
    }

    /** @return each NMGMessage sent to Unity, in order */
    protected List<JSONObject> messages() throws JSONException {
        List<JSONObject> messages = new ArrayList<>();
        for (String json : printed("UnitySendMessage NMGUnityGameObject OnNMGMessage ")) messages.add(new JSONObject(json));
        return messages;
    }

    /** @return the last NMGMessage sent to Unity */
    protected JSONObject lastMessage() throws JSONException {
        List<JSONObject> messages = messages();
        return messages.get(messages.size() - 1);
    }
}
