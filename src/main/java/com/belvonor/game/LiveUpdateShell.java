package com.belvonor.game;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * the baked trust anchor: the app-native constants, read from an asset, that a signed bundle is verified
 * against. they never arrive with a bundle.
 */
final class LiveUpdateShell {
    static final String FILE = "live-update-shell.json";
    static final String PLATFORM = "android";
    static final String PREVIEW = "preview";
    static final String PRODUCTION = "production";
    static final int MIN_READY_TIMEOUT_MS = 5000;
    static final int MAX_READY_TIMEOUT_MS = 120000;
    static final String HTTPS = "https", HTTP = "http";
    static final Pattern KEY_ID =
        Pattern.compile("^[a-z0-9][a-z0-9-]{0,39}$");
    private static final Pattern DEV_ORIGIN = Pattern.compile(
        "^http://(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(:\\d{1,5})?$");

    final int nativeApi;
    final int readyTimeoutMs;
    final Map<String, byte[]> keys;
    final String appId;
    final String environment;
    /** the ONE plaintext origin a preview build may fetch from, or null. */
    final String devOrigin;
    /** this app's version code and version name. */
    final int shellBuild;
    final String shellVersion;

    private LiveUpdateShell(int nativeApi, int readyTimeoutMs, Map<String, byte[]> keys,
                            String appId, String environment, String devOrigin,
                            int shellBuild, String shellVersion) {
        this.nativeApi = nativeApi;
        this.readyTimeoutMs = readyTimeoutMs;
        this.keys = Collections.unmodifiableMap(keys);
        this.appId = appId;
        this.environment = environment;
        this.devOrigin = devOrigin;
        this.shellBuild = shellBuild;
        this.shellVersion = shellVersion;
    }

    boolean preview() {
        return PREVIEW.equals(environment);
    }

    /** what {@link #load} returns: the shell if it is usable, or why not. */
    static final class Loaded {
        final LiveUpdateShell shell;
        final String problem;
        /** this binary's OWN shell identity, present even when the shell config itself is unusable. */
        final int shellBuild;
        final String shellVersion;

        Loaded(LiveUpdateShell shell, String problem, int shellBuild, String shellVersion) {
            this.shell = shell;
            this.problem = problem;
            this.shellBuild = shellBuild;
            this.shellVersion = shellVersion;
        }
    }

    /**
     * the result is cached even when it is a failure, so a missing or broken asset stays that way
     * for the life of the process.
     */
    private static Loaded loaded;

    /** the shell, parsed once per process. */
    static synchronized Loaded load(Context context) {
        if (loaded != null) return loaded;
        int code = 0;
        String name = "";
        try {
            PackageInfo info =
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode also carries the major version in its high 32 bits, and the int
            // cast drops them.
            code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
            name = info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        LiveUpdateShell shell = null;
        String problem;
        try {
            JSONObject json = new JSONObject(LiveUpdateShell.readAsset(context, FILE));
            // from() relies on problem() having passed; for example, it reads keys with no null
            // check.
            problem = problem(json, context.getPackageName());
            if (problem == null) shell = from(json, code, name);
        } catch (FileNotFoundException absent) {
            problem = "missing";
        } catch (Exception broken) {
            problem = "unreadable";
        }
        loaded = new Loaded(shell, problem, code, name);
        return loaded;
    }

    /** why this JSON is not a usable shell, or null when it is. */
    static String problem(JSONObject shell, String packageId) {
        if (!isInt(shell.opt("nativeApi"), 1)) return "nativeApi";
        Object budget = shell.opt("readyTimeoutMs");
        // the ready timeout must be an integer from 5000 to 120000 ms inclusive.
        if (!isInt(budget, MIN_READY_TIMEOUT_MS)
            || ((Number) budget).longValue() > MAX_READY_TIMEOUT_MS) {
            return "readyTimeoutMs";
        }
        JSONObject keyset = shell.optJSONObject("keys");
        if (keyset == null || keyset.length() == 0) return "keys";
        // the first bad entry is reported by its id. Only the base64 is checked here; a key that
        // is not a valid EC key fails later as SIGNATURE.
        for (Iterator<String> it = keyset.keys(); it.hasNext(); ) {
            String kid = it.next();
            Object spki = keyset.opt(kid);
            if (!KEY_ID.matcher(kid).matches() || !(spki instanceof String)
                || decode((String) spki) == null) {
                return "keys." + kid;
            }
        }
        // the shell must name this exact package.
        if (!(shell.opt("appId") instanceof String)
            || !shell.optString("appId").equals(packageId)) {
            return "appId";
        }
        if (!PLATFORM.equals(shell.opt("platform"))) return "platform";
        Object environment = shell.opt("environment");
        if (!PREVIEW.equals(environment) && !PRODUCTION.equals(environment)) return "environment";
        String dev = devOrigin(shell);
        if (dev != null) {
            // a dev origin is only allowed in a PREVIEW build, and only as a private (RFC-1918) IPv4 origin.
            if (!PREVIEW.equals(environment)) return "devOrigin";
            if (normalizeDevOrigin(dev) == null) return "devOrigin";
        }
        return null;
    }

    private static LiveUpdateShell from(JSONObject shell, int shellBuild, String shellVersion) {
        Map<String, byte[]> keys = new LinkedHashMap<>();
        JSONObject list = shell.optJSONObject("keys");
        for (Iterator<String> it = list.keys(); it.hasNext(); ) {
            String kid = it.next();
            keys.put(kid, decode(list.optString(kid)));
        }
        String dev = devOrigin(shell);
        // the dev origin is stored in canonical form, so urlAllowed can compare strings directly.
        return new LiveUpdateShell(shell.optInt("nativeApi"), shell.optInt("readyTimeoutMs"),
            keys, shell.optString("appId"), shell.optString("environment"),
            dev == null ? null : normalizeDevOrigin(dev), shellBuild, shellVersion);
    }

    /** the origin string a shell names, or null when it names none. */
    private static String devOrigin(JSONObject shell) {
        Object raw = shell.opt("devOrigin");
        // an empty string counts as naming no dev origin.
        return raw instanceof String && !((String) raw).isEmpty() ? (String) raw : null;
    }

    /**
     * the one canonical dev origin, or null. RFC-1918 IPv4 only: plaintext is only ever a LAN host, never a
     * name, loopback or link-local address. Returns the form {@link #urlAllowed} compares against.
     */
    static String normalizeDevOrigin(String value) {
        Matcher m = DEV_ORIGIN.matcher(value);
        if (!m.matches()) return null;
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            octets[i] = Integer.parseInt(m.group(i + 1));
            if (octets[i] > 255) return null;
        }
        boolean lan = octets[0] == 10
            || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
            || (octets[0] == 192 && octets[1] == 168);
        if (!lan) return null;
        String host = octets[0] + "." + octets[1] + "." + octets[2] + "." + octets[3];
        String portText = m.group(5);
        // the regex allows at most five digits (99999), so only 0 and values above 65535 need
        // rejecting.
        int port = portText == null ? 80 : Integer.parseInt(portText.substring(1));
        if (port < 1 || port > 65535) return null;
        // the default port is left out of the canonical form.
        return "http://" + host + (port == 80 ? "" : ":" + port);
    }

    /** is `url` something this shell is willing to fetch? https always; plaintext only for THIS dev origin. */
    boolean urlAllowed(String raw) {
        // the 2048-character cap applies before any parsing.
        if (raw == null || raw.isEmpty() || raw.length() > 2048) return false;
        // no raw spaces, control characters or backslashes.
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // this refuses the space character and every control character below it.
            if (c <= 0x20 || c == '\\') return false;
        }
        URL url;
        try {
            url = new URL(raw);
        } catch (Exception malformed) {
            return false;
        }
        String scheme = url.getProtocol() == null ? "" : url.getProtocol().toLowerCase(Locale.ROOT);
        String host = url.getHost();
        // no userinfo and no fragment.
        if (host == null || host.isEmpty() || url.getUserInfo() != null || url.getRef() != null) return false;
        // https is accepted for any host and port.
        if (HTTPS.equals(scheme)) return true;
        // plaintext is allowed only in a preview shell, and only when it names a dev origin.
        if (HTTP.equals(scheme) && preview() && devOrigin != null) {
            // canonicalize the origin (scheme, host, port) the same way and demand exact equality.
            int port = url.getPort() == -1 ? 80 : url.getPort();
            String origin = HTTP + "://" + host.toLowerCase(Locale.ROOT) + (port == 80 ? "" : ":" + port);
            return origin.equals(devOrigin);
        }
        return false;
    }

    /** only https URLs may follow redirects. */
    static boolean followsRedirects(String url) {
        // this is a case-insensitive test for the six-character prefix "https:".
        return url != null && url.regionMatches(true, 0, HTTPS + ":", 0, HTTPS.length() + 1);
    }

    String[] keyIds() {
        return keys.keySet().toArray(new String[0]);
    }

    /** is this parsed-JSON number an integer no smaller than {@code floor}? */
    static boolean isInt(Object value, long floor) {
        if (!(value instanceof Number)) return false;
        double number = ((Number) value).doubleValue();
        // the value must be whole, within ±(2^53−1), the largest range where a double holds every
        // integer exactly, and at least floor. 1.5 and 1e20 both fail.
        return number == Math.rint(number)
            && Math.abs(number) <= 9007199254740991L
            && number >= floor;
    }

    static byte[] decode(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // empty output is treated like malformed input, so callers see null for both.
            return bytes.length == 0 ? null : bytes;
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    static String readAsset(Context context, String name) throws Exception {
        try (InputStream in = context.getAssets().open(name);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            for (int read; (read = in.read(buffer)) >= 0; ) out.write(buffer, 0, read);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
