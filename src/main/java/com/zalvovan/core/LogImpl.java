package com.zalvovan.core;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Sends the SDK's platform logs to the log URL of the settings.
 */
public class LogImpl {
    private static final String TAG = LogImpl.class.getSimpleName();

    /**
     * Sends one log off the main thread; a failure is only logged.
     *
     * @param logId what the log reports
     * @param type  the log's type
     * @param desc  its details
     */
    public void sendPlatformLog(int logId, int type, Map<String, Object> desc) {
        SessionImpl session = SessionImpl.getInstance();
        JSONObject params = new JSONObject();
        try {
            params.put("logId", logId);
            params.put("type", type);
            params.put("desc", new JSONObject(desc));
            params.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
            params.put("playerId", session.getPlayerID());
            params.put("deviceKey", session.getDeviceKey());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        new HttpAsyncTask(session.getUrl("logUrl"), params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String body) {
                if (!result.isSuccess()) Log.w(TAG, "platform log not sent : " + result);
            }
        }).execute();
    }

    private LogImpl() { }

    private static class LogImplHolder {
        static final LogImpl instance = new LogImpl();
    }

    public static LogImpl getInstance() {
        return LogImplHolder.instance;
    }
}
