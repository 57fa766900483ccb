// Stand-in for the YouTube Data API v3 server (https://www.googleapis.com/youtube/v3/) and for the
// image hosts behind its thumbnail, avatar and banner URLs, served on a loopback port from the data
// in youtube-data.json. Start: YouTubeStandInServer.start(port), or main with an optional port.
package youtube.server;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Answers YouTube Data API v3 requests on a loopback port from shipped data, and serves generated
 * images for the thumbnail, avatar and banner paths under /img/. handle routes each request;
 * answer builds a Call from the method, path, query, form body, method-override header and bearer
 * token, runs YouTubeApiService under a lock on the shared data, then applies If-None-Match and
 * the fields mask before writing JSON. Quota is never counted: the daily-limit 403 comes only from
 * setDailyLimitExceeded.
 */
public class YouTubeStandInServer {
    private static final String API = "/youtube/v3/";

    private final HttpServer server;
    private final YouTubeApiService service;
    private final StandInData data;
    private volatile boolean dailyLimitExceeded;
    private final List<String> imagePaths = new CopyOnWriteArrayList<>();

    private YouTubeStandInServer(HttpServer server, StandInData data) {
        this.server = server;
        this.data = data;
        this.service = new YouTubeApiService(data);
    }

    /** Starts a server on 127.0.0.1 (port 0: a free one) with the shipped data, read afresh. */
    public static YouTubeStandInServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInData data = StandInData.load(YouTubeStandInServer.class.getResourceAsStream("youtube-data.json"));
        final YouTubeStandInServer standIn = new YouTubeStandInServer(http, data);
        http.createContext("/", standIn::handle);
        http.start();
        return standIn;
    }

    /** The root URL for YouTube.Builder.setRootUrl, e.g. "http://127.0.0.1:PORT/". */
    public String rootUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** While set, every API call answers 403 dailyLimitExceeded (the quota is used up). */
    public void setDailyLimitExceeded(boolean exceeded) {
        dailyLimitExceeded = exceeded;
    }

    /** The paths of the images asked for so far, oldest first (a test hook, as in a request log). */
    public List<String> imagePaths() {
        return imagePaths;
    }

    public static void main(String[] args) throws IOException {
        YouTubeStandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.rootUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith("/img/")) {
                imagePaths.add(path);
                sendImage(exchange, path.split("/"));
            } else if (path.startsWith(API)) {
                answer(exchange, path.substring(API.length()));
            } else {
                sendError(exchange, new YouTubeApiService.ApiError(404, "notFound", "global", "Not Found"));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(exchange, new YouTubeApiService.ApiError(500, "backendError", "global", e.toString()));
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, String path) throws IOException {
        YouTubeApiService.Call call = new YouTubeApiService.Call();
        call.method = exchange.getRequestMethod();
        call.path = path;
        call.params = query(exchange.getRequestURI().getRawQuery());
        call.body = body(exchange);
        // A long GET goes out as a POST whose query is the (form-encoded) body
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) {
            call.method = override.toUpperCase();
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            call.params.putAll(query(new String(call.body, StandardCharsets.UTF_8)));
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        call.base = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/";
        // The sign-in stand-in's token is "standin:" + the account name
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Only a bearer token of the form "standin:" plus an account name is looked up; unlike
        // Google's API, no token is verified, and any other Authorization value leaves the call
        // without a user.
        if (auth != null && auth.startsWith("Bearer standin:")) {
            synchronized (data) {
                call.user = data.userByAccount(auth.substring("Bearer standin:".length()));
            }
        }

        Map<String, Object> answer;
        try {
            if (dailyLimitExceeded) {
                throw new YouTubeApiService.ApiError(403, "dailyLimitExceeded", "usageLimits", "Daily Limit Exceeded");
            }
            synchronized (data) {
                answer = service.handle(call);
            }
        } catch (YouTubeApiService.ApiError e) {
            sendError(exchange, e);
            return;
        }
        if (answer == null) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        String etag = unquote(exchange.getRequestHeaders().getFirst("If-None-Match"));
        if (call.method.equals("GET") && !etag.isEmpty() && etag.equals(answer.get("etag"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        Object masked = answer;
        if (call.param("fields") != null) {
            try {
                masked = FieldMask.parse(call.param("fields")).apply(answer);
            } catch (IllegalArgumentException e) {
                sendError(exchange, new YouTubeApiService.ApiError(400, "invalidParameter", "global", e.getMessage()));
                return;
            }
        }
        sendJson(exchange, 200, masked);
    }

    private void sendImage(HttpExchange exchange, String[] path) throws IOException {
        // "", "img", kind, id, name.png
        int[] size = null;
        if (path.length == 5 && path[4].endsWith(".png")) {
            size = YouTubeApiService.imageSize(path[2], path[4].substring(0, path[4].length() - 4));
        }
        if (size == null) {
            sendError(exchange, new YouTubeApiService.ApiError(404, "notFound", "global", "Not Found"));
            return;
        }
        // One mid-tone colour per kind and id, so each picture stays the same across runs
        int h = (path[2] + "/" + path[3]).hashCode() * 0x9E3779B1;
        int rgb = ((64 + ((h >>> 8) & 0x7f)) << 16) | ((64 + ((h >>> 16) & 0x7f)) << 8) | (64 + ((h >>> 24) & 0x7f));
        byte[] png = SolidPng.encode(size[0], size[1], rgb);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png);
        }
    }

    private static void sendError(HttpExchange exchange, YouTubeApiService.ApiError e) throws IOException {
        Map<String, Object> detail = YouTubeApiService.map("domain", e.domain, "reason", e.reason, "message", e.getMessage());
        Map<String, Object> error = YouTubeApiService.map("code", e.status, "message", e.getMessage(),
                "errors", Collections.singletonList(detail));
        sendJson(exchange, e.status, YouTubeApiService.map("error", error));
    }

    private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JacksonFactory.getDefaultInstance().toByteArray(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    /** An If-None-Match value without W/ and quotes; "" when absent. */
    private static String unquote(String etag) {
        if (etag == null) {
            return "";
        }
        etag = etag.trim();
        if (etag.startsWith("W/")) {
            etag = etag.substring(2);
        }
        if (etag.length() >= 2 && etag.startsWith("\"") && etag.endsWith("\"")) {
            etag = etag.substring(1, etag.length() - 1);
        }
        return etag;
    }
}
