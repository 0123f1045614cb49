/*
 * Sends platform log events through LogImpl, each tagged with a fixed log type: one for kit
 * version announcements, one for deep-link events.
 */
package com.zalvovan.unity.facebook;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

class FacebookLog {

    private static final int SDK_VERSION = 6;
    private static final int FACEBOOK_DEEP_LINK = 7777;

    /**
     * FacebookImpl calls this when isNewVersion reports a changed kit version.
     */
    static void sendNewVersion(String name, String version, String gameCode) {
    	Map<String, Object> logDesc = new HashMap<String, Object>();
        logDesc.put("kitName", name);
        logDesc.put("version", version);
        logDesc.put("gameCode", gameCode);
    	LogImpl.getInstance().sendPlatformLog(SDK_VERSION, 1, logDesc);
    }


    static void sendFacebookDeepLinkLog(Map<String, Object> logDesc) {
    	LogImpl.getInstance().sendPlatformLog(FACEBOOK_DEEP_LINK, 1, logDesc);
	}
}
