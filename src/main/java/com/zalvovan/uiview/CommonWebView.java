/*
 * Shows a web page in a dialog built in code over the SDK's current activity and reports its life
 * to a listener. The static show looks up the activity, then on that activity's UI thread either
 * skips the URL for the day or builds an instance whose open assembles the title bar, progress
 * bar, WebView, floating Back button, controller bar and check from the configuration. Every
 * dismissal of the dialog runs close, which stores the skip date, restores the orientation saved
 * in open, destroys the WebView and reports onClosed. The per-URL dates live in one private
 * SharedPreferences file that all instances share.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A web page in a dialog over the current activity, in Configuration.UIVIEW_DEFAULT_THEME.
 *
 * <p>The listener hears onOpened when the dialog shows, onClosed when it is closed (its Close
 * button or Back), onFailed when there is no activity or the page fails to load, and onRewarded
 * when the page calls {@code CommonWebView.reward()} in JavaScript. A failed page leaves the
 * dialog open, so onClosed still follows when it is closed.</p>
 *
 * <p>"Don't show today": when the view's check is ticked as it closes, every show of the same URL
 * opens nothing for the rest of that day; such a skipped show is logged and reported as onClosed
 * alone (no onOpened), so a caller waiting for the view to close goes on.</p>
 */
public class CommonWebView {
    private static final String TAG = CommonWebView.class.getSimpleName();

    /**
     * Location constant of the common web view.
     */
    public static final int COMMON_WEBVIEW = 1;

    /**
     * Name under which the page finds the {@link RewardInterface}.
     */
    public static final String JAVASCRIPT_INTERFACE = "CommonWebView";

    /**
     * SharedPreferences file that maps each URL to the yyyyMMdd date on which its "Don't show
     * today" check was ticked at close.
     */
    private static final String SETTING_FILENAME = "ZalvovanS.CommonWebView";
    /**
     * Border width in dp; setBorder turns it into pixels with the display density.
     */
    private static final int STROKE_WIDTH = 3;

    /**
     * Used in place of a null listener so every callback below can be called without a null check.
     */
    private static final UIView.UIViewListener NO_LISTENER = new UIView.UIViewListener() {
        @Override
        public void onOpened() { }

        @Override
        public void onClosed() { }

        @Override
        public void onFailed() { }

        @Override
        public void onRewarded() { }
    };

    private final Activity activity;
    private final String url;
    private final CommonWebViewConfiguration configuration;
    private final UIView.UIViewListener listener;
    /**
     * Set in open before the dialog shows; the Close and Back handlers and close all rely on it
     * and on webView.
     */
    private Dialog dialog;
    private WebView webView;
    /**
     * Stays null unless the configuration turns on "Don't show today"; close checks for null
     * before reading it.
     */
    private CheckBox notShowTodayCheck;
    /**
     * Requested orientation from before open locked the screen; set and restored only when
     * rotation is off.
     */
    private int previousOrientation;

    /**
     * Opens the URL with the Builder's default configuration.
     *
     * @param listener may be null
     */
    public static void show(String url, UIView.UIViewListener listener) {
        // Builds a fresh default configuration on each call.
        show(url, new CommonWebViewConfiguration.Builder().build(), listener);
    }

    /**
     * Opens the URL on the current activity's UI thread; may be called from any thread.
     *
     * @param listener may be null
     */
    public static void show(final String url,
                            final CommonWebViewConfiguration configuration,
                            UIView.UIViewListener listener) {
        // The null listener is replaced once here so the failure path and every later callback use
        // one non-null listener.
        final UIView.UIViewListener viewListener = listener != null ? listener : NO_LISTENER;
        // The activity is read on the calling thread, so with no activity onFailed is heard on
        // that thread, not the UI thread.
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "show failed, no activity (url:" + url + ")");
            viewListener.onFailed();
            return;
        }
        // Views must be built on the UI thread, so the skip check and the dialog both run inside
        // this Runnable, and the stored date is read when it runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A date written on an earlier day no longer equals today's string, so the URL
                // shows again the next day without its entry being removed.
                if (isNotShownToday(activity, url)) {
                    Log.i(TAG, "not shown today (url:" + url + ")");
                    viewListener.onClosed();
                    return;
                }
                // Each show builds a new instance with its own dialog and WebView; instances share
                // only the preferences file.
                new CommonWebView(activity, url, configuration, viewListener).open();
            }
        });
    }

    private CommonWebView(Activity activity, String url, CommonWebViewConfiguration configuration,
                          UIView.UIViewListener listener) {
        this.activity = activity;
        this.url = url;
        this.configuration = configuration;
        this.listener = listener;
    }

    /**
     * What the page can call: {@code CommonWebView.reward()}.
     */
    public class RewardInterface {
        /** Reports a reward; the listener hears it on the UI thread. */
        @JavascriptInterface
        public void reward() {
            // Methods marked @JavascriptInterface are called on a WebView background thread, so
            // the callback is posted to the UI thread first.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "rewarded (url:" + url + ")");
                    listener.onRewarded();
                }
            });
        }
    }

    private void open() {
        // The order of the addView calls on root fixes the vertical order: title bar, progress
        // bar, page, controller bar, check.
        dialog = new Dialog(activity, Configuration.UIVIEW_DEFAULT_THEME);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        setBorder(root);

        TextView titleView = null;
        TextView urlView = null;
        if (configuration.isUseTitleBar()) {
            LinearLayout titleBar = new LinearLayout(activity);
            titleBar.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout texts = new LinearLayout(activity);
            texts.setOrientation(LinearLayout.VERTICAL);
            titleView = new TextView(activity);
            texts.addView(titleView);
            if (configuration.isUseDetailTitleBar()) {
                urlView = new TextView(activity);
                urlView.setText(url);
                texts.addView(urlView);
            }
            // Zero width with weight 1 gives the texts all spare width in the row, keeping the
            // Close button at its end.
            titleBar.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            titleBar.addView(button("Close", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing instead of calling close directly lets the dismiss listener run
                    // close once for every way the dialog ends.
                    dialog.dismiss();
                }
            }));
            root.addView(titleBar);
        }

        ProgressBar progressBar = null;
        if (configuration.isUseProgressBar()) {
            // The horizontal style draws a determinate bar; with max 100 it takes the 0 to 100
            // values of onProgressChanged as they come.
            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setMax(100);
            root.addView(progressBar);
        }

        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the page to call reward through the interface added below.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(configuration.isUseLocalData());
        // Without local data every load bypasses the cache and DOM storage is off.
        settings.setCacheMode(configuration.isUseLocalData() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
        webView.addJavascriptInterface(new RewardInterface(), JAVASCRIPT_INTERFACE);
        webView.setWebViewClient(new PageClient(progressBar, urlView));
        // Final copies let the anonymous client read views that stay null when their bars are
        // turned off.
        final TextView title = titleView;
        final ProgressBar progress = progressBar;
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progress != null) progress.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String text) {
                if (title != null) title.setText(text);
            }
        });

        FrameLayout page = new FrameLayout(activity);
        page.addView(webView);
        if (configuration.isUseFloatingBackButton()) {
            // Goes back in the page's history, or closes the view when there is none.
            page.addView(button("Back", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView.canGoBack()) webView.goBack();
                    else dialog.dismiss();
                }
            }), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        }
        // Zero height with weight 1 gives the page all height left after the bars above and below
        // it.
        root.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        if (configuration.isUseControllerBar()) root.addView(controllerBar());
        if (configuration.isUseNotShowToday()) {
            notShowTodayCheck = new CheckBox(activity);
            notShowTodayCheck.setText("Don't show today");
            root.addView(notShowTodayCheck);
        }

        dialog.setContentView(root);
        setWindow(dialog.getWindow());
        // onOpened comes from the show listener, so it is heard only once the dialog is on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                listener.onOpened();
            }
        });
        // Close, either Back button and the system Back key all end here, so close runs for each
        // of them.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                close();
            }
        });

        // The requested orientation is saved before locking so close can put back exactly what the
        // activity asked for.
        if (!configuration.isUseRotation()) {
            previousOrientation = activity.getRequestedOrientation();
            activity.setRequestedOrientation(currentOrientationLock());
        }
        webView.loadUrl(url);
        dialog.show();
    }

    private void close() {
        // The date is written only at close, so ticking and then clearing the check leaves no
        // mark; commit writes at once on the UI thread.
        if (notShowTodayCheck != null && notShowTodayCheck.isChecked()) {
            preferences(activity).edit().putString(url, today()).commit();
        }
        // Same condition as in open, so the orientation is restored only when open saved it.
        if (!configuration.isUseRotation()) activity.setRequestedOrientation(previousOrientation);
        webView.destroy();
        Log.i(TAG, "closed (url:" + url + ")");
        listener.onClosed();
    }

    private LinearLayout controllerBar() {
        // Each button is added only when its flag is on; with every flag off the bar is empty.
        CommonWebViewConfiguration.ControllerBarConfiguration bar = configuration.getControllerBarConfiguration();
        LinearLayout layout = new LinearLayout(activity);
        // Unlike the floating Back button, this one does nothing when there is no history instead
        // of closing the view.
        if (bar.isUseBack()) layout.addView(button("Back", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) webView.goBack();
            }
        }));
        if (bar.isUseForward()) layout.addView(button("Forward", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) webView.goForward();
            }
        }));
        if (bar.isUseRefresh()) layout.addView(button("Refresh", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        }));
        if (bar.isUseBrowser()) layout.addView(button("Browser", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the page now shown, not the first URL, in another app.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl())));
            }
        }));
        if (bar.isUseShare()) layout.addView(button("Share", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, currentUrl());
                // A null title leaves the chooser's title to the system.
                startActivity(Intent.createChooser(send, null));
            }
        }));
        return layout;
    }

    private Button button(String text, View.OnClickListener onClick) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(onClick);
        return button;
    }

    /**
     * getUrl can be null before the first page has started, so the URL given to show is used then.
     */
    private String currentUrl() {
        String current = webView.getUrl();
        return current != null ? current : url;
    }

    /**
     * An intent no app can handle is logged and otherwise ignored, leaving the view open.
     */
    private void startActivity(Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app for " + intent + " : " + e);
        }
    }

    /** A border in the stroke colour; an unreadable colour draws none. */
    private void setBorder(View view) {
        // An unparsable colour returns before background and padding are set, so the root gets no
        // padding either.
        int color;
        try {
            color = Color.parseColor(configuration.getStrokeColor());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "stroke colour unreadable : " + configuration.getStrokeColor());
            return;
        }
        // Example: 3 dp at density 2.0 gives Math.round(6.0) = 6 px, used for both stroke and
        // padding so the content never covers the border.
        int width = Math.round(STROKE_WIDTH * activity.getResources().getDisplayMetrics().density);
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.WHITE);
        border.setStroke(width, color);
        view.setBackground(border);
        view.setPadding(width, width, width, width);
    }

    private void setWindow(Window window) {
        if (configuration.isUseDim()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Half-strength dim when on; clearing the flag when off leaves the window undimmed
            // whatever its theme sets.
            window.setDimAmount(0.5f);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        View decorView = window.getDecorView();
        // NONE falls to default and leaves the decor view's system UI flags untouched.
        switch (configuration.getUseImmersiveSticky()) {
            case USE:
                // Hides the status and navigation bars, lays the content out behind them, and lets
                // a swipe show them only briefly.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
                break;
            case NOT_USE:
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                break;
            default:
                break;
        }
    }

    private int currentOrientationLock() {
        // SCREEN_ORIENTATION_LOCKED exists from API 18; older versions lock to landscape or
        // portrait by the current configuration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) return ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        return activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Shows the progress bar while a page loads, keeps the URL line current, and reports a main
     * frame that fails to load. Only this older onReceivedError is overridden: from API 23 the
     * framework's newer one hands it main-frame errors alone.
     */
    private class PageClient extends WebViewClient {
        private final ProgressBar progressBar;
        private final TextView urlView;

        PageClient(ProgressBar progressBar, TextView urlView) {
            this.progressBar = progressBar;
            this.urlView = urlView;
        }

        @Override
        public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
            // Shown again at each page start, since onPageFinished hides it.
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            // Follows redirects and links, so the line shows the page now loading rather than the
            // URL given to show.
            if (urlView != null) urlView.setText(pageUrl);
        }

        @Override
        public void onPageFinished(WebView view, String pageUrl) {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Reports onFailed on each call; nothing here dismisses the dialog or stops the
            // WebView.
            Log.e(TAG, "page failed (url:" + failingUrl + ", error:" + errorCode + " " + description + ")");
            listener.onFailed();
        }
    }

    private static SharedPreferences preferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }

    private static String today() {
        // Locale.US keeps the digits ASCII under any device locale, so written and compared
        // strings match; the default time zone makes the day end at local midnight.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private static boolean isNotShownToday(Context context, String url) {
        // A URL with no entry yields null, which never equals today's string, so it is shown.
        return today().equals(preferences(context).getString(url, null));
    }
}
