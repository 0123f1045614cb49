package com.zalvovan;

import com.zalvovan.core.ConfigurationImpl;

/**
 * Public configuration of the SDK.
 */
public class Configuration {
    /**
     * Theme of the SDK's own screens, such as the common web view's dialog.
     */
    public static int UIVIEW_DEFAULT_THEME = android.R.style.Theme_Black_NoTitleBar_Fullscreen;

    /**
     * @return the game code from the app's settings
     */
    public static String getGameCode() {
        return ConfigurationImpl.getInstance().getGameCode();
    }
}
