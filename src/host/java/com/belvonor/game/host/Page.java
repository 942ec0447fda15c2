/*
 * Host stand-in for the web page: it calls plugins through Capacitor's real plugin-call path on
 * the app's bridge, listens to their events, and hands requests to the WebView's current
 * WebViewClient as the WebView would. run() plays a file of JSON lines and prints every answer;
 * {"restart":true} there ends the app's process and starts it again.
 */
package com.belvonor.game.host;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class Page {
    /** One plugin call: its answer, and the events of a listener. */
    public static final class Answer {
        public final String label;
        public volatile boolean done;
        /** How many answers (resolve or reject) the call got. */
        public volatile int answers;
        public volatile JSObject data;
        public volatile String code;
        public volatile String message;
        public final List<JSObject> events = new CopyOnWriteArrayList<>();

        Answer(String label) {
            this.label = label;
        }

        public boolean ok() {
            return done && message == null;
        }
    }

    private Bridge bridge;
    private Handler handler;
    private final PrintStream out;
    private final Callable<Bridge> restart;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();

    public Page(Bridge bridge, PrintStream out) {
        this(bridge, out, null);
    }

    /** restart: ends the app's process and starts the app again, giving the new bridge. */
    public Page(Bridge bridge, PrintStream out, Callable<Bridge> restart) {
        this.bridge = bridge;
        this.out = out;
        this.restart = restart;
        this.handler = new Handler(bridge);
    }

    /** Sends a call and returns at once; listeners ("addListener") stay alive. */
    public Answer send(String plugin, String method, JSONObject options) throws Exception {
        String id = String.valueOf(ids.incrementAndGet());
        Answer answer = new Answer(plugin + "." + method + " #" + id);
        answers.put(id, answer);
        JSObject data = JSObject.fromJSONObject(options == null ? new JSONObject() : options);
        bridge.callPluginMethod(plugin, method, new PluginCall(handler, plugin, id, method, data));
        return answer;
    }

    /** Sends a call and waits (the main looper running) until it is answered, at most 30 s. */
    public Answer call(String plugin, String method, JSONObject options) throws Exception {
        Answer answer = send(plugin, method, options);
        long deadline = System.currentTimeMillis() + 30_000;
        while (!answer.done && System.currentTimeMillis() < deadline) step();
        if (!answer.done) print(answer.label + " no answer in 30 s");
        return answer;
    }

    /** Keeps the main looper running for this long, the device clock moving with real time. */
    public void waitFor(long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) step();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A request of the page, handed to the WebView's current WebViewClient; null: not intercepted. */
    public WebResourceResponse request(String method, String url, Map<String, String> headers) {
        WebView webView = bridge.getWebView();
        Uri uri = Uri.parse(url);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }

    public static byte[] body(WebResourceResponse response) throws Exception {
        if (response.getData() == null) return new byte[0];
        try (InputStream in = response.getData()) {
            return in.readAllBytes();
        }
    }

    /** Plays a file of JSON lines: plugin calls, waits and requests, printing every answer. */
    public void run(BufferedReader lines) throws Exception {
        for (String line; (line = lines.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            JSONObject step = new JSONObject(line);
            if (step.has("restart") && restart != null) {
                print("restart");
                bridge = restart.call();
                handler = new Handler(bridge);
            } else if (step.has("wait")) {
                print("wait " + step.getLong("wait") + " ms");
                waitFor(step.getLong("wait"));
            } else if (step.has("request")) {
                printResponse(step);
            } else if ("addListener".equals(step.optString("method"))) {
                Answer answer = send(step.getString("plugin"), "addListener", step.optJSONObject("options"));
                print(answer.label + " listening");
            } else {
                call(step.getString("plugin"), step.getString("method"), step.optJSONObject("options"));
            }
        }
    }

    private void printResponse(JSONObject step) throws Exception {
        String method = step.optString("method", "GET");
        String url = step.getString("request");
        Map<String, String> headers = new TreeMap<>();
        JSONObject given = step.optJSONObject("headers");
        if (given != null) {
            for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
                String key = keys.next();
                headers.put(key, given.getString(key));
            }
        }
        WebResourceResponse response = request(method, url, headers);
        if (response == null) {
            print(method + " " + url + " -> not intercepted");
            return;
        }
        byte[] body = body(response);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(body)) hex.append(String.format("%02x", b));
        print(method + " " + url + " -> " + response.getStatusCode() + " " + response.getMimeType()
                + " " + new TreeMap<>(response.getResponseHeaders() == null ? Map.of() : response.getResponseHeaders())
                + " body " + body.length + " bytes sha256 " + hex);
    }

    private void print(String text) {
        if (out != null) out.println(text);
    }

    /** Capacitor's message handler, recording each answer as it goes out to the WebView. */
    private final class Handler extends MessageHandler {
        Handler(Bridge bridge) {
            super(bridge, bridge.getWebView(), null);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
            Answer answer = answers.get(call.getCallbackId());
            if (answer != null) {
                try {
                    if (error != null) {
                        JSObject e = new JSObject(error.toString());
                        answer.answers++;
                        answer.code = e.optString("code", null);
                        answer.message = e.optString("message", "");
                        print(answer.label + " reject code=" + answer.code + " message=" + answer.message);
                    } else {
                        JSObject data = success == null ? new JSObject() : new JSObject(success.toString());
                        if (call.isKeptAlive()) {
                            answer.events.add(data);
                            print(answer.label + " event " + data);
                        } else {
                            answer.answers++;
                            answer.data = data;
                            print(answer.label + " resolve " + data);
                        }
                    }
                } catch (Exception e) {
                    print(answer.label + " unreadable answer " + e);
                }
                answer.done = true;
            }
            super.sendResponseMessage(call, success, error);
        }
    }
}
