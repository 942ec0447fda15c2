/*
 * Turns a downloaded update envelope into a checked bundle description, or throws a Failure whose
 * code says which check stopped it. verify first matches the raw bytes against the expected
 * digest, then parses the envelope JSON and looks up its keyId in the shell's key map. It then
 * base64-decodes the manifest and signature and checks the ECDSA signature, and only after that
 * parses the manifest. manifestFiles collects every schema problem at once, and the manifest is
 * then compared with the shell's appId, platform, environment and native API level. contentIdText
 * and contentIdOf derive a content identity from a manifest's path and digest pairs.
 */
package com.belvonor.game;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * verifies a SIGNED bundle envelope and checks its manifest, collecting every rule the manifest violates
 * in one pass.
 */
final class LiveUpdateBundle {
    /**
     * Both the envelope's and the manifest's "kind" must equal this exactly.
     */
    static final String KIND = "lucthan-web-bundle";
    static final int SCHEMA = 1;
    static final Pattern HEX64 =
        Pattern.compile("^[0-9a-f]{64}$");
    private static final Pattern HEX40 =
        Pattern.compile("^[0-9a-f]{40}$");
    private static final Pattern RULES =
        Pattern.compile("^[0-9a-f]{16}$");
    /**
     * A lowercase letter followed by 2 to 80 more of lowercase letters, digits, underscore or dot,
     * so 3 to 81 characters in total.
     */
    private static final Pattern APP_ID =
        Pattern.compile("^[a-z][a-z0-9_.]{2,80}$");
    private static final Pattern APP_VERSION =
        Pattern.compile("^\\d+\\.\\d+\\.\\d+$");
    /**
     * A leading slash followed by at least one allowed character, so "/" alone fails; pathProblem
     * adds the checks this pattern cannot express.
     */
    private static final Pattern PATH =
        Pattern.compile("^/[A-Za-z0-9._~@%+\\-/]+$");

    /** files every bundle must contain; a manifest missing one is refused. */
    static final String[] REQUIRED_PATHS = {
        "/index.html", "/mobile-assets.json", "/mobile-build.json"
    };

    /** one web file the bundle serves: its path, byte size and digest. */
    static final class BundleFile {
        final String path;
        final long bytes;
        final String sha256;

        BundleFile(String path, long bytes, String sha256) {
            this.path = path;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }

    /**
     * The envelope's sha256 as passed to verify, not a value read from the manifest.
     */
    final String id;
    final String contentId;
    final String bundleVersion;
    final String rulesVersion;
    final String appVersion;
    final int minNativeShell;
    final List<BundleFile> files;
    /** sha256 to byte size for every file the bundle references. */
    final Map<String, Long> objects;

    /**
     * Only reached from verify after manifestFiles reported no problems, so optString and optInt
     * here read fields already shown to be present and well formed.
     */
    private LiveUpdateBundle(String id, JSONObject manifest, List<BundleFile> files) {
        this.id = id;
        contentId = manifest.optString("contentId");
        bundleVersion = manifest.optString("bundleVersion");
        rulesVersion = manifest.optString("rulesVersion");
        appVersion = manifest.optString("appVersion");
        minNativeShell = manifest.optInt("minNativeShell");
        this.files = Collections.unmodifiableList(files);
        Map<String, Long> objects = new LinkedHashMap<>();
        // Keyed by digest, so files with identical content share one entry and the later entry's
        // size wins.
        for (BundleFile file : files) objects.put(file.sha256, file.bytes);
        this.objects = Collections.unmodifiableMap(objects);
    }

    LiveUpdateStore.Slot slot() {
        return new LiveUpdateStore.Slot(id, contentId, bundleVersion, rulesVersion);
    }

    /**
     * Sums the digest map rather than the file list, so identical content is counted once: two
     * files sharing a 100-byte digest add 100, not 200.
     */
    long totalBytes() {
        long total = 0;
        for (long size : objects.values()) total += size;
        return total;
    }

    /** a failed check; {@link #code} names which one. */
    static final class Failure extends Exception {
        final String code;

        Failure(String code, String detail) {
            // With a null detail the code doubles as the exception message.
            super(detail == null ? code : detail);
            this.code = code;
        }
    }

    /**
     * verify an envelope against this shell: envelope digest, signature under a baked key, manifest schema,
     * then compatibility with this app.
     */
    static LiveUpdateBundle verify(String envelopeSha256, byte[] envelopeBytes, LiveUpdateShell shell)
        throws Failure {
        // The digest is compared before any parsing, so bytes that do not match are never read as
        // JSON; the HEX64 test also rejects uppercase or short digests outright.
        if (!HEX64.matcher(envelopeSha256).matches()
            || !LiveUpdateBundle.sha256Hex(envelopeBytes).equals(envelopeSha256)) {
            throw new Failure("HASH_MISMATCH", "envelope sha256");
        }
        JSONObject envelope;
        try {
            envelope = new JSONObject(new String(envelopeBytes, StandardCharsets.UTF_8));
        } catch (Exception unreadable) {
            throw new Failure("MANIFEST_INVALID", "envelope json");
        }
        Object kid = envelope.opt("keyId");
        if (!KIND.equals(envelope.opt("kind")) || !(kid instanceof String)
            || !LiveUpdateShell.KEY_ID.matcher((String) kid).matches()
            || !(envelope.opt("sig") instanceof String) || !(envelope.opt("manifest") instanceof String)) {
            throw new Failure("MANIFEST_INVALID", "envelope shape");
        }
        // A well-formed keyId that the shell does not list is reported as UNKNOWN_KEY rather than
        // as a signature failure.
        byte[] key = shell.keys.get(kid);
        if (key == null) throw new Failure("UNKNOWN_KEY", (String) kid);
        byte[] manifestBytes = LiveUpdateShell.decode(envelope.optString("manifest"));
        byte[] sig = LiveUpdateShell.decode(envelope.optString("sig"));
        // decode returns null for malformed or empty base64, and either case is reported as a
        // signature failure under this keyId.
        if (manifestBytes == null || sig == null || !signatureValid(key, manifestBytes, sig)) {
            throw new Failure("SIGNATURE", (String) kid);
        }
        JSONObject manifest;
        try {
            // The manifest is parsed only from the signed bytes, after the signature has passed.
            manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        } catch (Exception unreadable) {
            throw new Failure("MANIFEST_INVALID", "manifest json");
        }
        List<String> problems = new ArrayList<>();
        List<BundleFile> files = manifestFiles(manifest, problems);
        // All collected problems are reported together; join cuts the message to the first eight.
        if (!problems.isEmpty()) throw new Failure("MANIFEST_INVALID", join(problems));
        // manifestFiles also accepts "ios" and either environment, so a well-formed manifest for
        // another platform or environment fails here as WRONG_APP rather than as MANIFEST_INVALID.
        if (!manifest.optString("appId").equals(shell.appId)
            || !LiveUpdateShell.PLATFORM.equals(manifest.optString("platform"))
            || !manifest.optString("environment").equals(shell.environment)) {
            throw new Failure("WRONG_APP", manifest.optString("appId") + "/"
                + manifest.optString("platform") + "/" + manifest.optString("environment"));
        }
        // A manifest needing a newer native API is refused: minNativeShell 3 on a shell with
        // nativeApi 2 gives "3 > 2".
        if (manifest.optInt("minNativeShell") > shell.nativeApi) {
            throw new Failure("NATIVE_TOO_OLD",
                manifest.optInt("minNativeShell") + " > " + shell.nativeApi);
        }
        return new LiveUpdateBundle(envelopeSha256, manifest, files);
    }

    /** ECDSA over SHA-256 with an X.509-encoded EC public key. */
    static boolean signatureValid(byte[] x509Key, byte[] data, byte[] sig) {
        try {
            PublicKey key =
                KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(x509Key));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(sig);
        } catch (Exception broken) {
            // Bad key bytes, an unsupported algorithm or a malformed signature all come back as
            // false instead of throwing.
            return false;
        }
    }

    static List<BundleFile> manifestFiles(JSONObject manifest, List<String> problems) {
        // isInt proves the value is a Number before the cast runs, and the || short-circuit keeps
        // a non-number from reaching the cast.
        if (!LiveUpdateShell.isInt(manifest.opt("schema"), 1)
            || ((Number) manifest.opt("schema")).intValue() != SCHEMA) {
            problems.add("schema");
        }
        if (!KIND.equals(manifest.opt("kind"))) problems.add("kind");
        if (!(manifest.opt("appId") instanceof String)
            || !APP_ID.matcher(manifest.optString("appId")).matches()) {
            problems.add("appId");
        }
        Object platform = manifest.opt("platform");
        if (!LiveUpdateShell.PLATFORM.equals(platform) && !"ios".equals(platform)) problems.add("platform");
        Object environment = manifest.opt("environment");
        if (!LiveUpdateShell.PREVIEW.equals(environment) && !LiveUpdateShell.PRODUCTION.equals(environment)) {
            problems.add("environment");
        }
        if (!(manifest.opt("appVersion") instanceof String)
            || !APP_VERSION.matcher(manifest.optString("appVersion")).matches()) {
            problems.add("appVersion");
        }
        Object build = manifest.opt("bundleBuild");
        if (!LiveUpdateShell.isInt(build, 1)) problems.add("bundleBuild");
        // bundleVersion must be appVersion, a plus and the build number: appVersion "1.4.2" with
        // bundleBuild 37 requires "1.4.2+37", and longValue turns a parsed 37.0 into "37".
        if (!(manifest.opt("bundleVersion") instanceof String)
            || !manifest.optString("bundleVersion").equals(
            manifest.optString("appVersion") + "+"
                + (build instanceof Number ? String.valueOf(((Number) build).longValue())
                : String.valueOf(build)))) {
            problems.add("bundleVersion");
        }
        Object minNative = manifest.opt("minNativeShell");
        // isInt allows values up to 2^53 - 1, so this extra bound keeps the later optInt from
        // overflowing.
        if (!LiveUpdateShell.isInt(minNative, 1)
            || ((Number) minNative).longValue() > Integer.MAX_VALUE) {
            problems.add("minNativeShell");
        }
        if (!(manifest.opt("rulesVersion") instanceof String)
            || !RULES.matcher(manifest.optString("rulesVersion")).matches()) {
            problems.add("rulesVersion");
        }
        if (!(manifest.opt("contentId") instanceof String)
            || !HEX64.matcher(manifest.optString("contentId")).matches()) {
            problems.add("contentId");
        }
        if (!(manifest.opt("builtFrom") instanceof String)
            || !HEX40.matcher(manifest.optString("builtFrom")).matches()) {
            problems.add("builtFrom");
        }
        if (!(manifest.opt("builtAt") instanceof String)
            || manifest.optString("builtAt").trim().isEmpty()) {
            problems.add("builtAt");
        }
        List<BundleFile> files = new ArrayList<>();
        JSONArray list = manifest.optJSONArray("files");
        // With no file list there is nothing to check, so the required-path checks are skipped and
        // only "files" is reported.
        if (list == null || list.length() == 0) {
            problems.add("files");
            return files;
        }
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < list.length(); index++) {
            JSONObject entry = list.optJSONObject(index);
            // A non-object entry or a non-string path becomes the empty string, which fails
            // pathProblem and is reported as "path " with nothing after it.
            String path = entry != null && entry.opt("path") instanceof String
                ? entry.optString("path") : "";
            // Invalid paths are skipped before they reach the seen set, so a malformed required
            // path also yields a "missing" problem.
            if (pathProblem(path) != null) {
                problems.add("path " + path);
                continue;
            }
            // A duplicate is reported but still checked and added, and verify refuses the manifest
            // anyway because the problem list is no longer empty.
            if (!seen.add(path)) problems.add("duplicate " + path);
            Object bytes = entry.opt("bytes");
            Object digest = entry.opt("sha256");
            // A floor of zero allows empty files.
            if (!LiveUpdateShell.isInt(bytes, 0)
                || !(digest instanceof String) || !HEX64.matcher((String) digest).matches()) {
                problems.add("file " + path);
                continue;
            }
            files.add(new BundleFile(path, ((Number) bytes).longValue(), (String) digest));
        }
        // Required paths count as present once seen, even if their size or digest failed, in which
        // case only a "file" problem is reported for them.
        for (String required : REQUIRED_PATHS) {
            if (!seen.contains(required)) problems.add("missing " + required);
        }
        return files;
    }

    /** a path is a plain web path, never one that could land outside the bundle's directory. */
    static String pathProblem(String path) {
        // Characters and doubled slashes are checked first, so each later component check sees
        // only plain segments.
        if (!PATH.matcher(path).matches() || path.contains("//")) return "characters";
        // A limit of -1 keeps trailing empty parts: "/a/../b" splits into "", "a", "..", "b" and
        // is refused as a dot segment.
        for (String component : path.split("/", -1)) {
            if (component.equals("..") || component.equals(".")) return "dot segment";
        }
        // For example "/assets/" passes the pattern and has no dot segment, but is refused here.
        if (path.endsWith("/")) return "directory";
        return null;
    }

    /** the text the content identity is hashed from: lines {@code path \t sha256 \n}, sorted. */
    static String contentIdText(List<String[]> rows) {
        List<String> lines = new ArrayList<>();
        for (String[] row : rows) lines.add(row[0] + "\t" + row[1] + "\n");
        // Sorting whole lines makes the text, and so its hash, independent of the order of the
        // manifest's files array.
        Collections.sort(lines);
        StringBuilder text = new StringBuilder();
        for (String line : lines) text.append(line);
        return text.toString();
    }

    /** the content identity of a manifest: sha256 of its {@link #contentIdText}. */
    static String contentIdOf(JSONObject manifest) throws Exception {
        // The strict get methods throw on a missing or wrongly typed field, which is why this
        // method declares Exception.
        JSONArray list = manifest.getJSONArray("files");
        List<String[]> rows = new ArrayList<>();
        for (int index = 0; index < list.length(); index++) {
            JSONObject entry = list.getJSONObject(index);
            rows.add(new String[]{entry.getString("path"), entry.getString("sha256")});
        }
        return sha256Hex(contentIdText(rows).getBytes(StandardCharsets.UTF_8));
    }

    static String sha256Hex(byte[] bytes) {
        try {
            return GameDataPlugin.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception impossible) {
            // Every Java platform is required to provide SHA-256, so this checked exception is
            // turned into an unchecked one.
            throw new IllegalStateException(impossible);
        }
    }

    /** the first eight problems, then an ellipsis if there are more. */
    private static String join(List<String> problems) {
        StringBuilder shown = new StringBuilder();
        for (int index = 0; index < problems.size() && index < 8; index++) {
            shown.append(index == 0 ? "" : ", ").append(problems.get(index));
        }
        // With ten problems the text holds the first eight followed by ", …".
        if (problems.size() > 8) shown.append(", \u2026");
        return shown.toString();
    }
}
