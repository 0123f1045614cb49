package com.zalvovan.core;

import com.zalvovan.util.Utils;

/**
 * Reads the SDK's settings from the app's manifest meta-data.
 */
public class ConfigurationImpl {
    static final String META_GAME_CODE = "com.zalvovan.gameCode";

    /**
     * @return the game code, or null before an activity exists or when it is not set
     */
    public String getGameCode() {
        return Utils.getMetaDataString(ActivityManager.getInstance().getApplicationContext(), META_GAME_CODE);
    }

    private ConfigurationImpl() { }

    private static class ConfigurationImplHolder {
        static final ConfigurationImpl instance = new ConfigurationImpl();
    }

    public static ConfigurationImpl getInstance() {
        return ConfigurationImplHolder.instance;
    }
}
