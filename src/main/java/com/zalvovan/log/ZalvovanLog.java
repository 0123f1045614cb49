package com.zalvovan.log;

import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Platform logs of the SDK's own features.
 */
public class ZalvovanLog {
    private static final int GET_BUDDY_LIST = 8;

    /**
     * Reports how many friends a channel returned.
     */
    public static void getBuddyList(int count, int type, String channelCode) {
        Map<String, Object> logDesc = new HashMap<String, Object>();
        logDesc.put("count", count);
        logDesc.put("channelCode", channelCode);
        LogImpl.getInstance().sendPlatformLog(GET_BUDDY_LIST, type, logDesc);
    }
}
