/*
 * Keeps the game's data pack on the device and works out which bytes belong to a request path or
 * an object hash. load() reads manifest.json into a path index, and sourceFor() consults that
 * index first; a path missing there falls back to the built-in pack in the APK assets only while
 * no manifest is installed. install() and keepPrefetched() write their JSON through a synced temp
 * file and a rename. Both then call removeUnused(), which prunes the objects directory against the
 * index, the prefetch list and the built-in pack. The index, installed manifest and built-in pack
 * are volatile fields replaced whole, while the writing methods synchronize on the one instance.
 */
package com.belvonor.game;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On-device store for the game's data pack. Files are kept as SHA-256-named objects under the app's
 * files directory; files of the built-in pack are read from the APK assets instead. An installed
 * manifest maps request paths to objects; without one, the built-in pack answers.
 */
final class GameDataStore {
    /** Marker of the built-in data pack in the APK assets. */
    private static final String MARKER = "public/data-in-app.json";
    /** File list of the built-in data pack in the APK assets. */
    private static final String PACK_LIST = "public/data-pack.json";

    /**
     * Created by the first get() call and shared from then on.
     */
    private static GameDataStore instance;

    /**
     * Downloaded objects live in root/objects, with manifest.json and prefetch.json beside that
     * directory in root.
     */
    private final File root;
    private final File objects;
    private final File manifestFile;
    private final File prefetchFile;

    /**
     * Application context from get(), used for the files directory and the APK assets.
     */
    private final Context context;
    /** Replaced as a whole, so readers never see a half-loaded index. */
    private volatile Map<String, Entry> index = new HashMap<>();
    /** The installed manifest; null while none is installed. Set by load(). */
    private volatile JSONObject installed;
    /** Lazily read from the APK assets the first time something needs a built-in file. */
    private volatile Builtin builtin;

    /** One single instance, so all users read the same index. */
    static synchronized GameDataStore get(Context context) {
        // The first caller's context fixes the directories; contexts passed in later calls are
        // ignored.
        if (instance == null) instance = new GameDataStore(context.getApplicationContext());
        return instance;
    }

    private GameDataStore(Context context) {
        this.context = context;
        root = new File(context.getFilesDir(), "game-data");
        objects = new File(root, "objects");
        manifestFile = new File(root, "manifest.json");
        prefetchFile = new File(root, "prefetch.json");
        // mkdirs also creates root, which install() and keepPrefetched() write their temp files
        // into.
        objects.mkdirs();
        // Reads any manifest already on disk, so the index is filled before get() returns.
        load();
    }

    File objectsDir() {
        return objects;
    }

    File objectFile(String sha256) {
        return new File(objects, sha256);
    }

    /**
     * An object counts only when its length equals the expected size, so a truncated file is
     * treated as absent; the content hash is not checked again here.
     */
    boolean hasObject(String sha256, long bytes) {
        File file = objectFile(sha256);
        return file.isFile() && file.length() == bytes;
    }

    /** The object is readable: from disk or from the built-in pack. */
    boolean holds(String sha256, long bytes) {
        return hasObject(sha256, bytes) || builtin().pathOf(sha256, bytes) != null;
    }

    AssetManager assets() {
        return context.getAssets();
    }

    /** The built-in pack index; NONE if the APK was built without one or the two files disagree. */
    Builtin builtin() {
        // Double-checked lazy load: the volatile read skips the lock once the field is set, and
        // readBuiltin() never returns null, so it runs at most once.
        Builtin value = builtin;
        if (value != null) return value;
        synchronized (this) {
            if (builtin == null) builtin = readBuiltin();
            return builtin;
        }
    }

    private Builtin readBuiltin() {
        try {
            // Both asset files must parse; a missing or malformed one lands in the catch and
            // yields NONE.
            JSONObject marker = new JSONObject(LiveUpdateShell.readAsset(context, MARKER));
            JSONObject list = new JSONObject(LiveUpdateShell.readAsset(context, PACK_LIST));
            String version = list.optString("version", "");
            JSONArray files = list.getJSONArray("files");
            // The pack counts only when the list's version is non-empty and equal to the marker's,
            // and the marker's file count equals the list length; e.g. a marker with version "7"
            // and files 3 passes against a three-entry list of version "7".
            if (version.isEmpty() || !version.equals(marker.optString("version"))
                    || marker.optInt("files", -1) != files.length()) return Builtin.NONE;
            Map<String, Entry> byPath = new HashMap<>();
            Map<String, String> pathBySha = new HashMap<>();
            long totalBytes = 0;
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                String path = file.getString("path");
                // Each path must be absolute and free of "..", because it is later appended to
                // "public" as an asset name; one bad path discards the whole pack.
                if (!path.startsWith("/") || path.contains("..")) return Builtin.NONE;
                Entry entry = new Entry(file.getString("sha256"), file.getLong("bytes"));
                byPath.put(path, entry);
                // Only the first path seen for a hash is kept here, while byPath still lists every
                // path.
                if (!pathBySha.containsKey(entry.sha256)) pathBySha.put(entry.sha256, path);
                // Added per path, so a file listed under two paths adds its size twice.
                totalBytes += entry.bytes;
            }
            return new Builtin(version, totalBytes, files.length(), byPath, pathBySha);
        } catch (Exception e) {
            return Builtin.NONE;
        }
    }

    /**
     * Source of one file by request path: the object, when the installed index lists the path,
     * otherwise the APK-asset copy of the built-in pack. Once an installed manifest exists it alone
     * decides. A path unknown to both sources yields null.
     */
    Source sourceFor(String path) {
        // The installed index wins: its object is served from disk, or from the asset copy when
        // the built-in pack holds the same hash at the same size.
        Entry entry = index.get(path);
        if (entry != null) return sourceOf(entry.sha256, entry.bytes);
        if (installed != null) return null;
        entry = builtin().byPath.get(path);
        if (entry == null) return null;
        // Request paths start with "/", so "/img/a.png" maps to the asset "public/img/a.png".
        return new Source(null, "public" + path, entry.bytes);
    }

    /** Source of one object by its name; null if neither disk nor the built-in pack has it. */
    Source objectSource(String sha256) {
        File file = objectFile(sha256);
        // Unlike hasObject(), any length is accepted here, and the file's actual length is
        // reported.
        if (file.isFile()) return new Source(file, null, file.length());
        Builtin builtin = builtin();
        String path = builtin.pathBySha.get(sha256);
        if (path == null) return null;
        // The size comes from the path under which the hash was first listed.
        return new Source(null, "public" + path, builtin.byPath.get(path).bytes);
    }

    private Source sourceOf(String sha256, long bytes) {
        File file = objectFile(sha256);
        // Same disk-first order as objectSource(), but a built-in copy must also match the
        // expected size through pathOf().
        if (file.isFile()) return new Source(file, null, file.length());
        String path = builtin().pathOf(sha256, bytes);
        if (path == null) return null;
        return new Source(null, "public" + path, bytes);
    }

    JSONObject installedManifest() {
        return installed;
    }

    /**
     * Writes the manifest and reloads the index. When it matches the built-in version, the manifest
     * is removed instead: the APK assets carry the same files.
     */
    synchronized void install(JSONObject listing) throws Exception {
        Builtin builtin = builtin();
        // Same version as the built-in pack: deleting manifest.json makes load() set installed to
        // null, so sourceFor() falls back to the assets.
        if (builtin.present() && builtin.version.equals(listing.optString("version"))) {
            if (manifestFile.isFile() && !manifestFile.delete())
                throw new Exception("Cannot install the built-in data pack");
            load();
            // With the index now empty, only prefetched objects that the built-in pack does not
            // already hold survive.
            removeUnused();
            return;
        }
        // The manifest is written to a temp file, synced and renamed, so an interrupted write
        // leaves either the old manifest or the complete new one.
        File tmp = new File(root, "manifest.json.tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(listing.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!tmp.renameTo(manifestFile)) throw new Exception("Cannot install the data pack");
        // removeUnused() must run after load(), so that it prunes against the new index rather
        // than the old one.
        load();
        removeUnused();
    }

    /**
     * If the installed version equals the built-in one, falls back to the built-in pack and drops
     * the objects it makes redundant.
     */
    synchronized void settleBuiltin() {
        // Local copy, because install() calls load(), which replaces the field.
        JSONObject installed = this.installed;
        Builtin builtin = builtin();
        if (installed == null || !builtin.present()
                || !builtin.version.equals(installed.optString("version"))) return;
        try {
            // The versions were just checked equal, so install() takes its built-in branch and
            // deletes the manifest.
            install(installed);
        } catch (Exception ignored) {
            // Whatever is on disk merely stays for now.
        }
    }

    /** Stores the prefetch list; its objects are kept on disk. */
    synchronized void keepPrefetched(JSONArray files) throws Exception {
        // Wrapped as {"files": [...]}, the shape that removeUnused() reads; an element without a
        // "sha256" string makes that pass delete nothing.
        JSONObject value = new JSONObject();
        value.put("files", files);
        File tmp = new File(root, "prefetch.json.tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(value.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!tmp.renameTo(prefetchFile)) throw new Exception("Cannot keep the prefetch list");
        removeUnused();
    }

    /**
     * Deletes objects that neither the index nor the prefetch list needs, and those the built-in
     * pack already carries. Partial downloads (*.part) are left alone.
     */
    private void removeUnused() {
        // Collects the hashes to keep: every object the index names plus every prefetch entry.
        Set<String> keep = new HashSet<>();
        for (Entry entry : index.values()) keep.add(entry.sha256);
        try {
            if (prefetchFile.isFile()) {
                JSONArray files = new JSONObject(readText(prefetchFile)).getJSONArray("files");
                for (int i = 0; i < files.length(); i++)
                    keep.add(files.getJSONObject(i).getString("sha256"));
            }
        } catch (Exception e) {
            return; // conservative: without the list nothing is deleted
        }
        Builtin builtin = builtin();
        File[] children = objects.listFiles();
        // listFiles() returns null when the directory is missing or unreadable; nothing is deleted
        // then.
        if (children == null) return;
        for (File child : children) {
            String name = child.getName();
            if (name.endsWith(".part")) continue; // partial download
            // A kept object is still deleted when the built-in pack holds the same hash at the
            // same length, since the asset can serve it; e.g. a 1200-byte object listed as built
            // in at 1200 bytes is deleted, while one listed at 1100 bytes stays.
            if (!keep.contains(name) || builtin.pathOf(name, child.length()) != null) child.delete();
        }
    }

    /** Removes everything of the store. */
    synchronized void clear() {
        // Removes the manifest, the prefetch list and every object, then recreates the objects
        // directory; the builtin field is left alone.
        deleteTree(root);
        objects.mkdirs();
        index = new HashMap<>();
        installed = null;
    }

    /**
     * Builds the new map locally and publishes it only at the end, so readers of index see either
     * the old map or the new one whole.
     */
    private void load() {
        Map<String, Entry> paths = new HashMap<>();
        JSONObject manifest = null;
        try {
            if (manifestFile.isFile()) {
                manifest = new JSONObject(readText(manifestFile));
                JSONArray files = manifest.getJSONArray("files");
                for (int i = 0; i < files.length(); i++) {
                    JSONObject item = files.getJSONObject(i);
                    // A path listed twice keeps its last entry.
                    paths.put(item.getString("path"),
                        new Entry(item.getString("sha256"), item.getLong("bytes")));
                }
            }
        } catch (Exception e) {
            // A broken manifest counts as missing.
            paths.clear();
            manifest = null;
        }
        index = paths;
        installed = manifest;
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8.
     */
    private static String readText(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) >= 0) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Depth-first, because File.delete() fails on a non-empty directory; failed deletes are
     * ignored.
     */
    private static void deleteTree(File node) {
        File[] children = node.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        node.delete();
    }

    /**
     * Expected hash and length of one file, as listed in a manifest or in the pack list.
     */
    static final class Entry {
        final String sha256;
        final long bytes;

        Entry(String sha256, long bytes) {
            this.sha256 = sha256;
            this.bytes = bytes;
        }
    }

    /** The built-in pack index, read once. */
    static final class Builtin {
        /**
         * Sentinel for an absent or inconsistent pack: its null version makes present() false, and
         * its empty maps make every lookup miss.
         */
        static final Builtin NONE = new Builtin(null, 0, 0,
            new HashMap<>(), new HashMap<>());

        final String version;
        /**
         * Sum of the listed sizes, counted once per path.
         */
        final long bytes;
        final int files;
        /** path -> {sha256, bytes} of the APK-asset copy. */
        final Map<String, Entry> byPath;
        /** sha256 -> path; only the first occurrence, a file can occur under two names. */
        final Map<String, String> pathBySha;

        Builtin(String version, long bytes, int files,
                Map<String, Entry> byPath, Map<String, String> pathBySha) {
            this.version = version;
            this.bytes = bytes;
            this.files = files;
            // Read-only views, so callers of builtin() can look entries up but cannot change the
            // shared index.
            this.byPath = Collections.unmodifiableMap(byPath);
            this.pathBySha = Collections.unmodifiableMap(pathBySha);
        }

        boolean present() {
            return version != null;
        }

        /** The path that contains exactly this object; null if the object is not built in. */
        String pathOf(String sha256, long bytes) {
            String path = pathBySha.get(sha256);
            Entry entry = path == null ? null : byPath.get(path);
            // Hash and length must both match; a built-in file of another size yields null, so the
            // caller treats the object as not built in.
            return entry != null && entry.bytes == bytes ? path : null;
        }
    }

    /** One servable file: a downloaded object or an APK asset. */
    static final class Source {
        /**
         * The constructors in this file set exactly one of file and asset, and open() chooses
         * between them by file.
         */
        final File file;
        final String asset;
        final long bytes;

        Source(File file, String asset, long bytes) {
            this.file = file;
            this.asset = asset;
            this.bytes = bytes;
        }

        InputStream open(AssetManager assets) throws Exception {
            return file != null ? new FileInputStream(file) : assets.open(asset, AssetManager.ACCESS_STREAMING);
        }
    }
}
