// Stand-in for the app's dispatch backend (no such server can be had): a plain HTTP server on
// 127.0.0.1 that answers the app's calls from the in-memory State, in the JSON shapes the app parses.
package com.obtetec.gettaxi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Routes each request by path (and method) to a {@link Route} that an area class registers
 * (LoginRoutes, StartRoutes, WorkRoutes ...); every route shares one {@link State}. The app reaches
 * it when the system property gettaxi.server holds {@link #url()} (see HttpConnection.serverUrl):
 * the app's URLs keep their path and query, and their original host comes in the X-Original-Host
 * header ({@link Request#host}). Paths ending in "/redir" are the gateway: they go to the route
 * registered with {@link #redir} for the "token" of the request's json.
 * Paths ending in "/tohgw" (the pay gateway) are routed the same way.
 */
public final class BackendServer {

    /** Answers one request: a JSONObject, JSONArray or String, sent as the response body, or a PNG picture's bytes. */
    public interface Route {
        Object handle(Request request) throws Exception;
    }

    /** One request: method, path (repeated slashes folded), original host and parameters. */
    public static final class Request {
        public final String method;
        public final String path;
        /** X-Original-Host when the app redirected the URL, else the Host header. */
        public final String host;
        /** Query parameters, then form fields of a form body (which win). */
        public final Map<String, String> params = new HashMap<>();
        public final String body;

        Request(String method, String path, String host, String query, String contentType, String body) {
            this.method = method;
            this.path = path.replaceAll("/{2,}", "/");
            this.host = host;
            this.body = body;
            parse(query);
            if (contentType != null && contentType.contains("form-urlencoded")) parse(body);
        }

        private void parse(String text) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (pair.isEmpty()) continue;
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        /** The parameter, "" when absent. */
        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        /** The "json" parameter, else a JSON body, else an empty object. */
        public JSONObject json() {
            try {
                if (params.containsKey("json")) return new JSONObject(params.get("json"));
                if (body.trim().startsWith("{")) return new JSONObject(body);
            } catch (Exception ignored) {
            }
            return new JSONObject();
        }
    }

    /** Thrown by a route to answer with another HTTP status than 200, e.g. 400 with {"Msg": ...}. */
    public static final class Refusal extends Exception {
        final int status;
        final Object body;

        public Refusal(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }
    /** A route's answer for "204 No Content". */
    public static final String NO_CONTENT = "\u0000no content";

    public final State state = new State();
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer http;

    /** A route for any method. */
    /** Two areas may answer one path (comment2: a rating and a complaint): both run, the later one answers. */
    public void on(String path, Route route) {
        Route first = routes.get(path);
        routes.put(path, first == null ? route : r -> {
            first.handle(r);
            return route.handle(r);
        });
    }

    public void on(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    /** A route of the "/redir" gateway, chosen by the json's token. */
    public void redir(String token, Route route) {
        routes.put("redir " + token, route);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port) with every area's routes. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer();
        new LoginRoutes(server.state).register(server);
        new StartRoutes(server.state).register(server);
        new WorkRoutes(server.state).register(server);
        new PlaceRoutes(server.state).register(server);
        new ChatRoutes(server.state).register(server);
        new CallCarRoutes(server.state).register(server);
        new BookingRoutes(server.state).register(server);
        new RideRoutes(server.state).register(server);
        new EntryRoutes(server.state).register(server);
        new MenuRoutes(server.state).register(server);
        new SigningRoutes(server.state).register(server);
        new PayRoutes(server.state).register(server);
        new CouponRoutes(server.state).register(server);
        new CallCaseRoutes(server.state).register(server);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.http.createContext("/", server::serve);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value for the gettaxi.server property, e.g. http://127.0.0.1:8080. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = HttpURLConnection.HTTP_OK;
        String answer;
        byte[] picture = null;
        try {
            String host = exchange.getRequestHeaders().getFirst("X-Original-Host");
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                    host != null ? host : exchange.getRequestHeaders().getFirst("Host"),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("Content-Type"),
                    read(exchange.getRequestBody()));
            Route route = routes.get(request.method + " " + request.path);
            if (route == null) route = routes.get(request.path);
            // a route registered with a trailing "/" answers any last path segment below it (values in the path)
            if (route == null) route = routes.get(request.path.substring(0, request.path.lastIndexOf('/') + 1));
            if (route == null && request.path.endsWith("/redir")) route = routes.get("redir " + request.json().optString("token"));
            if (route == null && request.path.endsWith("/tohgw")) route = routes.get("redir " + request.json().optString("token"));
            synchronized (state) {
                state.log.add(request.method + " " + request.path);
                if (route == null) {
                    status = HttpURLConnection.HTTP_NOT_FOUND;
                    answer = new JSONObject().put("status", "ERR").put("msg", "no route: " + request.path).toString();
                } else {
                    Object out = route.handle(request);
                    if (out instanceof byte[]) picture = (byte[]) out;
                    answer = String.valueOf(out);
                }
                if (NO_CONTENT.equals(answer)) {
                    status = HttpURLConnection.HTTP_NO_CONTENT;
                    answer = "";
                }
            }
        } catch (Refusal r) {
            status = r.status;
            answer = String.valueOf(r.body);
        } catch (Exception e) {
            e.printStackTrace();
            status = HttpURLConnection.HTTP_INTERNAL_ERROR;
            answer = "{\"status\":\"ERR\",\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = picture != null ? picture : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", picture != null ? "image/png" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    /**
     * Starts the stand-in: args are the port (default 8080, 0 for a free one), then optional
     * members as phone password name triples.
     */
    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        for (int i = 1; i + 2 < args.length; i += 3) {
            server.state.seedMember(args[i], args[i + 1], args[i + 2]);
        }
        System.out.println("backend stand-in on " + server.url());
    }
}
