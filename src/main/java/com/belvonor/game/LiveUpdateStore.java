/*
 * Keeps Live Update content on disk as objects named by their SHA-256 digest, bundle directories
 * built from those objects, and a JSON recovery document. One process-wide instance, created on
 * the first get, loads the document at construction. save writes it through a temporary file,
 * fsync and rename. link builds a bundle directory in a staging directory from hard links or
 * copies, checks it, then renames it into place. importAsset turns packaged assets into
 * digest-checked objects. collectGarbage removes unreferenced bundles and objects, but not while a
 * job is open through beginJob and endJob.
 */
package com.belvonor.game;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Content-addressed Live Update storage for the Android shell (`filesDir/live-update`).
 *
 * Digest-named objects live in `objects/`. Bundle directories under `bundles/` are assembled from
 * those objects, and `state.json` holds the small recovery document.
 */
final class LiveUpdateStore {
    /**
     * Written as the "schema" field by State.json.
     */
    static final int STATE_SCHEMA = 1;

    /** Serializes bundle linking. */
    private static final Object LINKING = new Object();

    /**
     * Cap used by State.remember: adding a 65th id drops the oldest entry.
     */
    private static final int LIST_LIMIT = 64;

    /**
     * Filled once by builtin(context) and then reused, even when it was built from an unreadable
     * asset map.
     */
    private static Builtin builtin;

    private static LiveUpdateStore instance;

    final Context context;
    final File root;
    final File objects;
    final File bundles;
    private final File stateFile;

    /** The one process-wide mutable document. */
    State state;

    /**
     * Synchronized so only one instance is ever built; the context passed on the first call is the
     * one kept, as its application context.
     */
    static synchronized LiveUpdateStore get(Context context) {
        if (instance == null) {
            instance = new LiveUpdateStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Creates the objects and bundles directories (results ignored) and loads the state document
     * at once, on the calling thread.
     */
    private LiveUpdateStore(Context context) {
        this.context = context;
        this.root = new File(context.getFilesDir(), "live-update");
        this.objects = new File(root, "objects");
        this.bundles = new File(root, "bundles");
        this.stateFile = new File(root, "state.json");
        objects.mkdirs();
        bundles.mkdirs();
        state = read();
    }

    /**
     * Gives a fresh State when state.json is missing or fails to parse; State.from drops invalid
     * fields on its own.
     */
    private State read() {
        try {
            if (stateFile.isFile()) {
                return State.from(new JSONObject(readText(stateFile)));
            }
        } catch (Exception ignored) {
            // An unreadable state document is treated like a missing one.
        }
        return new State();
    }

    /** Persists the state document atomically (temporary file + fsync + rename). */
    synchronized boolean save() {
        // The temporary name is fixed; save is synchronized on the single instance, so two saves
        // never write it at the same time.
        File temp = new File(root, "state.json.tmp");
        try {
            //noinspection ResultOfMethodCallIgnored
            root.mkdirs();
            // The fsync runs before the rename, so the renamed file's bytes are already on disk.
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(state.json().toString().getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            // On any failure the old state.json is left as it was and false is returned, while the
            // in-memory state keeps its unsaved changes.
            if (!temp.renameTo(stateFile)) {
                throw new Exception("rename");
            }
            return true;
        } catch (Exception ignored) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            return false;
        }
    }

    synchronized void reload() {
        // Replaces the in-memory document, dropping any changes that were not saved.
        state = read();
    }

    File bundleDir(String id) {
        // The id is used as the directory name as given.
        return new File(bundles, id);
    }

    File objectFile(String sha256) {
        return new File(objects, sha256);
    }

    boolean hasObject(String sha256, long bytes) {
        // Checks presence and size only; the digest is not recomputed here.
        File file = objectFile(sha256);
        return file.isFile() && file.length() == bytes;
    }

    /** A slot is launchable when every required entry point is present in its bundle directory. */
    boolean intact(Slot slot) {
        if (slot == null) {
            return false;
        }
        // Only presence is checked here, unlike complete, which also compares sizes; substring(1)
        // drops the path's first character so it resolves inside the directory.
        File directory = bundleDir(slot.id);
        for (String required : LiveUpdateBundle.REQUIRED_PATHS) {
            if (!new File(directory, required.substring(1)).isFile()) {
                return false;
            }
        }
        return true;
    }

    /** Every manifest path is present with its manifest size. */
    static boolean complete(File directory, LiveUpdateBundle bundle) {
        // Sizes are compared but contents are not hashed; an existing directory with an empty file
        // list counts as complete.
        if (!directory.isDirectory()) {
            return false;
        }
        for (LiveUpdateBundle.BundleFile entry : bundle.files) {
            File file = new File(directory, entry.path.substring(1));
            if (!file.isFile() || file.length() != entry.bytes) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes the bundle directory match the manifest. An already-complete directory is reused.
     */
    void link(LiveUpdateBundle bundle, String token, GameDataPlugin.ObjectTransfer transfer)
            throws LiveUpdateBundle.Failure {
        // The lock is static, so only one bundle is linked at a time in the process, whichever
        // instance calls.
        synchronized (LINKING) {
            File destination = bundleDir(bundle.id);
            if (complete(destination, bundle)) {
                return;
            }
            // The token keeps attempts apart; a staging directory left over from an earlier try
            // with the same token is cleared first.
            File staging = new File(bundles, bundle.id + "." + token + ".tmp");
            deleteTree(staging);
            try {
                for (LiveUpdateBundle.BundleFile entry : bundle.files) {
                    // Cancellation is checked before each file, so a cancelled link stops without
                    // touching the destination.
                    if (transfer != null && transfer.cancelled()) {
                        throw new LiveUpdateBundle.Failure("CANCELLED", null);
                    }
                    File source = objectFile(entry.sha256);
                    // Each source object must already be present with the manifest size, or the
                    // whole link fails as STORAGE.
                    if (!source.isFile() || source.length() != entry.bytes) {
                        throw new LiveUpdateBundle.Failure("STORAGE", "object "
                                + entry.sha256 + " for " + entry.path);
                    }
                    File target = new File(staging, entry.path.substring(1));
                    File parent = target.getParentFile();
                    if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                        throw new LiveUpdateBundle.Failure("STORAGE", "mkdir " + entry.path);
                    }
                    try {
                        // A hard link shares the object's data, so the bundle file keeps its bytes
                        // even if the object name is deleted later.
                        Os.link(source.getAbsolutePath(), target.getAbsolutePath());
                    } catch (ErrnoException linkError) {
                        // Fall back to copying where a hard link cannot be made.
                        copy(source, target);
                    }
                }
                // Checks the staged tree again against the manifest before anything replaces the
                // destination.
                if (!complete(staging, bundle)) {
                    throw new LiveUpdateBundle.Failure("STORAGE", "incomplete");
                }
                // Last cancellation point; past here the existing destination is deleted.
                if (transfer != null && transfer.cancelled()) {
                    throw new LiveUpdateBundle.Failure("CANCELLED", null);
                }
                // A directory rename fails onto a non-empty directory, so the old tree is removed
                // first; between the delete and the rename no bundle directory exists.
                if (destination.exists()) {
                    deleteTree(destination);
                }
                if (!staging.renameTo(destination)) {
                    throw new LiveUpdateBundle.Failure("STORAGE", "rename");
                }
            } catch (LiveUpdateBundle.Failure failure) {
                deleteTree(staging);
                throw failure;
            } catch (Exception io) {
                deleteTree(staging);
                throw new LiveUpdateBundle.Failure("STORAGE", String.valueOf(io.getMessage()));
            }
        }
    }

    /** Stores an envelope atomically under its digest. */
    boolean keepEnvelope(String envelopeSha, byte[] envelopeBytes) {
        File destination = objectFile(envelopeSha);
        // An existing object of the same length is accepted without comparing bytes.
        if (destination.isFile() && destination.length() == envelopeBytes.length) {
            return true;
        }
        File temp = new File(objects, envelopeSha + ".envelope.part");
        // Bytes are synced before the rename, so the digest name only ever points at a fully
        // written file.
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(envelopeBytes);
            output.getFD().sync();
        } catch (Exception io) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            return false;
        }
        if (!temp.renameTo(destination)) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            return false;
        }
        return true;
    }

    /** Usable free space on the volume holding the objects. */
    long availableBytes() {
        // Reports the space on the volume of the objects directory, which also holds the bundles
        // and state.
        return objects.getUsableSpace();
    }

    /** A stored envelope, or null when missing/unreadable. Limited to 16 MiB. */
    byte[] envelope(String envelopeSha) {
        File file = objectFile(envelopeSha);
        // Larger files are treated as missing.
        if (!file.isFile() || file.length() > LiveUpdatePlugin.MAX_ENVELOPE_BYTES) {
            return null;
        }
        try {
            return readBytes(file);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Tracks in-progress work so garbage collection never deletes a half-installed object set. */
    private int activeJobs;

    /**
     * Each beginJob should be matched by an endJob, or collectGarbage stays disabled.
     */
    synchronized void beginJob() {
        activeJobs++;
    }

    synchronized void endJob() {
        // Clamped at zero, so an extra endJob cannot leave the counter negative.
        activeJobs = Math.max(0, activeJobs - 1);
    }

    /**
     * Retains the bundles of current/fallback/next/trial (and the running slot's id), plus their envelopes and
     * every object those envelopes' manifests name.
     */
    synchronized void collectGarbage(String runningId) {
        // Any open job makes the whole collection a no-op.
        if (activeJobs > 0) {
            return;
        }
        // Slot ids name both bundle directories and, as used below, the stored envelope objects.
        Set<String> referenced = new HashSet<>();
        if (runningId != null) {
            referenced.add(runningId);
        }
        Slot[] slots = {
                state.current,
                state.fallback,
                state.next,
                state.trial == null ? null : state.trial.slot
        };
        for (Slot slot : slots) {
            if (slot != null) {
                referenced.add(slot.id);
            }
        }
        // Any entry whose name is not a referenced id is removed, including leftover staging
        // directories such as "id.token.tmp".
        File[] bundleDirs = bundles.listFiles();
        if (bundleDirs != null) {
            for (File directory : bundleDirs) {
                if (!referenced.contains(directory.getName())) {
                    deleteTree(directory);
                }
            }
        }
        // Starts from the referenced ids so that the envelopes themselves, stored under those ids,
        // survive.
        Set<String> keep = new HashSet<>(referenced);
        for (String slotId : referenced) {
            List<String> kept = envelopeObjects(slotId);
            if (kept == null) {
                // By this point unreferenced bundle directories have already been deleted; only
                // the object sweep is skipped.
                return; // An unreadable kept envelope leaves every object in place.
            }
            keep.addAll(kept);
        }
        // Leftover ".part" files never match a kept digest, so they are removed too.
        File[] entries = objects.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (!keep.contains(entry.getName())) {
                    //noinspection ResultOfMethodCallIgnored
                    entry.delete();
                }
            }
        }
    }

    /** The object digests named by a kept envelope's manifest, or null when unreadable. */
    private List<String> envelopeObjects(String envelopeSha) {
        // Reads the stored envelope JSON, decodes its "manifest" string with
        // LiveUpdateShell.decode, parses it as JSON and collects each files[i].sha256; any missing
        // key or parse error gives null.
        try {
            byte[] stored = envelope(envelopeSha);
            if (stored == null) {
                return null;
            }
            JSONObject envelope = new JSONObject(new String(stored, StandardCharsets.UTF_8));
            byte[] manifestBytes = LiveUpdateShell.decode(envelope.getString("manifest"));
            if (manifestBytes == null) {
                return null;
            }
            JSONArray files = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8))
                    .getJSONArray("files");
            List<String> digests = new ArrayList<>();
            for (int index = 0; index < files.length(); index++) {
                digests.add(files.getJSONObject(index).getString("sha256"));
            }
            return digests;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Only bundles and objects are wiped; state.json and the in-memory state are left as they are.
     */
    synchronized void deleteAll() {
        deleteTree(bundles);
        deleteTree(objects);
        //noinspection ResultOfMethodCallIgnored
        bundles.mkdirs();
        //noinspection ResultOfMethodCallIgnored
        objects.mkdirs();
    }

    static synchronized Builtin builtin(Context context) {
        // The first result is kept for the life of the process, so later calls never reread the
        // asset map.
        if (builtin != null) {
            return builtin;
        }
        Map<String, String[]> bySha = new HashMap<>();
        String foundationId = null;
        try {
            JSONObject assets = new JSONObject(LiveUpdateShell.readAsset(context, "public/mobile-assets.json"));
            JSONArray files = assets.getJSONArray("files");
            for (int index = 0; index < files.length(); index++) {
                JSONObject entry = files.getJSONObject(index);
                String path = entry.getString("path");
                // Entries whose path fails pathProblem are skipped; a later entry with the same
                // digest replaces an earlier one.
                if (LiveUpdateBundle.pathProblem(path) == null) {
                    bySha.put(entry.getString("sha256"),
                            new String[]{path, Long.toString(entry.getLong("bytes"))});
                }
            }
            // If parsing throws partway, the entries read so far are kept and the content id stays
            // null.
            foundationId = LiveUpdateBundle.contentIdOf(assets);
        } catch (Exception ignored) {
            // Without a readable asset map nothing built-in is reused.
        }
        return builtin = new Builtin(bySha, foundationId);
    }

    /**
     * Materializes one built-in object as a verified store object. The stream is size- and
     * digest-checked as it copies.
     */
    boolean importAsset(String assetPath, String expectedSha, long expectedBytes, String token,
                        GameDataPlugin.ObjectTransfer transfer) {
        // The temporary name includes the token, so concurrent imports of the same digest write
        // separate files.
        File destination = objectFile(expectedSha);
        File temp = new File(objects, expectedSha + "." + token + ".part");
        long progressed = 0;
        boolean imported = false;
        try (InputStream input = context.getAssets().open(assetPath)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (FileOutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                // Each chunk is checked for cancellation and overrun before it is written, hashed
                // and counted.
                while ((read = input.read(buffer)) >= 0) {
                    if (transfer != null && transfer.cancelled()) {
                        return false;
                    }
                    total += read;
                    // Stops as soon as the stream goes past the expected size, without reading the
                    // rest.
                    if (total > expectedBytes) {
                        return false;
                    }
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    progressed += read;
                    if (transfer != null) {
                        transfer.counted(read);
                    }
                }
                output.getFD().sync();
            }
            // Requires both the exact size and the digest, compared as GameDataPlugin.hex text
            // against expectedSha.
            if (total != expectedBytes || !GameDataPlugin.hex(digest.digest()).equals(expectedSha)) {
                return false;
            }
            imported = temp.renameTo(destination);
            return imported;
        } catch (Exception ignored) {
            return false;
        } finally {
            // A failed import gives back the bytes it counted.
            if (!imported && transfer != null && progressed > 0) {
                transfer.counted(-progressed);
            }
            //noinspection ResultOfMethodCallIgnored
            temp.delete(); // Leaves only a renamed, verified object behind.
        }
    }

    /**
     * Used by link when Os.link throws; the target is created fresh and synced before closing.
     */
    private static void copy(File source, File target) throws Exception {
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            output.getFD().sync();
        }
    }

    /**
     * Reads the whole file into memory with no size limit; envelope checks the size before calling
     * it.
     */
    static byte[] readBytes(File file) throws Exception {
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static String readText(File file) throws Exception {
        return new String(readBytes(file), StandardCharsets.UTF_8);
    }

    /**
     * Removes children depth-first before the node itself, ignoring failures; a missing node is a
     * no-op.
     */
    static void deleteTree(File node) {
        if (node.isDirectory()) {
            File[] children = node.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteTree(child);
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        node.delete();
    }

    /** The persisted recovery document (schema 1). */
    static final class State {
        /**
         * -1 is both the default and the value used when the field is missing on read.
         */
        int shellBuild = -1;
        String shellVersion = "";
        int nativeApi;
        /** The built-in foundation identity. */
        String builtinContentId;
        Slot current;
        Slot fallback;
        Slot next;
        Trial trial;
        /**
         * Hold 64-hex ids: State.from removes duplicates when reading, and remember caps them at
         * LIST_LIMIT.
         */
        final List<String> bad = new ArrayList<>();
        final List<String> revoked = new ArrayList<>();
        JSONObject lastFailure;

        /**
         * Null members are written as JSONObject.NULL, so every key is present in the saved
         * document.
         */
        JSONObject json() throws Exception {
            JSONObject out = new JSONObject();
            out.put("schema", STATE_SCHEMA);
            out.put("shellBuild", shellBuild);
            out.put("shellVersion", shellVersion);
            out.put("nativeApi", nativeApi);
            out.put("builtinContentId", builtinContentId == null ? JSONObject.NULL : builtinContentId);
            out.put("current", current == null ? JSONObject.NULL : current.json());
            out.put("fallback", fallback == null ? JSONObject.NULL : fallback.json());
            out.put("next", next == null ? JSONObject.NULL : next.json());
            out.put("trial", trial == null ? JSONObject.NULL : trial.json());
            out.put("bad", new JSONArray(bad));
            out.put("revoked", new JSONArray(revoked));
            out.put("lastFailure", lastFailure == null ? JSONObject.NULL : lastFailure);
            return out;
        }

        /**
         * optString gives "" for a missing key, which fails the HEX64 check, so a missing or
         * invalid id becomes null instead of an error.
         */
        static State from(JSONObject json) {
            State state = new State();
            state.shellBuild = json.optInt("shellBuild", -1);
            state.shellVersion = json.optString("shellVersion");
            state.nativeApi = json.optInt("nativeApi");
            String builtin = json.optString("builtinContentId");
            state.builtinContentId = LiveUpdateBundle.HEX64.matcher(builtin).matches() ? builtin : null;
            state.current = Slot.from(json.optJSONObject("current"));
            state.fallback = Slot.from(json.optJSONObject("fallback"));
            state.next = Slot.from(json.optJSONObject("next"));
            state.trial = Trial.from(json.optJSONObject("trial"));
            readList(json.optJSONArray("bad"), state.bad);
            readList(json.optJSONArray("revoked"), state.revoked);
            state.lastFailure = json.optJSONObject("lastFailure");
            return state;
        }

        /**
         * Keeps entries in their stored order, dropping values that are not HEX64 or are already
         * present.
         */
        private static void readList(JSONArray array, List<String> into) {
            if (array == null) {
                return;
            }
            for (int index = 0; index < array.length(); index++) {
                String value = array.optString(index);
                if (LiveUpdateBundle.HEX64.matcher(value).matches() && !into.contains(value)) {
                    into.add(value);
                }
            }
        }

        /**
         * Ignores null and duplicates, then trims from the front: a list of 64 that gets a new id
         * grows to 65 and loses index 0.
         */
        static void remember(List<String> into, String contentId) {
            if (contentId == null || into.contains(contentId)) {
                return;
            }
            into.add(contentId);
            while (into.size() > LIST_LIMIT) {
                into.remove(0);
            }
        }
    }

    /** A launchable generation identity (current, fallback, next or trial). */
    static final class Slot {
        /**
         * The id is used as the bundle directory name and, in collectGarbage, as the envelope
         * object name.
         */
        final String id;
        final String contentId;
        final String bundleVersion;
        final String rulesVersion;

        Slot(String id, String contentId, String bundleVersion, String rulesVersion) {
            this.id = id;
            this.contentId = contentId;
            this.bundleVersion = bundleVersion;
            this.rulesVersion = rulesVersion;
        }

        JSONObject json() {
            JSONObject out = new JSONObject();
            try {
                out.put("id", id);
                out.put("contentId", contentId);
                out.put("bundleVersion", bundleVersion);
                out.put("rulesVersion", rulesVersion);
            } catch (Exception ignored) {
                // String puts cannot throw.
            }
            return out;
        }

        /**
         * Both id and contentId must match HEX64 or the whole slot is dropped; version fields
         * default to "".
         */
        static Slot from(JSONObject json) {
            if (json == null) {
                return null;
            }
            String id = json.optString("id");
            String contentId = json.optString("contentId");
            if (!LiveUpdateBundle.HEX64.matcher(id).matches()
                    || !LiveUpdateBundle.HEX64.matcher(contentId).matches()) {
                return null;
            }
            return new Slot(id, contentId, json.optString("bundleVersion"),
                    json.optString("rulesVersion"));
        }
    }

    /** A candidate on trial with its launch count. */
    static final class Trial {
        /**
         * launches is mutable while slot and startedAt are fixed at creation.
         */
        final Slot slot;
        int launches;
        final long startedAt;

        Trial(Slot slot, int launches, long startedAt) {
            this.slot = slot;
            this.launches = launches;
            this.startedAt = startedAt;
        }

        JSONObject json() {
            // Writes the slot fields and the trial fields into one flat object, which is why
            // Trial.from reads the slot from the same object.
            JSONObject out = slot.json();
            try {
                out.put("launches", launches);
                out.put("startedAt", startedAt);
            } catch (Exception ignored) {
                // Numeric puts cannot throw.
            }
            return out;
        }

        static Trial from(JSONObject json) {
            Slot slot = Slot.from(json);
            if (slot == null) {
                return null;
            }
            // A stored launch count of 0 or less is raised to 1, and a missing startedAt reads as
            // 0.
            return new Trial(slot, Math.max(1, json.optInt("launches", 1)), json.optLong("startedAt"));
        }
    }

    /** Built-in asset bytes, keyed by digest, resolved as `public/<runtime path>`. */
    static final class Builtin {
        /**
         * Each value is {runtime path, byte count as a decimal string}; the map is read-only once
         * built.
         */
        final Map<String, String[]> bySha;
        final String contentId;

        Builtin(Map<String, String[]> bySha, String contentId) {
            this.bySha = Collections.unmodifiableMap(bySha);
            this.contentId = contentId;
        }

        String assetPath(String sha, long bytes) {
            String[] entry = bySha.get(sha);
            // Both digest and size must match: a request for 1024 bytes matches only the stored
            // string "1024".
            if (entry == null || !Long.toString(bytes).equals(entry[1])) {
                return null;
            }
            return "public" + entry[0];
        }
    }
}
