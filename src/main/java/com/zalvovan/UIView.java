package com.zalvovan;

/**
 * The SDK's own screens, such as the common web view.
 */
public class UIView {
    /**
     * Hears what happens to a screen. Every call comes on the UI thread, except onFailed when
     * there is no activity to show the screen in: that one comes on the caller's thread.
     */
    public interface UIViewListener {
        /** The screen is showing. */
        void onOpened();

        /** The screen was closed. */
        void onClosed();

        /** The screen could not be shown, or its page failed to load. */
        void onFailed();

        /** The page reported a reward. */
        void onRewarded();
    }
}
