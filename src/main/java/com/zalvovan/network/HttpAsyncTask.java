/*
 * Performs one POST of a JSON body on a pooled background thread and delivers a Result and the
 * answer's body to the listener on the main looper. A caller builds it with a URL, parameters and
 * a listener, then calls execute. The instance keeps nothing else, and each execute sends the
 * request again. IO and runtime exceptions, like HTTP error statuses, become a failed Result
 * instead of propagating, so the listener is the only place the outcome arrives.
 */
package com.zalvovan.network;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.util.ThreadPoolManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts one JSON request off the main thread and reports the answer on the main thread.
 */
public class HttpAsyncTask {
    private static final String TAG = HttpAsyncTask.class.getSimpleName();
    /**
     * The limit applies to connecting and, separately, to each read; 10000 ms is ten seconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    public interface HttpAsyncTaskListener {
        /**
         * @param result success when the server answered with a 2xx status; a transport error or
         *               an HTTP error status is a failed Result
         * @param body   the answer's body, or null on a transport error
         */
        void onReceive(Result result, String body);
    }

    private final String url;
    private final JSONObject params;
    private final HttpAsyncTaskListener listener;

    public HttpAsyncTask(String url, JSONObject params, HttpAsyncTaskListener listener) {
        this.url = url;
        this.params = params;
        this.listener = listener;
    }

    public void execute() {
        ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Result result;
                String body = null;
                try {
                    // A malformed URL throws an IOException subtype, which lands in the catch
                    // below, so the listener is still called.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // Try-with-resources closes the output stream before the response code is
                    // asked for, which completes the request body.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(params.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int status = connection.getResponseCode();
                    // Statuses of 400 and above carry their body in the error stream.
                    // getErrorStream can return null, which gives a null body.
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    body = in == null ? null : read(in);
                    connection.disconnect();
                    // Only 2xx counts as success. For example, 204 / 100 is 2, a success, while
                    // 404 / 100 is 4, so a 404 becomes a failure with detailCode 404.
                    result = status / 100 == 2 ? new Result(0, "Success")
                            : new Result(Result.ZALVOVAN_DOMAIN, 65537, status, "HTTP status " + status);
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "request failed : " + url + " " + e);
                    // Transport failures keep detail code 0 and a null body, which tells them
                    // apart from HTTP-status failures that share code 65537.
                    result = new Result(Result.ZALVOVAN_DOMAIN, 65537, "Network error : " + e);
                }
                // The values are copied into final locals because the anonymous Runnable can
                // capture only effectively final variables.
                final Result received = result;
                final String receivedBody = body;
                // The listener runs on the main thread, so it may touch the UI.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceive(received, receivedBody);
                    }
                });
            }
        });
    }

    /**
     * Reads the whole stream in 4096-byte chunks, decodes it as UTF-8 whatever charset the answer
     * declares, and closes the stream.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, and n can be smaller than the buffer, so
            // only n bytes are copied each time.
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
