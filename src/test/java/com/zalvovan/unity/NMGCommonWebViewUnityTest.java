/*
 * Tests the common web view bridge by showing a fixed URL through NMGCommonWebViewUnity and
 * checking the dialog's view tree. show settles and returns the newest dialog. find searches
 * depth-first for a view by class or by TextView text, and close clicks the button labelled Close.
 * states reduces the Unity messages to handler:uiviewState pairs in send order, so each test
 * compares the whole event history as one string. defaults fetches the bridge's default
 * configuration JSON for tests to change.
 */
package com.zalvovan.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalvovan.AppTestBase;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.uiview.CommonWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class NMGCommonWebViewUnityTest extends AppTestBase {
    private static final String URL = "https://example.com/notice";

    /** Shows URL through the bridge, with a configuration unless it is null; returns the latest dialog. */
    private static Dialog show(String configuration, int handler) {
        if (configuration == null) NMGCommonWebViewUnity.nmg_commonWebView_show(URL, handler);
        else NMGCommonWebViewUnity.nmg_commonWebView_show(URL, configuration, handler);
        settle();
        // getLatestDialog returns the previous dialog when this call opened none; the
        // not-show-today test relies on this.
        return ShadowDialog.getLatestDialog();
    }

    /** @return the first view in the dialog of the class, or a TextView with the text */
    private static View in(Dialog dialog, Object what) {
        return find(dialog.getWindow().getDecorView(), what);
    }

    private static View find(View v, Object what) {
        // A Class matches by isInstance, anything else by equal TextView text. A view is tested
        // before its children, so an outer match wins, and null means nothing matched.
        if (what instanceof Class ? ((Class<?>) what).isInstance(v)
                : v instanceof TextView && what.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), what);
            if (found != null) return found;
        }
        return null;
    }

    private static void close(Dialog dialog) {
        in(dialog, "Close").performClick();
        settle();
    }

    /** @return "handler:uiviewState" of each uiviewState message */
    private String states() throws Exception {
        List<String> states = new ArrayList<>();
        for (JSONObject m : messages()) {
            if (m.has("uiviewState")) states.add(m.getInt("handlerNum") + ":" + m.getInt("uiviewState"));
        }
        return states.toString();
    }

    private static JSONObject defaults() throws Exception {
        return new JSONObject(NMGCommonWebViewUnity.nmg_commonWebView_getDefaultValue());
    }

    @Test
    public void showOpensUrlAndReportsOpenedFailedClosed() throws Exception {
        Dialog dialog = show(null, 7);
        WebView web = (WebView) in(dialog, WebView.class);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", URL);
        close(dialog);
        assertFalse(dialog.isShowing());
        // The states follow the steps in order: 0 on showing, 2 on the load error, 1 on closing.
        assertEquals("[7:0, 7:2, 7:1]", states());

        close(show(null, 0));
        // Showing with handler 0 adds no states, so the history stays as it was after handler 7.
        assertEquals("[7:0, 7:2, 7:1]", states());
    }

    @Test
    public void configurationShapesScreenAndBadJsonStillOpens() throws Exception {
        JSONObject json = defaults().put("useTitleBar", false).put("useControllerBar", true);
        json.getJSONObject("controllerBarConfiguration").put("useShare", false);
        Dialog dialog = show(json.toString(), 3);
        // With the title bar off and the controller bar on with Share off, there is no Close
        // button and the four other controller buttons are present.
        assertNull(in(dialog, "Close"));
        for (String b : new String[] {"Back", "Forward", "Refresh", "Browser"}) assertNotNull(b, in(dialog, b));
        assertNull(in(dialog, "Share"));

        // Stops at the missing useDetailTitleBar: useControllerBar keeps its fallback.
        dialog = show("{\"useTitleBar\":false,\"useControllerBar\":true}", 3);
        assertTrue(dialog.isShowing());
        assertNull(in(dialog, "Close"));
        assertNull(in(dialog, "Refresh"));

        // All fallbacks: a title bar with the URL.
        dialog = show("not json", 3);
        assertEquals(URL, shadowOf((WebView) in(dialog, WebView.class)).getLastLoadedUrl());
        assertNotNull(in(dialog, "Close"));
        assertNotNull(in(dialog, URL));
    }

    @Test
    public void defaultValueParsesWholeAndLocation() throws Exception {
        assertEquals(CommonWebView.COMMON_WEBVIEW, NMGCommonWebViewUnity.nmg_commonWebView_getLocation());
        JSONObject json = defaults();
        // The defaults have exactly 12 top-level keys. Each get throws JSONException if its key is
        // missing or of the wrong type, which fails the test.
        assertEquals(12, json.length());
        for (String key : ("useTitleBar useDetailTitleBar useDim useFloatingBackButton useControllerBar"
                + " useRotation useProgressBar useNotShowToday useLocalData").split(" ")) json.getBoolean(key);
        json.getString("strokeColor");
        // useImmersiveSticky is an int, 0 by default, unlike the boolean flags.
        assertEquals(0, json.getInt("useImmersiveSticky"));
        JSONObject bar = json.getJSONObject("controllerBarConfiguration");
        for (String key : "useBack useForward useRefresh useBrowser useShare".split(" ")) bar.getBoolean(key);
    }

    @Test
    public void pageRewardReachesUnity() throws Exception {
        WebView web = (WebView) in(show(null, 9), WebView.class);
        ((CommonWebView.RewardInterface) shadowOf(web).getJavascriptInterface("CommonWebView")).reward();
        settle();
        assertEquals("[9:0, 9:3]", states());
    }

    @Test
    public void notShowTodayTickedSkipsUrlWithClosedOnly() throws Exception {
        // Closing without ticking leaves the URL to show again. After ticking Don't show today and
        // closing, the next show opens no dialog, so the latest is still the second one, and it
        // sends only the final closed state 4:1.
        String json = defaults().put("useNotShowToday", true).toString();
        Dialog first = show(json, 4);
        close(first);
        Dialog second = show(json, 4);
        assertNotSame(first, second);
        in(second, "Don't show today").performClick();
        close(second);
        assertSame(second, show(json, 4));
        assertEquals("[4:0, 4:1, 4:0, 4:1, 4:1]", states());
    }

    @Test
    public void rotationOffLocksOrientationUntilClosed() throws Exception {
        Dialog dialog = show(defaults().put("useRotation", false).toString(), 6);
        // With useRotation false the orientation is locked while the dialog is up; closing
        // restores UNSPECIFIED.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        close(dialog);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void errorsNoActivityFailsAndBadStrokeColourStillOpens() throws Exception {
        // An unparseable strokeColor still opens the dialog. With no activity set on
        // ActivityManager, the next show cannot open. Across both shows only 5:0 and 5:2 are sent.
        assertTrue(show(defaults().put("strokeColor", "yellowish").toString(), 5).isShowing());
        ActivityManager.getInstance().setActivity(null);
        NMGCommonWebViewUnity.nmg_commonWebView_show(URL, "{}", 5);
        assertEquals("[5:0, 5:2]", states());
    }
}
