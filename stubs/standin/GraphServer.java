/*
 * Stand-in for the Facebook Graph API (v3.0) that FacebookUserRepository calls, not a library
 * class: an HTTP server on 127.0.0.1 answering from stubs/data/facebook.json. It serves
 * GET <id>, <id>/friends?limit=N and <id>/picture?width=W&height=H, and the batch call
 * POST / with form fields access_token and batch. "me" is the user behind the access token, and
 * every call needs the current token of the Facebook stand-in (AccessToken), else it gets an
 * {"error": ...} body.
 */
package standin;

import com.facebook.AccessToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Serves a local HTTP imitation of the Graph API. handle routes each request by method and path,
 * and batch splits a POST into per-item GETs that go through answer. answer checks the token
 * against AccessToken's current one before reading the user JSON that start loaded. start must run
 * before url or stop, since both read the server field.
 */
public final class GraphServer {

    private static final String VERSION = "/v3.0/";

    private HttpServer server;
    private JSONObject users;

    /**
     * Binds a free port on 127.0.0.1 and returns it. The data file is read here.
     */
    public int start() throws IOException {
        users = StubData.json("facebook.json").optJSONObject("users");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** The base URL for FacebookUserRepository (system property wila.graph.url). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + VERSION;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            if (!path.startsWith(VERSION)) {
                reply = error(404, "Unknown path " + path, "GraphMethodException", 100);
            } else if ("GET".equals(exchange.getRequestMethod())) {
                reply = answer(path.substring(VERSION.length()), params);
            } else if ("POST".equals(exchange.getRequestMethod()) && path.length() == VERSION.length()) {
                params.putAll(parseQuery(readBody(exchange.getRequestBody())));
                reply = batch(params);
            } else {
                reply = error(400, "Unsupported " + exchange.getRequestMethod() + " request.", "GraphMethodException", 100);
            }
        } catch (JSONException | NumberFormatException e) {
            reply = error(400, "Bad request: " + e.getMessage(), "GraphMethodException", 100);
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply.code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Answers each {"method", "relative_url"} of the batch field with {"code", "body"}, in order.
     * An item without its own access_token uses the request's.
     */
    private Reply batch(Map<String, String> params) throws JSONException {
        if (params.get("batch") == null) {
            return error(400, "The parameter batch is required", "GraphMethodException", 100);
        }
        JSONArray requests = new JSONArray(params.get("batch"));
        JSONArray replies = new JSONArray();
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.getJSONObject(i);
            String relativeUrl = request.getString("relative_url").trim();
            int query = relativeUrl.indexOf('?');
            Map<String, String> itemParams = parseQuery(query < 0 ? null : relativeUrl.substring(query + 1));
            if (!itemParams.containsKey("access_token") && params.containsKey("access_token")) {
                itemParams.put("access_token", params.get("access_token"));
            }
            String path = query < 0 ? relativeUrl : relativeUrl.substring(0, query);
            Reply reply = "GET".equalsIgnoreCase(request.optString("method", "GET"))
                    ? answer(path.startsWith("/") ? path.substring(1) : path, itemParams)
                    : error(400, "Unsupported " + request.optString("method") + " request.", "GraphMethodException", 100);
            // Real batch replies also carry a headers array for each item; here each item has only
            // code and body.
            replies.put(new JSONObject().put("code", reply.code).put("body", reply.body));
        }
        return new Reply(200, replies.toString());
    }

    /**
     * Answers a GET of path ("<id>", "<id>/friends" or "<id>/picture", relative to the version).
     */
    private Reply answer(String path, Map<String, String> params) throws JSONException {
        AccessToken current = AccessToken.getCurrentAccessToken();
        String token = params.get("access_token");
        if (token == null || current == null || !token.equals(current.getToken())) {
            return error(400, "Invalid OAuth access token.", "OAuthException", 190);
        }

        String[] segments = path.split("/");
        String id = "me".equals(segments[0]) ? current.getUserId() : decode(segments[0]);
        JSONObject user = users.optJSONObject(id);
        if (user == null) {
            return error(400, "Unsupported get request. Object with ID '" + segments[0] + "' does not exist.",
                    "GraphMethodException", 100);
        }

        if (segments.length == 1) {
            return new Reply(200, fields(id, user).toString());
        } else if (segments.length > 2) {
            return error(400, "Unknown path components: /" + path.substring(path.indexOf('/') + 1), "OAuthException", 2500);
        } else if ("friends".equals(segments[1])) {
            JSONArray friendIds = user.optJSONArray("friends");
            int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 25;
            JSONArray data = new JSONArray();
            for (int i = 0; friendIds != null && i < friendIds.length() && data.length() < limit; i++) {
                String friendId = friendIds.getString(i);
                data.put(fields(friendId, users.getJSONObject(friendId)));
            }
            // The real friends edge also returns paging (and a summary) next to data; here only
            // data is sent, so a caller never sees further pages.
            return new Reply(200, new JSONObject().put("data", data).toString());
        } else if ("picture".equals(segments[1])) {
            // The real Graph API answers /picture with a redirect to the image unless
            // redirect=false is given; here it always returns the JSON data form, with the url
            // taken from the data file.
            int width = params.containsKey("width") ? Integer.parseInt(params.get("width")) : 50;
            int height = params.containsKey("height") ? Integer.parseInt(params.get("height")) : width;
            JSONObject data = new JSONObject()
                    .put("url", user.optString("picture_url"))
                    .put("width", width)
                    .put("height", height);
            return new Reply(200, new JSONObject().put("data", data).toString());
        }
        return error(400, "Unknown path components: /" + segments[1], "OAuthException", 2500);
    }

    /** The user's public fields: id first, then everything but picture_url and friends. */
    private static JSONObject fields(String id, JSONObject user) throws JSONException {
        JSONObject fields = new JSONObject().put("id", id);
        for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("picture_url") && !key.equals("friends")) {
                fields.put(key, user.get(key));
            }
        }
        return fields;
    }

    private static Reply error(int code, String message, String type, int errorCode) {
        try {
            JSONObject error = new JSONObject()
                    .put("message", message)
                    .put("type", type)
                    .put("code", errorCode);
            return new Reply(code, new JSONObject().put("error", error).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) {
                params.put(decode(pair), "");
            } else {
                params.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
            }
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static final class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }
}
