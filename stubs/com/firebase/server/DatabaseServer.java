/*
 * Stand-in for the Firebase Realtime Database service, which can't be had here: an HTTP server on
 * loopback that answers Firebase's REST API (GET, PUT, PATCH, POST and DELETE on /<path>.json)
 * from an in-memory JSON tree per namespace (?ns=). Point the app at it with the system property
 * firebase.emulator.host=getHost(). It also stands in for Android's HttpURLConnection, which is
 * OkHttp's and sends PATCH, unlike the JVM's: the JVM's URL connections go through OkHttp.
 */
package com.firebase.server;

import com.firebase.client.Firebase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

public class DatabaseServer {

    static {
        // With firebase.emulator.host set, https://<ns>.firebaseio.com/<path> comes to this server.
        OkUrlFactory okHttp = new OkUrlFactory(new OkHttpClient());
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return okHttp.open(new URL(Firebase.emulatorUrl(url.toString())));
                }
            });
        } catch (Error alreadySet) {
            // Set by this class in another test sandbox; it reads the same property.
        }
    }

    private final HttpServer server;
    private final Map<String, JSONObject> trees = new HashMap<>();
    private long pushCounter;

    public DatabaseServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** HOST:PORT of the server, the value for firebase.emulator.host. */
    public String getHost() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The value at path in namespace ns (a JSONObject, JSONArray, String, number or Boolean), or null. */
    public synchronized Object read(String ns, String path) {
        Object node = tree(ns);
        for (String key : segments(path)) {
            if (node instanceof JSONObject) {
                node = ((JSONObject) node).opt(key);
            } else if (node instanceof JSONArray && key.matches("\\d+")) {
                node = ((JSONArray) node).opt(Integer.parseInt(key));
            } else {
                return null;
            }
        }
        return node instanceof JSONObject && ((JSONObject) node).length() == 0 ? null : node;
    }

    /** Replaces the value at path; a null value removes it. */
    public synchronized void write(String ns, String path, Object value) {
        String[] keys = segments(path);
        if (keys.length == 0) {
            trees.put(ns, value instanceof JSONObject ? (JSONObject) value : new JSONObject());
            return;
        }
        JSONObject parent = tree(ns);
        try {
            for (int i = 0; i < keys.length - 1; i++) {
                Object child = parent.opt(keys[i]);
                if (!(child instanceof JSONObject)) {
                    if (value == null) {
                        return;
                    }
                    child = new JSONObject();
                    parent.put(keys[i], child);
                }
                parent = (JSONObject) child;
            }
            if (value == null || value == JSONObject.NULL) {
                parent.remove(keys[keys.length - 1]);
            } else {
                parent.put(keys[keys.length - 1], value);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Parses JSON text and writes it at path, as a PUT does. */
    public void write(String ns, String path, String json) {
        try {
            write(ns, path, new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private JSONObject tree(String ns) {
        return trees.computeIfAbsent(ns, key -> new JSONObject());
    }

    private static String[] segments(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("\\.json$", "");
        String query = exchange.getRequestURI().getQuery();
        String ns = query != null && query.matches("(.*&)?ns=[^&]+.*") ? query.replaceAll("(.*&)?ns=([^&]+).*", "$2") : "default";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        Object answer = null;
        try {
            synchronized (this) {
                switch (exchange.getRequestMethod()) {
                    case "GET":
                        answer = read(ns, path);
                        break;
                    case "PUT":
                        write(ns, path, body);
                        answer = read(ns, path);
                        break;
                    case "PATCH":
                        JSONObject update = new JSONObject(body);
                        for (String key : update.keySet()) {
                            write(ns, path + "/" + key, update.get(key));
                        }
                        answer = update;
                        break;
                    case "POST":
                        String name = String.format("-%013d%06d", System.currentTimeMillis(), pushCounter++);
                        write(ns, path + "/" + name, body);
                        answer = new JSONObject().put("name", name);
                        break;
                    case "DELETE":
                        write(ns, path, (Object) null);
                        break;
                    default:
                        status = 405;
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            answer = e.getMessage();
        }
        byte[] bytes = (answer instanceof String ? JSONObject.quote((String) answer) : String.valueOf(JSONObject.wrap(answer)))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
