/*
 * Stand-in for the Firebase Realtime Database client (com.firebase.client), which speaks only to
 * Firebase's servers. It has the members the app calls and talks Firebase's REST API; with the
 * system property firebase.emulator.host=HOST:PORT it talks to the database stand-in
 * (com.firebase.server.DatabaseServer) there. Listeners are fed by polling; callbacks run on the
 * main thread.
 */
package com.firebase.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Firebase {

    private static final Pattern DATABASE_URL = Pattern.compile("https://([^./]+)\\.firebaseio\\.com/?([^?]*)(?:\\?(.*))?");
    private static final long POLL_INTERVAL_MS = 50;
    private static final List<Poller> pollers = new CopyOnWriteArrayList<>();
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "firebase-worker");
        thread.setDaemon(true);
        return thread;
    });
    private static long lastPushTime;
    private static int pushCounter;

    static {
        worker.scheduleWithFixedDelay(Firebase::pollAll, POLL_INTERVAL_MS, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private final String namespace;
    private final String path;

    public Firebase(String url) {
        Matcher matcher = DATABASE_URL.matcher(url);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a database URL: " + url);
        }
        namespace = matcher.group(1);
        path = normalize(matcher.group(2));
    }

    private Firebase(String namespace, String path) {
        this.namespace = namespace;
        this.path = normalize(path);
    }

    /**
     * With the system property firebase.emulator.host=HOST:PORT, https://NS.firebaseio.com/PATH
     * becomes http://HOST:PORT/PATH?ns=NS; other URLs stay as they are.
     */
    public static String emulatorUrl(String url) {
        String host = System.getProperty("firebase.emulator.host");
        Matcher matcher = DATABASE_URL.matcher(url);
        if (host == null || !matcher.matches()) {
            return url;
        }
        String query = matcher.group(3) == null ? "" : matcher.group(3) + "&";
        return "http://" + host + "/" + matcher.group(2) + "?" + query + "ns=" + matcher.group(1);
    }

    public static void setAndroidContext(Context context) {
    }

    /** The client keeps no connection between requests, so there is nothing to reopen. */
    public static void goOnline() {
    }

    /** Drops every listener. */
    public static void goOffline() {
        for (Poller poller : pollers) {
            poller.active = false;
        }
        pollers.clear();
    }

    public Firebase child(String childPath) {
        return new Firebase(namespace, path + "/" + childPath);
    }

    public Firebase getRoot() {
        return new Firebase(namespace, "");
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** A child under a new unique key; keys made later sort after earlier ones. */
    public Firebase push() {
        synchronized (Firebase.class) {
            long now = System.currentTimeMillis();
            pushCounter = now == lastPushTime ? pushCounter + 1 : 0;
            lastPushTime = now;
            return child(String.format("-%013d%04d", now, pushCounter));
        }
    }

    public void setValue(final Object value) {
        worker.execute(() -> {
            try {
                request("PUT", toJson(value));
            } catch (IOException ignored) {
                // As a client that is offline, the write is lost when the database does not answer.
            }
        });
    }

    public void addValueEventListener(ValueEventListener listener) {
        pollers.add(new Poller(this, listener, null, false));
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        pollers.add(new Poller(this, listener, null, true));
    }

    public void addChildEventListener(ChildEventListener listener) {
        pollers.add(new Poller(this, null, listener, false));
    }

    public void removeEventListener(ChildEventListener listener) {
        for (Poller poller : pollers) {
            if (poller.childListener == listener && poller.ref.toString().equals(toString())) {
                poller.active = false;
                pollers.remove(poller);
            }
        }
    }

    /** Reads the value, hands it to doTransaction, writes the result, then calls onComplete. */
    public void runTransaction(final Transaction.Handler handler) {
        worker.execute(() -> {
            FirebaseError error = null;
            boolean committed = false;
            MutableData data = null;
            try {
                data = new MutableData(read());
                Transaction.Result result = handler.doTransaction(data);
                if (result.isSuccess()) {
                    request("PUT", toJson(data.getValue()));
                    committed = true;
                }
            } catch (IOException e) {
                error = new FirebaseError(e.toString());
            }
            final FirebaseError completeError = error;
            final boolean completeCommitted = committed;
            final DataSnapshot snapshot = data == null ? null : new DataSnapshot(getKey(), data.getValue());
            new Handler(Looper.getMainLooper()).post(() -> handler.onComplete(completeError, completeCommitted, snapshot));
        });
    }

    @Override
    public String toString() {
        return "https://" + namespace + ".firebaseio.com/" + path;
    }

    private static String normalize(String path) {
        StringBuilder normal = new StringBuilder();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                normal.append(normal.length() == 0 ? "" : "/").append(segment);
            }
        }
        return normal.toString();
    }

    private Object read() throws IOException {
        try {
            return fromJson(new JSONTokener(request("GET", null)).nextValue());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private String request(String method, String body) throws IOException {
        URL url = new URL(emulatorUrl(toString() + ".json"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(method + " " + url + ": " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            in.transferTo(text);
            return text.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String toJson(Object value) {
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(JSONObject.wrap(value));
    }

    /** Values as Firebase gives them: HashMap, ArrayList, Long, Double, Boolean, String or null. */
    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        } else if (json instanceof Number) {
            double number = ((Number) json).doubleValue();
            return number == Math.rint(number) && !Double.isInfinite(number) ? (Object) (long) number : (Object) number;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static Map<String, Object> children(Object value) {
        Map<String, Object> children = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                children.put(String.valueOf(i), list.get(i));
            }
        }
        return children;
    }

    private static void pollAll() {
        for (Poller poller : pollers) {
            // .info/connected tells whether the database answers.
            boolean linkState = poller.ref.path.equals(".info/connected");
            Object value;
            try {
                value = poller.ref.read();
                if (linkState) {
                    value = true;
                }
            } catch (IOException e) {
                if (!linkState) {
                    continue;
                }
                value = false;
            }
            poller.deliver(value);
        }
    }

    /** One registered listener and the value it last saw. */
    private static class Poller {
        final Firebase ref;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        volatile boolean active = true;
        boolean seen = false;
        Object last;

        Poller(Firebase ref, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
            this.ref = ref;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }

        void deliver(final Object value) {
            if (seen && Objects.equals(last, value)) {
                return;
            }
            final Map<String, Object> before = children(seen ? last : null);
            seen = true;
            last = value;
            if (once) {
                pollers.remove(this);
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!active) {
                    return;
                }
                if (once) {
                    active = false;
                }
                if (valueListener != null) {
                    valueListener.onDataChange(new DataSnapshot(ref.getKey(), value));
                    return;
                }
                Map<String, Object> after = children(value);
                for (Map.Entry<String, Object> child : after.entrySet()) {
                    if (!before.containsKey(child.getKey())) {
                        childListener.onChildAdded(new DataSnapshot(child.getKey(), child.getValue()), null);
                    } else if (!Objects.equals(before.get(child.getKey()), child.getValue())) {
                        childListener.onChildChanged(new DataSnapshot(child.getKey(), child.getValue()), null);
                    }
                }
                for (Map.Entry<String, Object> child : before.entrySet()) {
                    if (!after.containsKey(child.getKey())) {
                        childListener.onChildRemoved(new DataSnapshot(child.getKey(), child.getValue()));
                    }
                }
            });
        }
    }
}
