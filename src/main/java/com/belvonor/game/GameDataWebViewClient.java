/*
 * Intercepts WebView requests and answers them from GameDataStore instead of the network. serve()
 * accepts only GET and HEAD and sorts each request into one of two routes. An https URL whose path
 * is /game-data/objects/ followed by 64 lowercase hex digits goes to objectSource() on any host,
 * while other paths on the app or local host go to sourceFor(). Anything else, and any failure,
 * returns null so the Capacitor bridge handles the request. The content type comes from the path
 * or, for objects on disk, from the file's first bytes, and a Range header yields a 206 or 416
 * response.
 */
package com.belvonor.game;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the data pack to the WebView: request paths through the store's index (or the built-in
 * pack), and /game-data/objects/<sha256> URLs straight from the SHA-256-named objects.
 * Single-range requests are answered with partial content.
 */
final class GameDataWebViewClient extends BridgeWebViewClient {
    /**
     * Anchored, so only a bare 64-character lowercase hex name matches; the captured group is the
     * object name passed to the store.
     */
    private static final Pattern OBJECT_PATH =
        Pattern.compile("^/game-data/objects/([0-9a-f]{64})$");

    private final GameDataStore store;
    /** Authority of the app URL; data paths are served only there and on the local host. */
    private final String appAuthority;
    /** The bridge's local host. */
    private final String localAuthority;
    /** Run once, when the first page becomes visible. */
    private Runnable onFirstPaint;

    GameDataWebViewClient(Bridge bridge, GameDataStore store, Runnable onFirstPaint) {
        super(bridge);
        this.store = store;
        this.onFirstPaint = onFirstPaint;
        String appUrl = bridge.getAppUrl();
        // Null when the bridge has no app URL; host.equals(null) is then false, which leaves only
        // the local host.
        this.appAuthority = appUrl == null ? null : Uri.parse(appUrl).getAuthority();
        this.localAuthority = bridge.getHost();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        LiveUpdateBoot.onPageStarted();
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        // Exactly once.
        Runnable once = onFirstPaint;
        // Cleared before the callback runs, so a commit triggered from inside it cannot run it
        // again.
        onFirstPaint = null;
        if (once != null) once.run();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = serve(request);
        // A null from serve() hands the request to the bridge's own handling.
        return response != null ? response : super.shouldInterceptRequest(view, request);
    }

    private WebResourceResponse serve(WebResourceRequest request) {
        Uri url = request.getUrl();
        String method = request.getMethod();
        // Any other method, such as POST, goes to the bridge untouched.
        if (!"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method)) return null;
        String host = url.getAuthority();
        String path = url.getPath();
        if (host == null || path == null) return null;

        GameDataStore.Source source;
        String mimePath;
        boolean cors;
        Matcher object = OBJECT_PATH.matcher(path);
        // The object route requires https but accepts any host, and it always allows any origin;
        // for the built-in copy, the asset name such as public/sfx/hit.ogg supplies the type.
        if (object.matches() && "https".equals(url.getScheme())) {
            source = store.objectSource(object.group(1));
            if (source == null) return null;
            // Object names carry no extension, so the type comes from the file's signature.
            mimePath = source.file != null ? path + sniffExtension(source.file) : source.asset;
            cors = true;
        } else if (host.equals(appAuthority) || host.equals(localAuthority)) {
            source = store.sourceFor(path);
            if (source == null) return null;
            mimePath = path;
            // On this route, object.matches() is true only for an object-shaped path reached over
            // a scheme other than https; that path also gets CORS but is looked up as a request
            // path.
            cors = object.matches();
        } else {
            return null;
        }

        InputStream input = null;
        try {
            long size = source.bytes;
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-cache");
            // Advertises that the Range handling below is supported.
            headers.put("Accept-Ranges", "bytes");
            headers.put("X-Example-Data", "pack");
            if (cors) headers.put("Access-Control-Allow-Origin", "*");

            String range = header(request, "Range");
            // Opened before the range is parsed; the 416 branch and the catch close it, and the 200
            // and 206 responses hand it to the WebView.
            input = source.open(store.assets());
            // A request with no Range header, or with a unit other than bytes, gets the whole file
            // with status 200.
            if (range == null || !range.startsWith("bytes=")) {
                headers.put("Content-Length", String.valueOf(size));
                return new WebResourceResponse(mime(mimePath), null, 200, "OK", headers, input);
            }

            // Only the first range is served.
            String[] parts = range.substring("bytes=".length()).split(",", 2)[0].split("-", 2);
            // E.g. "bytes=100-199,300-" keeps "100-199", which splits into start "100" and end
            // "199".
            String start = parts[0].trim();
            String end = parts.length > 1 ? parts[1].trim() : "";
            long from, to;
            // A missing start means a suffix: with size 1000, "bytes=-200" gives 800-999, and
            // "-5000" clamps to 0-999.
            if (start.isEmpty()) {
                // "last n bytes"
                from = Math.max(0, size - Long.parseLong(end));
                to = size - 1;
            } else {
                from = Long.parseLong(start);
                // An open end, or one past the file, is cut to the last byte: with size 1000,
                // "bytes=900-2000" gives 900-999.
                to = end.isEmpty() ? size - 1 : Math.min(Long.parseLong(end), size - 1);
            }
            // A start at or past the end, or an end before the start, gets 416 with the total size
            // and no body; an empty file answers every range this way.
            if (from >= size || from > to) {
                input.close();
                headers.put("Content-Range", "bytes */" + size);
                return new WebResourceResponse(mime(mimePath), null, 416, "Range Not Satisfiable", headers, null);
            }
            long skipped = 0;
            // skip() may skip fewer bytes than asked, so it is called again until the start offset
            // is reached.
            while (skipped < from) {
                skipped += input.skip(from - skipped);
            }
            headers.put("Content-Range", "bytes " + from + "-" + to + "/" + size);
            headers.put("Content-Length", String.valueOf(to - from + 1));
            // The limited stream stops after byte to, so the body matches the Content-Length of to
            // - from + 1.
            return new WebResourceResponse(mime(mimePath), null, 206, "Partial Content", headers,
                new LimitedInputStream(input, to - from + 1));
        } catch (Exception e) {
            // Any failure, including an unparsable range number, falls back to the bridge.
            if (input != null) try { input.close(); } catch (Exception ignored) { }
            return null;
        }
    }

    /**
     * HTTP header names are case-insensitive, so the map is scanned rather than indexed by name.
     */
    private static String header(WebResourceRequest request, String name) {
        Map<String, String> headers = request.getRequestHeaders();
        if (headers == null) return null;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) return entry.getValue();
        }
        return null;
    }

    /** Magic-number sniffing: the objects are named by hash and have no extension. */
    private static String sniffExtension(File file) {
        // Twelve bytes cover the longest check, the RIFF form type at offsets 8 and 9.
        byte[] head = new byte[12];
        int read;
        try (FileInputStream in = new FileInputStream(file)) {
            // One read may return fewer bytes than asked; each check below tests read first, and
            // the -1 from an empty file fails them all.
            read = in.read(head);
        } catch (Exception e) {
            return "";
        }
        if (read >= 4 && head[0] == 'O' && head[1] == 'g' && head[2] == 'g' && head[3] == 'S') return ".ogg";
        if (read >= 2 && (head[0] & 0xFF) == 0x89 && head[1] == 'P') return ".png";
        if (read >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8) return ".jpg";
        // RIFF files share their first bytes, so the form type at offset 8 tells WebP apart from
        // WAVE.
        if (read >= 12 && head[0] == 'R' && head[1] == 'I' && head[8] == 'W' && head[9] == 'E') return ".webp";
        if (read >= 12 && head[0] == 'R' && head[1] == 'I' && head[8] == 'W' && head[9] == 'A') return ".wav";
        if (read >= 3 && head[0] == 'I' && head[1] == 'D' && head[2] == '3') return ".mp3";
        // Unrecognized content gets no extension, which mime() turns into
        // application/octet-stream.
        return "";
    }

    private static String mime(String path) {
        // Lower-cased so that upper-case extensions match; anything unlisted is served as
        // application/octet-stream.
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".webp")) return "image/webp";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".ogg")) return "audio/ogg";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".wav")) return "audio/wav";
        if (p.endsWith(".m4a")) return "audio/mp4";
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".js") || p.endsWith(".mjs")) return "text/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".html") || p.endsWith(".htm")) return "text/html";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".woff")) return "font/woff";
        if (p.endsWith(".wasm")) return "application/wasm";
        if (p.endsWith(".txt")) return "text/plain";
        if (p.endsWith(".ico")) return "image/x-icon";
        return "application/octet-stream";
    }

    /** Limits a stream to the length of a range. */
    private static final class LimitedInputStream extends InputStream {
        private final InputStream input;
        /**
         * Bytes still allowed; it starts at the range length and never goes below zero.
         */
        private long remaining;

        LimitedInputStream(InputStream input, long length) {
            this.input = input;
            this.remaining = length;
        }

        @Override
        public int read() throws IOException {
            // Reports end of stream once the range is used up, even when the underlying stream has
            // more.
            if (remaining <= 0) return -1;
            int value = input.read();
            if (value >= 0) remaining--;
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (remaining <= 0) return -1;
            // Asks for at most the remaining bytes, so one read cannot pass the end of the range;
            // the minimum never exceeds length, so the int cast is exact.
            int n = input.read(buffer, offset, (int) Math.min(length, remaining));
            if (n > 0) remaining -= n;
            return n;
        }

        @Override
        public void close() throws IOException {
            // Closing the wrapper closes the file or asset stream it wraps.
            input.close();
        }
    }
}
