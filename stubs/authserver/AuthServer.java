/*
 * Stand-in for the game's auth server (not rebuilt here): a small HTTP server on loopback that
 * keeps what it is sent in memory and answers each request of the client code from it. Requests
 * are JSON posted to /auth/<request> and /log; each one is printed.
 */
package authserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthServer {
    private static HttpServer server;
    /** device key to player ID, and player ID to game token. */
    private static final Map<String, String> players = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    /** channel code + "/" + channel ID to the linked player ID. */
    private static final Map<String, String> links = new HashMap<>();
    /** Google+ ID to the Play Games ID it is mapped to. */
    private static final Map<String, String> googleMappings = new HashMap<>();

    /** Starts the server on the loopback port unless it is running. */
    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", AuthServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String answer;
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            System.out.println("AuthServer " + path + " " + request);
            synchronized (AuthServer.class) {
                answer = answer(path, request);
            }
        } catch (JSONException e) {
            status = 400;
            answer = "bad request: " + e.getMessage();
        }
        if (answer == null) {
            status = 404;
            answer = "not found: " + path;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String answer(String path, JSONObject request) throws JSONException {
        switch (path) {
            case "/auth/session": {
                String deviceKey = request.getString("deviceKey");
                String playerId = players.get(deviceKey);
                if (playerId == null) {
                    playerId = "P" + (players.size() + 1) + "-" + deviceKey.substring(0, 8);
                    players.put(deviceKey, playerId);
                    tokens.put(playerId, UUID.randomUUID().toString());
                }
                return ok(new JSONObject().put("playerId", playerId).put("gameToken", tokens.get(playerId)));
            }
            case "/auth/setChannel": {
                String error = checkToken(request);
                if (error != null) return error;
                String channelCode = request.getString("channelCode");
                String channelToken = request.optString("5".equals(channelCode) ? "googleAuthCode" : "channelAccessToken");
                if (channelToken.isEmpty()) return failure(400, 4001, "channel token required");
                links.put(channelCode + "/" + request.getString("targetId"), request.getString("playerId"));
                return ok(new JSONObject());
            }
            case "/auth/players":
                return ok(linkedPlayers(request.getString("channelCode"), new JSONArray().put(request.getString("channelId"))));
            case "/auth/profiles": {
                String error = checkToken(request);
                if (error != null) return error;
                if (!request.has("channelIds")) return failure(400, 4002, "channelIds required");
                return ok(linkedPlayers(request.getString("channelCode"), request.getJSONArray("channelIds")));
            }
            case "/auth/googleMapping": {
                String error = checkToken(request);
                if (error != null) return error;
                String plusId = request.getString("plusId");
                String gamesId = request.getString("gamesId");
                String mapped = googleMappings.get(plusId);
                if (mapped != null && !mapped.equals(gamesId)) return failure(409, 4091, plusId + " is mapped to another games ID");
                googleMappings.put(plusId, gamesId);
                return ok(new JSONObject().put("plusId", plusId).put("gamesId", gamesId));
            }
            case "/log":
                return ok(new JSONObject());
            default:
                return null;
        }
    }

    /** @return an error answer when the player's game token is not the one issued, else null */
    private static String checkToken(JSONObject request) throws JSONException {
        String token = tokens.get(request.optString("playerId"));
        if (token == null || !token.equals(request.optString("gameToken"))) {
            return failure(401, 4011, "invalid game token");
        }
        return null;
    }

    private static JSONObject linkedPlayers(String channelCode, JSONArray channelIds) throws JSONException {
        String idKey = "5".equals(channelCode) ? "googleKey" : "1".equals(channelCode) ? "facebookKey" : "channelKey";
        JSONArray found = new JSONArray();
        for (int i = 0; i < channelIds.length(); i++) {
            String channelId = channelIds.getString(i);
            String playerId = links.get(channelCode + "/" + channelId);
            if (playerId != null) found.put(new JSONObject().put("playerId", playerId).put(idKey, channelId));
        }
        return new JSONObject().put("count", found.length()).put("players", found);
    }

    private static String ok(JSONObject resultData) throws JSONException {
        return new JSONObject().put("resultCode", 200).put("resultMessage", "Success").put("errorCode", 0)
                .put("resultData", resultData).toString();
    }

    private static String failure(int resultCode, int errorCode, String message) throws JSONException {
        return new JSONObject().put("resultCode", resultCode).put("resultMessage", message).put("errorCode", errorCode).toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
