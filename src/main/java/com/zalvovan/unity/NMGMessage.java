package com.zalvovan.unity;

import com.zalvovan.Log;
import com.zalvovan.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message to Unity: the handler number, the result and the values put into it, as one JSON
 * object.
 */
public class NMGMessage {
    private static final String TAG = NMGMessage.class.getSimpleName();

    private final JSONObject jsonObject = new JSONObject();

    public NMGMessage(int handlerNum) {
        put("handlerNum", handlerNum);
    }

    /**
     * The result is put under "result" as {"domain","code","detailCode","message"}.
     */
    public NMGMessage(int handlerNum, Result result) {
        this(handlerNum);
        JSONObject resultJSONObject = new JSONObject();
        try {
            resultJSONObject.put("domain", result.getDomain());
            resultJSONObject.put("code", result.getCode());
            resultJSONObject.put("detailCode", result.getDetailCode());
            resultJSONObject.put("message", result.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        put("result", resultJSONObject);
    }

    /**
     * A Map becomes an object, a List an array, and null is kept as JSON null.
     */
    public void put(String key, Object value) {
        try {
            jsonObject.put(key, value == null ? JSONObject.NULL : JSONObject.wrap(value));
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public String toString() {
        return jsonObject.toString();
    }
}
