/*
 * Serves a game's content data to the web layer through a Capacitor plugin: it reports what is
 * installed or built in, downloads a manifest's content objects by SHA-256 from baseUrl/objects/,
 * prefetches objects while unmetered, and opens sealed objects with AES-GCM. At most one download
 * Job at a time is held in static state under lock, and at most one prefetch thread under
 * prefetchLock. A Job's constructor counts objects already held or openable from a sealed copy,
 * start() spreads the rest over worker threads, and the last worker to finish installs the
 * manifest. Progress events go out through whichever plugin instance loaded last.
 */
package com.belvonor.game;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "GameData")
public class GameDataPlugin extends Plugin {
  /**
   * Workers of one job share its pending list through an atomic index, so each entry is fetched by
   * one worker.
   */
  private static final int WORKERS = 3;
  /**
   * With the backoff in fetchWithRetry, attempts two to four wait 500, 2000 and 4500 ms first.
   */
  private static final int ATTEMPTS = 4;
  /**
   * Progress events are limited to one per 150 ms for each job, counted across all its workers.
   */
  private static final long PROGRESS_MS = 150;
  /**
   * Guards job; prefetchLock separately guards prefetchThread, so a prefetch never waits on a
   * download call.
   */
  private static final Object lock = new Object();
  private static final Object prefetchLock = new Object();
  /**
   * Gives each Job a distinct id, which goes into its temp file names.
   */
  private static final AtomicInteger jobIds = new AtomicInteger();
  /**
   * Static and volatile because worker threads read it to emit events after the call that started
   * them has returned.
   */
  private static volatile GameDataPlugin current;
  /**
   * Replaced by download, cancelled by cancel, and set to null only by clear.
   */
  private static Job job;
  private static Thread prefetchThread;

  interface ObjectTransfer {
    boolean cancelled();
    void counted(long delta);
  }

  /**
   * Each load replaces the instance that emit sends events through.
   */
  @Override public void load() { current = this; }
  private GameDataStore store() { return GameDataStore.get(getContext()); }

  @PluginMethod
  public void status(PluginCall call) {
    JSObject out = new JSObject();
    GameDataStore st = store();
    // Called before the installed manifest and builtin are read.
    st.settleBuiltin();
    JSONObject installed = st.installedManifest();
    GameDataStore.Builtin builtin = st.builtin();
    if (installed != null) {
      JSObject m = new JSObject();
      m.put("version", installed.optString("version"));
      JSONArray files = installed.optJSONArray("files");
      // A manifest lists its files' sizes; their sum is the installed size unless it gives its own.
      long bytes = 0;
      for (int i = 0; files != null && i < files.length(); i++) bytes += files.optJSONObject(i).optLong("bytes");
      m.put("bytes", installed.optLong("bytes", bytes));
      m.put("files", files == null ? 0 : files.length());
      out.put("installed", m);
    }
    if (builtin.present()) {
      JSObject m = new JSObject();
      m.put("version", builtin.version);
      m.put("bytes", builtin.bytes);
      m.put("files", builtin.files);
      out.put("builtin", m);
      // With nothing installed, the builtin data is also reported as the installed data.
      if (installed == null) out.put("installed", m);
    }
    out.put("network", network(getContext()));
    // A finished, failed or cancelled job stays reported until clear or a new download replaces
    // it.
    synchronized (lock) { if (job != null) out.put("job", job.state()); }
    call.resolve(out);
  }

  @PluginMethod
  public void download(PluginCall call) {
    JSObject manifest = call.getObject("manifest");
    String baseUrl = call.getString("baseUrl");
    if (manifest == null || baseUrl == null) { call.reject("Missing manifest or baseUrl", "INVALID"); return; }
    String version = manifest.optString("version");
    // allowMetered defaults to false; throttleKbps and latencyMs default to 0, which turns both
    // off.
    boolean metered = Boolean.TRUE.equals(call.getBoolean("allowMetered", false));
    synchronized (lock) {
      // A running job is reused only for the same version and metered setting, so a repeated call
      // just returns its state; any other case cancels the old job and starts a new one.
      if (job == null || !job.running() || !job.version.equals(version) || job.allowMetered != metered) {
        if (job != null) job.cancel();
        job = new Job(getContext().getApplicationContext(), store(), manifest, baseUrl, metered,
            call.getInt("throttleKbps", 0), call.getInt("latencyMs", 0));
        job.start();
      }
      // When every object is already held, start installs at once, so the state returned can
      // already be done or error.
      call.resolve(job.state());
    }
  }

  /**
   * The job is kept, so status still shows its cancelled state.
   */
  @PluginMethod public void cancel(PluginCall call) { synchronized (lock) { if (job != null) job.cancel(); } call.resolve(); }
  @PluginMethod public void clear(PluginCall call) {
    // The job is cancelled and dropped before the store is cleared.
    synchronized (lock) { if (job != null) job.cancel(); job = null; }
    store().clear(); call.resolve();
  }

  /** Downloads missing content objects in the background while the network is unmetered. */
  @PluginMethod
  public void prefetch(PluginCall call) {
    JSObject content = call.getObject("content");
    JSONArray files = content == null ? null : content.optJSONArray("files");
    String baseUrl = call.getString("baseUrl");
    if (files == null || baseUrl == null) { call.reject("Missing content or baseUrl", "INVALID"); return; }
    Context context = getContext().getApplicationContext();
    GameDataStore prefetchStore = store();
    // A trailing slash is stripped so the joined URL has a single slash before objects.
    String prefetchBase = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    synchronized (prefetchLock) {
      // A second prefetch while one is alive resolves at once without starting anything.
      if (prefetchThread != null && prefetchThread.isAlive()) { call.resolve(); return; }
      prefetchThread = new Thread(() -> {
        try {
          prefetchStore.keepPrefetched(files);
          for (int i = 0; i < files.length(); i++) {
            JSONObject entry = files.optJSONObject(i);
            // Objects already held are skipped without checking the network.
            if (entry == null || prefetchStore.holds(entry.optString("sha256"), entry.optLong("bytes"))) continue;
            JSObject net = network(context);
            // The network is checked before each object, and the first metered or absent network
            // ends the whole pass.
            if (Boolean.TRUE.equals(net.getBool("metered")) || "none".equals(net.getString("type"))) break;
            // A missing sha256 or bytes throws here, and the catch below ends the pass silently.
            downloadObject(prefetchStore, prefetchBase, entry.getString("sha256"), entry.getLong("bytes"));
          }
        } catch (Exception ignored) {}
      }, "game-data-prefetch");
      prefetchThread.setPriority(Thread.MIN_PRIORITY);
      prefetchThread.start();
    }
    call.resolve();
  }

  /**
   * The prefetch form writes temp files tagged prefetch, reports to no transfer and follows
   * redirects.
   */
  static void downloadObject(GameDataStore storage, String baseUrl, String sha256, long bytes) throws Exception {
    downloadObject(storage.objectsDir(), baseUrl, sha256, bytes,
        "prefetch", "prefetch", null, true);
  }

  static void downloadObject(File objectsDir, String baseUrl, String sha256, long bytes,
      String tempOwner, String source, ObjectTransfer transfer, boolean allowRedirects) throws Exception {
    File out = new File(objectsDir, sha256);
    // tempOwner in the part name keeps different callers of the same hash from writing one file.
    File part = new File(objectsDir, sha256 + "." + tempOwner + ".part");
    HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "/objects/" + sha256).openConnection();
    long counted = 0;
    try {
      conn.setConnectTimeout(15_000); conn.setReadTimeout(30_000); conn.setUseCaches(false);
      conn.setInstanceFollowRedirects(allowRedirects);
      conn.setRequestProperty("X-Belvonor-Data-Download", source);
      // Any status but 200, including an unfollowed redirect, fails as HTTP_ and the code.
      if (conn.getResponseCode() != 200) throw new Exception("HTTP_" + conn.getResponseCode());
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      try (InputStream in = conn.getInputStream(); FileOutputStream file = new FileOutputStream(part)) {
        byte[] buffer = new byte[32_768]; int count;
        while ((count = in.read(buffer)) >= 0) {
          if (transfer != null && transfer.cancelled()) throw new Exception("CANCELLED");
          long next = counted + count;
          // The size is checked before writing: with bytes 1000, a chunk taking the count from 900
          // to 1200 throws without writing.
          if (next > bytes) throw new IntegrityException();
          file.write(buffer, 0, count); sha.update(buffer, 0, count);
          counted = next;
          // The transfer gets each chunk as a delta, so its running total moves while the object
          // streams.
          if (transfer != null) transfer.counted(count);
        }
        // The data is synced to disk before the rename makes it visible under its hash.
        file.getFD().sync();
      }
      // hex gives lowercase digits, so the manifest hash must be lowercase to match.
      if (counted != bytes || !hex(sha.digest()).equals(sha256)) throw new IntegrityException();
      if (!part.renameTo(out)) throw new Exception("STORAGE");
      // The object is kept, so its bytes stay counted.
      counted = 0;
    } finally {
      conn.disconnect();
      // On any failure the bytes reported so far are taken back with one negative delta.
      if (transfer != null && counted > 0) transfer.counted(-counted);
      // After a successful rename this finds nothing to delete.
      part.delete();
    }
  }

  /** Decrypts a locally held sealed object into the plain object its manifest entry references. */
  static boolean openSealed(GameDataStore storage, JSONObject entry) {
    JSONObject sealed = entry.optJSONObject("sealed");
    // Entries without a sealed copy, or whose sealed object is not held, report false so the
    // caller downloads them.
    if (sealed == null) return false;
    String sealedSha256 = sealed.optString("sha256");
    if (!storage.hasObject(sealedSha256, sealed.optLong("bytes"))) return false;
    File out = storage.objectFile(entry.optString("sha256"));
    File part = new File(out.getPath() + ".open.part");
    try {
      // The whole sealed object is read into memory, since doFinal decrypts in one call.
      byte[] encrypted = readAll(storage.objectFile(sealedSha256));
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(sealed.getString("key"), Base64.NO_WRAP), "AES"),
          new GCMParameterSpec(128, Base64.decode(sealed.getString("iv"), Base64.NO_WRAP)));
      // GCM with a 128-bit tag throws here if the data or tag do not match, and the catch turns
      // that into false.
      byte[] plain = cipher.doFinal(encrypted);
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      // The plain result must match the entry's own size and hash before it is written.
      if (plain.length != entry.optLong("bytes") || !hex(sha.digest(plain)).equals(entry.optString("sha256"))) return false;
      try (FileOutputStream output = new FileOutputStream(part)) { output.write(plain); output.getFD().sync(); }
      // The result of the rename is the return value, and finally removes any leftover part file.
      return part.renameTo(out);
    } catch (Exception ignored) {
      return false;
    } finally {
      part.delete();
    }
  }

  private static byte[] readAll(File file) throws Exception {
    try (FileInputStream input = new FileInputStream(file);
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[32_768]; int count;
      while ((count = input.read(buffer)) >= 0) output.write(buffer, 0, count);
      return output.toByteArray();
    }
  }

  static JSObject network(Context context) {
    JSObject out = new JSObject();
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    Network active = manager == null ? null : manager.getActiveNetwork();
    NetworkCapabilities caps = active == null ? null : manager.getNetworkCapabilities(active);
    String type = "none";
    if (caps != null) {
      // Wi-Fi wins over ethernet, then cellular; any other transport is other, and no active
      // network or capabilities is none.
      type = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
          : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet"
          : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : "other";
    }
    // metered is false when there is no manager or active network, so type none must be checked on
    // its own.
    out.put("type", type); out.put("metered", manager != null && active != null && manager.isActiveNetworkMetered());
    return out;
  }

  /**
   * Events are dropped while no plugin instance has loaded.
   */
  private static void emit(JSObject event) { GameDataPlugin plugin = current; if (plugin != null) plugin.notifyListeners("progress", event); }

  static String hex(byte[] data) {
    StringBuilder out = new StringBuilder();
    // Two lowercase hex digits per byte, so a 32-byte digest gives 64 characters.
    for (byte b : data) out.append(String.format("%02x", b));
    return out.toString();
  }

  private static final class Job {
    final int id = jobIds.incrementAndGet();
    final Context context; final GameDataStore store; final JSONObject manifest;
    final String version, baseUrl; final boolean allowMetered; final long bytesPerSecond;
    final int latencyMs; final long totalBytes; final int totalFiles;
    final AtomicLong doneBytes = new AtomicLong();
    final AtomicInteger doneFiles = new AtomicInteger();
    final List<JSONObject> pending = new ArrayList<>();
    /**
     * phase moves from downloading to done, error or cancelled, and state() reports it along with
     * error.
     */
    volatile String phase = "downloading", error;
    volatile boolean cancelled;
    /**
     * throttleAt, throttleAvailable and lastProgress are read and changed only while synchronized
     * on the job.
     */
    ExecutorService pool; long throttleAt, throttleAvailable, lastProgress;

    Job(Context context, GameDataStore store, JSONObject manifest, String baseUrl, boolean allowMetered,
        int throttleKbps, int latencyMs) {
      this.context = context; this.store = store; this.manifest = manifest;
      version = manifest.optString("version");
      this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
      this.allowMetered = allowMetered;
      // Kilobits become bytes: 800 kbps gives 800 * 1000 / 8 = 100000 bytes per second.
      bytesPerSecond = throttleKbps > 0 ? throttleKbps * 1000L / 8 : 0;
      this.latencyMs = Math.max(0, latencyMs);
      JSONArray files = manifest.optJSONArray("files"); int rows = files == null ? 0 : files.length(); long bytes = 0;
      for (int i = 0; i < rows; i++) {
        JSONObject entry = files.optJSONObject(i); bytes += entry.optLong("bytes");
        // Held or opened entries count as done from the start: with 10 files and 3 held, doneFiles
        // starts at 3 and 7 are pending.
        if (store.holds(entry.optString("sha256"), entry.optLong("bytes")) || openSealed(store, entry)) {
          doneBytes.addAndGet(entry.optLong("bytes")); doneFiles.incrementAndGet();
        } else pending.add(entry);
      }
      totalBytes = bytes; totalFiles = rows;
    }

    boolean running() { return "downloading".equals(phase); }
    JSObject state() {
      JSObject out = new JSObject(); out.put("version", version); out.put("phase", phase);
      out.put("bytes", doneBytes.get()); out.put("totalBytes", totalBytes);
      out.put("files", doneFiles.get()); out.put("totalFiles", totalFiles);
      if (error != null) out.put("error", error);
      return out;
    }

    void start() {
      // Nothing to fetch means the manifest is installed at once, on the calling thread.
      if (pending.isEmpty()) { complete(); return; }
      long needed = totalBytes - doneBytes.get();
      // Free space must cover the missing bytes plus 20 MiB.
      if (store.objectsDir().getUsableSpace() < needed + 20L * 1024 * 1024) { fail("STORAGE"); return; }
      pool = Executors.newFixedThreadPool(WORKERS);
      AtomicInteger next = new AtomicInteger(), finished = new AtomicInteger();
      for (int i = 0; i < WORKERS; i++) pool.execute(() -> {
        try {
          // Each worker takes the next index until the list runs out, the job is cancelled, or any
          // worker has failed.
          for (int index = next.getAndIncrement(); index < pending.size() && !cancelled && error == null; index = next.getAndIncrement()) fetchWithRetry(pending.get(index));
        } catch (Exception e) {
          // The exception message becomes the error code, such as METERED, INTEGRITY or HTTP_ and
          // the status.
          if (!cancelled) fail(e.getMessage() == null ? "NETWORK" : e.getMessage());
        } finally { if (finished.incrementAndGet() == WORKERS) complete(); }
      });
      // shutdown lets the workers already queued run to the end.
      pool.shutdown();
    }

    /**
     * Only a running job becomes cancelled, so done or error stays; shutdownNow interrupts workers
     * sleeping in backoff, latency or throttle.
     */
    void cancel() { cancelled = true; if (running()) phase = "cancelled"; if (pool != null) pool.shutdownNow(); }

    private void complete() {
      // A cancelled or failed job never installs its manifest.
      if (cancelled || error != null) return;
      try { store.install(manifest); phase = "done"; emit(state()); }
      catch (Exception e) { fail("STORAGE"); }
    }

    private synchronized void fail(String reason) {
      // synchronized and the error check keep the first reason, so later workers' failures do not
      // overwrite it.
      if (error != null || cancelled) return; error = reason; phase = "error"; emit(state());
    }

    private boolean metered() { return Boolean.TRUE.equals(GameDataPlugin.network(context).getBool("metered")); }

    private void fetchWithRetry(JSONObject entry) throws Exception {
      Exception last = null;
      for (int attempt = 0; attempt < ATTEMPTS && !cancelled; attempt++) {
        // A metered network without allowMetered ends the job at once, without retrying.
        if (!allowMetered && metered()) throw new Exception("METERED");
        if (attempt > 0) TimeUnit.MILLISECONDS.sleep(500L * attempt * attempt);
        try { fetch(entry); return; } catch (Exception e) { last = e; }
      }
      // Only the last failure decides the code; a cancelled job returns without throwing.
      if (!cancelled) throw last instanceof IntegrityException ? new Exception("INTEGRITY") : new Exception("NETWORK");
    }

    private void fetch(JSONObject entry) throws Exception {
      String sha256 = entry.getString("sha256"); long bytes = entry.getLong("bytes");
      // The job id and the worker's thread in the temp name keep two workers, of one job (two
      // entries with the same hash) or of a cancelled job and its replacement, from writing the
      // same part file.
      File out = store.objectFile(sha256), part = new File(out.getPath() + "." + id + "." + Thread.currentThread().getId() + ".part");
      // latencyMs adds a delay before every request, retries included.
      if (latencyMs > 0) TimeUnit.MILLISECONDS.sleep(latencyMs);
      HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "/objects/" + sha256).openConnection();
      long counted = 0;
      try {
        conn.setConnectTimeout(15_000); conn.setReadTimeout(30_000);
        conn.setRequestProperty("X-Belvonor-Data-Download", "1");
        if (conn.getResponseCode() != 200) throw new Exception("HTTP_" + conn.getResponseCode());
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream in = conn.getInputStream(); FileOutputStream file = new FileOutputStream(part)) {
          byte[] buffer = new byte[32_768]; int count;
          while ((count = in.read(buffer)) >= 0) {
            // Cancellation is checked once per chunk of up to 32 KiB.
            if (cancelled) throw new Exception("CANCELLED");
            throttle(count); file.write(buffer, 0, count); sha.update(buffer, 0, count);
            // doneBytes grows as data arrives, and finally subtracts it again if this object is
            // not kept.
            counted += count; doneBytes.addAndGet(count); progress();
          }
          file.getFD().sync();
        }
        if (counted != bytes || !hex(sha.digest()).equals(sha256)) throw new IntegrityException();
        if (!part.renameTo(out)) throw new Exception("STORAGE");
        doneFiles.incrementAndGet();
        // The object is kept, so its bytes stay counted.
        counted = 0;
        progress();
      } finally { conn.disconnect(); if (counted > 0) doneBytes.addAndGet(-counted); part.delete(); }
    }

    private void throttle(int bytes) throws InterruptedException {
      long sleep;
      if (bytesPerSecond <= 0) return;
      // Tokens are shared by all workers of the job, so the rate limits the job as a whole.
      synchronized (this) {
        long now = System.nanoTime();
        if (throttleAt == 0) throttleAt = now;
        // Tokens refill at bytesPerSecond and are capped at a quarter second's worth.
        throttleAvailable = Math.min(bytesPerSecond / 4,
            throttleAvailable + (now - throttleAt) * bytesPerSecond / 1_000_000_000L);
        throttleAt = now; throttleAvailable -= bytes;
        // The first 32768-byte chunk at 100000 bytes per second leaves -32768 tokens, a sleep of
        // 327 ms.
        sleep = throttleAvailable < 0 ? -throttleAvailable * 1000L / bytesPerSecond : 0;
      }
      if (sleep > 0) TimeUnit.MILLISECONDS.sleep(sleep);
    }

    private void progress() {
      long now = System.currentTimeMillis();
      // The check and update happen together, so only one worker emits in each 150 ms window.
      synchronized (this) { if (now - lastProgress < PROGRESS_MS) return; lastProgress = now; }
      // No progress is sent once the job is cancelled.
      if (!cancelled) emit(state());
    }
  }

  /**
   * Marks a size or hash mismatch, so fetchWithRetry reports INTEGRITY instead of NETWORK.
   */
  static final class IntegrityException extends Exception {}
}
