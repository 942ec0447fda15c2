/*
 * Exposes a Capacitor plugin that lets the web layer inspect, prepare, apply, confirm, fail and
 * revoke content bundles. Each request is validated into a Request, and its envelope is either
 * reused from the store or downloaded, then verified. A Plan sorts each distinct object into
 * stored, importable from builtin assets, or to download. prepare keeps one current Job, which
 * runs on its own thread through importing, downloading with three worker threads, linking and
 * staging the bundle as next in the store state. Status calls and progress events report that
 * job's phase, and in this file store state is touched only inside blocks synchronized on the
 * store.
 */
package com.belvonor.game;

import android.content.Context;
import android.os.Process;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.belvonor.game.LiveUpdateBundle.BundleFile;
import com.belvonor.game.LiveUpdateStore.Slot;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

@CapacitorPlugin(name = "LiveUpdate")
public class LiveUpdatePlugin extends Plugin {

  /** Hard cap on an envelope download. */
  static final int MAX_ENVELOPE_BYTES = 16 * 1024 * 1024;
  /**
   * Minimum gap between progress events, so bytes reported every few milliseconds produce roughly
   * one event per 150 ms.
   */
  private static final long PROGRESS_MS = 150;

  /**
   * Longest reason kept by fail; longer text is cut to its first 64 characters.
   */
  private static final int REASON_LIMIT = 64;
  private static final int DETAIL_LIMIT = 500;
  /**
   * Free space required beyond the bytes to import and download, so fetching 30 MiB needs at least
   * 50 MiB available.
   */
  private static final long STORAGE_MARGIN = 20L * 1024 * 1024;
  /**
   * Envelope attempts; the pauses before the retries are 500 ms and then 2000 ms (500 × attempt²).
   */
  private static final int ENVELOPE_ATTEMPTS = 3;
  /**
   * Attempts per object; the pauses before the retries are 500, 2000 and 4500 ms.
   */
  private static final int ATTEMPTS = 4;
  /**
   * Number of download threads that share one pending list.
   */
  private static final int WORKERS = 3;

  /** Phases in which a job is still working. */
  private static final String[] ACTIVE = {"manifest", "importing", "downloading", "linking"};
  /**
   * Gives each Job a number, used as the "lu" + number tag for its imports, links and downloads.
   */
  private static final AtomicInteger jobNumbers = new AtomicInteger();

  /** Written by load(); used to emit progress events. */
  private static volatile LiveUpdatePlugin current;

  @Override
  public void load() {
    // Kept static so the static emit can reach a loaded instance from job threads.
    current = this;
    LiveUpdateBoot.attach(getBridge());
  }

  /**
   * Returns the enabled shell, or rejects the call with DISABLED and returns null, so every caller
   * must return at once on null.
   */
  private static LiveUpdateShell enabled(PluginCall call) {
    LiveUpdateShell shell = LiveUpdateBoot.enabledShell();
    if (shell == null) {
      call.reject("Live update is off in this shell (" + LiveUpdateBoot.disabledReason + ")", "DISABLED");
    }
    return shell;
  }

  /**
   * Works even when live update is off: the shell comes from LiveUpdateShell.load, and its fields
   * fall back to 0, an empty array or null when there is no shell.
   */
  @PluginMethod
  public void info(PluginCall call) {
    Context context = getContext().getApplicationContext();
    LiveUpdateShell.Loaded loaded = LiveUpdateShell.load(context);
    LiveUpdateShell shell = loaded.shell;
    LiveUpdateStore store = LiveUpdateStore.get(context);

    JSObject info = new JSObject();
    LiveUpdateShell live = LiveUpdateBoot.enabledShell();
    info.put("enabled", live != null);
    info.put("platform", "android");
    info.put("shellVersion", loaded.shellVersion);
    info.put("shellBuild", loaded.shellBuild);
    info.put("nativeApi", shell == null ? 0 : shell.nativeApi);
    info.put("readyTimeoutMs", shell == null ? 0 : shell.readyTimeoutMs);
    JSArray keyIds = new JSArray();
    if (shell != null) {
      for (String keyId : shell.keyIds()) keyIds.put(keyId);
    }
    info.put("keyIds", keyIds);
    info.put("devOrigin", shell == null || shell.devOrigin == null ? JSONObject.NULL : shell.devOrigin);
    String builtinContentId = builtinContentId(context, store);
    info.put("builtinContentId", builtinContentId == null ? JSONObject.NULL : builtinContentId);

    Slot running = LiveUpdateBoot.running;
    JSObject runningInfo = new JSObject();
    // With no stored slot running, the builtin marker is reported and bundleVersion falls back to
    // the shell version.
    runningInfo.put("id", running == null ? LiveUpdateBoot.BUILTIN : running.id);
    runningInfo.put("contentId", running == null ? LiveUpdateBoot.BUILTIN : running.contentId);
    runningInfo.put("bundleVersion", running == null ? loaded.shellVersion : running.bundleVersion);
    info.put("running", runningInfo);
    // A trial is reported only while a stored slot is running.
    info.put("trial", running != null && LiveUpdateBoot.runningTrial);

    // The slots, bad list and last failure are read under one lock so they form one snapshot even
    // while a job is writing state.
    synchronized (store) {
      LiveUpdateStore.State state = store.state;
      info.put("current", slot(state.current));
      info.put("fallback", slot(state.fallback));
      info.put("next", slot(state.next));
      JSArray bad = new JSArray();
      for (String contentId : state.bad) bad.put(contentId);
      info.put("bad", bad);
      info.put("lastFailure", state.lastFailure == null ? JSONObject.NULL : state.lastFailure);
    }
    info.put("network", GameDataPlugin.network(context));
    call.resolve(info);
  }

  private static Object slot(Slot slot) {
    return slot == null ? JSONObject.NULL : slot.json();
  }

  /**
   * Taken from the state when known; otherwise read from the builtin bundle and saved into the
   * state once.
   */
  private static String builtinContentId(Context context, LiveUpdateStore store) {
    // Fast path: once saved, the id is returned without touching the builtin bundle.
    synchronized (store) {
      if (store.state.builtinContentId != null) return store.state.builtinContentId;
    }
    // The builtin bundle is read outside the lock, so the store monitor is not held during that
    // read.
    String contentId = LiveUpdateStore.builtin(context).contentId;
    if (contentId == null) return null;
    synchronized (store) {
      // Checked again because another thread may have saved the id in the meantime; only the first
      // writer saves.
      if (store.state.builtinContentId == null) {
        store.state.builtinContentId = contentId;
        store.save();
      }
    }
    return contentId;
  }

  // inspect runs off the calling thread.

  private static final ExecutorService inspector = Executors.newSingleThreadExecutor(
      lowPriority("live-update-inspect")
  );

  /**
   * Inspections run one at a time on the single low-priority inspector thread, so the plugin call
   * returns before any network work.
   */
  @PluginMethod
  public void inspect(PluginCall call) {
    LiveUpdateShell shell = enabled(call);
    if (shell == null) return;
    Request request = Request.from(call, shell);
    if (request == null) return;

    Context context = getContext().getApplicationContext();
    inspector.execute(() -> {
      try {
        LiveUpdateStore store = LiveUpdateStore.get(context);
        // With no job, the envelope download cannot be cancelled, and failing to keep the envelope
        // does not fail the inspection.
        LiveUpdateBundle bundle = envelopeBundle(store, shell, request, null);
        Plan plan = new Plan(context, store, bundle);

        JSObject result = new JSObject();
        result.put("id", bundle.id);
        result.put("contentId", bundle.contentId);
        result.put("bundleVersion", bundle.bundleVersion);
        result.put("rulesVersion", bundle.rulesVersion);
        result.put("minNativeShell", bundle.minNativeShell);
        // Totals count each distinct sha256 once, so two files sharing a 100-byte object add 100
        // bytes and one file.
        result.put("totalBytes", plan.storedBytes + plan.importBytes + plan.downloadBytes);
        result.put("totalFiles", plan.stored.size() + plan.importable.size() + plan.download.size());
        result.put("missingBytes", plan.downloadBytes);
        result.put("missingFiles", plan.download.size());
        call.resolve(result);
      } catch (LiveUpdateBundle.Failure e) {
        call.reject(e.getMessage(), e.code);
      } catch (Throwable t) {
        // Any error other than a bundle Failure is reported with the NETWORK code.
        call.reject(String.valueOf(t.getMessage()), "NETWORK");
      }
    });
  }

  @PluginMethod
  public void prepare(PluginCall call) {
    LiveUpdateShell shell = enabled(call);
    if (shell == null) return;
    Request request = Request.from(call, shell);
    if (request == null) return;
    boolean allowMetered = Boolean.TRUE.equals(call.getBoolean("allowMetered", false));
    Context context = getContext().getApplicationContext();

    synchronized (jobLock) {
      // A repeated prepare for the same id and metered flag returns the existing job's state if it
      // is neither failed nor cancelled; changing allowMetered restarts the job.
      if (job != null && job.id.equals(request.id) && job.allowMetered == allowMetered && job.activeOrStaged()) {
        call.resolve(job.state());
        return;
      }
      // Cancelling only flags the old job, whose thread stops at its next cancellation check while
      // the new job starts at once.
      if (job != null) job.cancel();
      job = new Job(context, shell, request, allowMetered);
      job.start();
      // The state is resolved right after start, so it usually still shows the initial manifest
      // phase.
      call.resolve(job.state());
    }
  }

  @PluginMethod
  public void status(PluginCall call) {
    call.resolve(jobState());
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    synchronized (jobLock) {
      if (job != null) job.cancel();
    }
    call.resolve(jobState());
  }

  /**
   * Guards job; a finished job stays here, so status keeps reporting its final phase until a new
   * prepare or a reset replaces it.
   */
  private static final Object jobLock = new Object();
  private static Job job;

  private static JSObject jobState() {
    synchronized (jobLock) {
      if (job != null) return job.state();
    }
    // Idle state has the same fields as Job.state, without error and detail.
    JSObject idle = new JSObject();
    idle.put("id", JSONObject.NULL);
    idle.put("phase", "idle");
    idle.put("bytes", 0);
    idle.put("totalBytes", 0);
    idle.put("files", 0);
    idle.put("totalFiles", 0);
    return idle;
  }

  @PluginMethod
  public void applyNow(PluginCall call) {
    LiveUpdateShell shell = enabled(call);
    if (shell == null) return;
    try {
      // startNext may reject with a bundle Failure, in which case nothing is switched.
      LiveUpdateBoot.startNext(shell);
    } catch (LiveUpdateBundle.Failure e) {
      call.reject(e.getMessage(), e.code);
      return;
    }
    // The call is resolved before switchToRunning, so the caller gets its answer before the
    // running content changes.
    call.resolve();
    LiveUpdateBoot.switchToRunning();
  }

  @PluginMethod
  public void ready(PluginCall call) {
    try {
      LiveUpdateBoot.ready();
      call.resolve();
    } catch (LiveUpdateBundle.Failure e) {
      call.reject(e.getMessage(), e.code);
    }
  }

  @PluginMethod
  public void fail(PluginCall call) {
    // An empty reason falls back to js-error and an empty detail becomes null when the failure is
    // recorded.
    String reason = trim(call.getString("reason", "js-error"), REASON_LIMIT);
    String detail = trim(call.getString("detail", ""), DETAIL_LIMIT);
    // Checked before resolving; the failure is recorded afterwards.
    boolean trial = LiveUpdateBoot.failApplies();
    call.resolve();
    if (trial) LiveUpdateBoot.fail(reason.isEmpty() ? "js-error" : reason, detail.isEmpty() ? null : detail);
  }

  /**
   * Null becomes an empty string; a 70-character value with limit 64 keeps its first 64
   * characters.
   */
  private static String trim(String value, int limit) {
    if (value == null) return "";
    return value.length() > limit ? value.substring(0, limit) : value;
  }

  /**
   * Only 64-character hex ids are kept and duplicates are dropped; invalid entries are skipped
   * silently, and an empty array clears the revoked list.
   */
  @PluginMethod
  public void revoke(PluginCall call) {
    if (enabled(call) == null) return;
    JSArray ids = call.getArray("contentIds");
    if (ids == null) {
      call.reject("Missing contentIds", "INVALID");
      return;
    }
    List<String> contentIds = new ArrayList<>();
    for (int i = 0; i < ids.length(); i++) {
      String id = ids.optString(i);
      if (LiveUpdateBundle.HEX64.matcher(id).matches() && !contentIds.contains(id)) contentIds.add(id);
    }

    Context context = getContext();
    LiveUpdateStore store = LiveUpdateStore.get(context);
    synchronized (store) {
      LiveUpdateStore.State state = store.state;
      // The revoked list is replaced by the given ids.
      state.revoked.clear();
      for (String contentId : contentIds) LiveUpdateStore.State.remember(state.revoked, contentId);
      // Any current, fallback, next or trial slot whose content id is revoked is cleared.
      if (state.current != null && contentIds.contains(state.current.contentId)) state.current = null;
      if (state.fallback != null && contentIds.contains(state.fallback.contentId)) state.fallback = null;
      if (state.next != null && contentIds.contains(state.next.contentId)) state.next = null;
      if (state.trial != null && contentIds.contains(state.trial.slot.contentId)) {
        Slot running = LiveUpdateBoot.running;
        // LiveUpdateBoot is told only when the trial being cleared is the one actually running.
        if (running != null && running.id.equals(state.trial.slot.id)) {
          LiveUpdateBoot.trialRevoked();
        }
        state.trial = null;
      }
      // On a failed save the store is reloaded and the call is rejected with STORAGE instead of
      // resolved.
      if (!store.save()) {
        store.reload();
        call.reject("state.json could not be written", "STORAGE");
        return;
      }
    }
    call.resolve();
  }

  @PluginMethod
  public void clearFailure(PluginCall call) {
    LiveUpdateStore store = LiveUpdateStore.get(getContext());
    synchronized (store) {
      // With nothing to clear, the call resolves without writing state.json.
      if (store.state.lastFailure == null) {
        call.resolve();
        return;
      }
      store.state.lastFailure = null;
      if (!store.save()) {
        store.reload();
        call.reject("state.json could not be written", "STORAGE");
        return;
      }
    }
    call.resolve();
  }

  /**
   * Allowed only on preview shells; the job is cancelled and forgotten, so status reports idle
   * afterwards.
   */
  @PluginMethod
  public void reset(PluginCall call) {
    LiveUpdateShell shell = enabled(call);
    if (shell == null) return;
    if (!shell.preview()) {
      call.reject("reset is for preview shells only", "NOT_ALLOWED");
      return;
    }
    synchronized (jobLock) {
      if (job != null) job.cancel();
      job = null;
    }
    try {
      LiveUpdateBoot.resetState();
    } catch (LiveUpdateBundle.Failure e) {
      call.reject(e.getMessage(), e.code);
      return;
    }
    call.resolve();
    LiveUpdateBoot.switchToRunning();
    // Stored data is deleted after a short delay, on a background thread.
    LiveUpdateStore store = LiveUpdateStore.get(getContext());
    // Deletion waits 1.5 s on a daemon thread, and any error there is ignored.
    lowPriority("live-update-reset").newThread(() -> {
      try {
        Thread.sleep(1500);
        store.deleteAll();
      } catch (Throwable ignored) {
      }
    }).start();
  }

  /**
   * Events are dropped when no instance is loaded or nobody listens; the same state stays
   * available through status.
   */
  private static void emit(JSObject state) {
    LiveUpdatePlugin instance = current;
    if (instance != null && instance.hasListeners("progress")) {
      instance.notifyListeners("progress", state);
    }
  }

  // --- Shared by inspect and prepare: envelope download, verification and storage ---

  /** Uses the stored envelope when its hash matches the id; otherwise downloads, verifies and keeps one. */
  static LiveUpdateBundle envelopeBundle(
    LiveUpdateStore store, LiveUpdateShell shell, Request request, Job job
  ) throws LiveUpdateBundle.Failure {
    // A stored envelope is reused only when its SHA-256 equals the requested id, and it is still
    // verified against the shell.
    byte[] envelope = store.envelope(request.id);
    if (envelope != null && LiveUpdateBundle.sha256Hex(envelope).equals(request.id)) {
      return LiveUpdateBundle.verify(request.id, envelope, shell);
    }

    // Retried on network failures.
    byte[] fetched = downloadEnvelope(request.url, job);
    LiveUpdateBundle bundle = LiveUpdateBundle.verify(request.id, fetched, shell);
    // For inspect (job is null), a failure to keep the envelope is ignored and the verified bundle
    // is still returned.
    if (!store.keepEnvelope(request.id, fetched) && job != null) {
      // Only a prepare job fails when the envelope cannot be kept.
      throw new LiveUpdateBundle.Failure("STORAGE", "envelope could not be kept");
    }
    return bundle;
  }

  /**
   * Only NETWORK failures are retried; any other code, such as CANCELLED or MANIFEST_INVALID, is
   * thrown at once, and after three network failures the last one is thrown.
   */
  private static byte[] downloadEnvelope(String url, Job job) throws LiveUpdateBundle.Failure {
    LiveUpdateBundle.Failure last = new LiveUpdateBundle.Failure("NETWORK", "envelope");
    for (int attempt = 0; attempt < ENVELOPE_ATTEMPTS; attempt++) {
      if (job != null && job.cancelled()) throw new LiveUpdateBundle.Failure("CANCELLED", null);
      if (attempt > 0) sleep(500L * attempt * attempt);
      try {
        return get(url, MAX_ENVELOPE_BYTES, job);
      } catch (LiveUpdateBundle.Failure e) {
        last = e;
        if (!"NETWORK".equals(e.code)) throw e;
      }
    }
    throw last;
  }

  /**
   * Reads the whole body into memory up to limit bytes; a non-200 status and any I/O exception
   * both become NETWORK failures.
   */
  private static byte[] get(String url, int limit, Job job) throws LiveUpdateBundle.Failure {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(30_000);
      connection.setUseCaches(false);
      // Whether redirects are followed is decided per url by the shell.
      connection.setInstanceFollowRedirects(LiveUpdateShell.followsRedirects(url));
      connection.setRequestProperty("X-Belvonor-Data-Download", "live-update");
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new LiveUpdateBundle.Failure("NETWORK", "HTTP " + code);
      }
      try (InputStream in = connection.getInputStream();
           ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[32 * 1024];
        int n;
        while ((n = in.read(buffer)) >= 0) {
          if (job != null && job.cancelled()) throw new LiveUpdateBundle.Failure("CANCELLED", null);
          // Checked before writing, so a body of exactly 16 MiB passes and one more byte fails.
          if (out.size() + n > limit) {
            throw new LiveUpdateBundle.Failure("MANIFEST_INVALID", "envelope too large");
          }
          out.write(buffer, 0, n);
        }
        return out.toByteArray();
      }
    } catch (LiveUpdateBundle.Failure e) {
      throw e;
    } catch (Exception e) {
      throw new LiveUpdateBundle.Failure("NETWORK", String.valueOf(e.getMessage()));
    } finally {
      // The connection is released on success, failure and cancellation alike.
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Makes daemon threads at minimum Java priority; the Android background priority is set inside
   * the thread because setThreadPriority applies to the calling thread.
   */
  private static ThreadFactory lowPriority(String name) {
    return r -> {
      Thread t = new Thread(() -> {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        r.run();
      }, name);
      t.setPriority(Thread.MIN_PRIORITY);
      t.setDaemon(true);
      return t;
    };
  }

  /**
   * An interrupt ends the pause early and restores the interrupt flag, so the retry loop carries
   * on.
   */
  private static void sleep(long ms) {
    try {
      TimeUnit.MILLISECONDS.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** A validated request: manifest id, envelope url and object base url. */
  static final class Request {
    final String id;
    final String url;
    final String base;

    private Request(String id, String url, String base) {
      this.id = id;
      this.url = url;
      this.base = base;
    }

    /**
     * Rejects the call and returns null on a bad id or a url the shell does not allow; callers
     * must return on null.
     */
    static Request from(PluginCall call, LiveUpdateShell shell) {
      String id = call.getString("id");
      String url = call.getString("url");
      String baseUrl = call.getString("baseUrl");
      if (id == null || !LiveUpdateBundle.HEX64.matcher(id).matches() || url == null || baseUrl == null) {
        call.reject("Missing or invalid id, url or baseUrl", "INVALID");
        return null;
      }
      if (!shell.urlAllowed(url) || !shell.urlAllowed(baseUrl)) {
        call.reject("Only https (or this preview shell's dev origin) is allowed", "URL_NOT_ALLOWED");
        return null;
      }
      // The base url is kept without a trailing slash.
      String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
      return new Request(id, url, base);
    }
  }

  /** What a verified bundle needs, worked out without moving or downloading anything. */
  static final class Plan {
    /**
     * importable holds pairs of {BundleFile, builtin asset path}.
     */
    final List<BundleFile> stored = new ArrayList<>();
    final List<Object[]> importable = new ArrayList<>();
    final List<BundleFile> download = new ArrayList<>();
    long storedBytes;
    long importBytes;
    long downloadBytes;

    Plan(Context context, LiveUpdateStore store, LiveUpdateBundle bundle) {
      LiveUpdateStore.Builtin builtin = LiveUpdateStore.builtin(context);
      Set<String> seen = new HashSet<>();
      for (BundleFile file : bundle.files) {
        // Files sharing a sha256 are planned once, so a shared object is neither counted nor
        // fetched twice.
        if (!seen.add(file.sha256)) continue;
        // Sources are tried in order: object store, builtin asset, then network.
        if (store.hasObject(file.sha256, file.bytes)) {
          stored.add(file);
          storedBytes += file.bytes;
        } else {
          String assetPath = builtin.assetPath(file.sha256, file.bytes);
          if (assetPath != null) {
            importable.add(new Object[]{file, assetPath});
            importBytes += file.bytes;
          } else {
            download.add(file);
            downloadBytes += file.bytes;
          }
        }
      }
    }
  }

  /**
   * Runs one prepare: manifest, importing, downloading, linking, then staged, or error or
   * cancelled; its fields are read by state() from other threads.
   */
  static final class Job implements GameDataPlugin.ObjectTransfer {
    private final Context context;
    private final LiveUpdateShell shell;
    private final LiveUpdateStore store;
    private final Request request;
    final boolean allowMetered;
    private final int number = jobNumbers.incrementAndGet();

    final String id;
    /**
     * Added to by import, download and worker threads through counted.
     */
    private final AtomicLong bytes = new AtomicLong();
    private final AtomicInteger files = new AtomicInteger();
    private volatile long totalBytes;
    private volatile int totalFiles;
    private volatile String phase = "manifest";
    private volatile String error;
    private volatile String detail;
    private volatile boolean cancelled;
    /**
     * The first failure from any download worker; workers stop once it is set.
     */
    private volatile LiveUpdateBundle.Failure workerFailure;
    /**
     * Time of the last emitted progress event, guarded by this job's monitor.
     */
    private long lastProgress;

    Job(Context context, LiveUpdateShell shell, Request request, boolean allowMetered) {
      this.context = context;
      this.shell = shell;
      this.request = request;
      this.allowMetered = allowMetered;
      this.id = request.id;
      this.store = LiveUpdateStore.get(context);
    }

    JSObject state() {
      JSObject o = new JSObject();
      o.put("id", id);
      o.put("phase", phase);
      o.put("bytes", bytes.get());
      o.put("totalBytes", totalBytes);
      o.put("files", files.get());
      o.put("totalFiles", totalFiles);
      if (error != null) o.put("error", error);
      if (detail != null) o.put("detail", detail);
      return o;
    }

    boolean activeOrStaged() {
      // A staged bundle is just as much "the same job" for a repeated prepare.
      return !"error".equals(phase) && !"cancelled".equals(phase);
    }

    /**
     * True while the phase is one of the working phases in ACTIVE.
     */
    private boolean active() {
      for (String phase : ACTIVE) if (phase.equals(this.phase)) return true;
      return false;
    }

    void start() {
      lowPriority("live-update-job").newThread(this::run).start();
    }

    /**
     * A staged or failed job keeps its phase and only gets the flag; an active one shows cancelled
     * at once, and its thread stops at its next check.
     */
    void cancel() {
      cancelled = true;
      if (active()) {
        phase = "cancelled";
        emit(state());
      }
    }

    @Override
    public boolean cancelled() {
      return cancelled;
    }

    @Override
    public void counted(long count) {
      // Byte counts come from imports, linking and downloads; events are throttled by progress.
      bytes.addAndGet(count);
      progress();
    }

    private void run() {
      // beginJob is paired with endJob in the finally block, whatever the outcome.
      store.beginJob();
      try {
        LiveUpdateBundle bundle = LiveUpdatePlugin.envelopeBundle(store, shell, request, this);
        checkCancelled();
        synchronized (store) {
          // Content already marked bad on this device is refused before any space check or
          // transfer.
          if (store.state.bad.contains(bundle.contentId)) {
            throw new LiveUpdateBundle.Failure("BAD_BUNDLE", "this bundle already failed on this phone");
          }
        }

        Plan plan = new Plan(context, store, bundle);
        totalBytes = plan.storedBytes + plan.importBytes + plan.downloadBytes;
        totalFiles = plan.stored.size() + plan.importable.size() + plan.download.size();
        // Progress starts at the stored share, so 40 MB already stored out of 100 MB starts at 40
        // MB.
        bytes.set(plan.storedBytes);
        files.set(plan.stored.size());
        // The space check covers only the bytes to import or download, plus STORAGE_MARGIN.
        if (store.availableBytes() < plan.importBytes + plan.downloadBytes + STORAGE_MARGIN) {
          throw new LiveUpdateBundle.Failure("STORAGE", "not enough free space");
        }

        setPhase("importing");
        for (Object[] entry : plan.importable) {
          checkCancelled();
          BundleFile file = (BundleFile) entry[0];
          // A successful import adds its bytes through counted.
          if (store.importAsset((String) entry[1], file.sha256, file.bytes, "lu" + number, this)) {
            files.incrementAndGet();
          } else {
            // A file that cannot be imported is downloaded instead.
            pending.add(file);
          }
        }

        setPhase("downloading");
        // pending now holds failed imports followed by the planned downloads.
        pending.addAll(plan.download);
        if (!pending.isEmpty()) {
          // The network type is checked only when something must be downloaded.
          if (!allowMetered && metered()) {
            throw new LiveUpdateBundle.Failure("METERED", "mobile data without allowMetered");
          }
          downloadPending();
        }

        checkCancelled();
        setPhase("linking");
        store.link(bundle, "lu" + number, this);

        checkCancelled();
        stage(bundle.slot());
        setPhase("staged");
      } catch (LiveUpdateBundle.Failure e) {
        // A failure after cancellation is reported as cancelled, not as an error.
        if (cancelled || "CANCELLED".equals(e.code)) setPhase("cancelled");
        else finish(e.code, e.getMessage());
        return;
      } catch (Throwable t) {
        if (cancelled) setPhase("cancelled");
        else finish("STORAGE", String.valueOf(t.getMessage()));
        return;
      } finally {
        store.endJob();
      }
      // Only a staged job schedules garbage collection.
      LiveUpdateBoot.collectGarbageLater(store, 1000);
    }

    /**
     * Three workers take indexes from nextIndex; each stops on cancellation or after any worker's
     * first failure, and this thread waits for all of them before checking the outcome.
     */
    private void downloadPending() throws LiveUpdateBundle.Failure {
      CountDownLatch done = new CountDownLatch(WORKERS);
      ThreadFactory workers = lowPriority("live-update-download");
      for (int i = 0; i < WORKERS; i++) {
        workers.newThread(() -> {
          try {
            while (!cancelled && workerFailure == null) {
              int index = nextIndex.getAndIncrement();
              // With 5 pending files, indexes 0 to 4 are fetched and workers drawing 5, 6 or 7
              // exit.
              if (index >= pending.size()) break;
              fetchWithRetry(pending.get(index));
            }
          } catch (LiveUpdateBundle.Failure e) {
            failWorker(e);
          } catch (Throwable t) {
            failWorker(new LiveUpdateBundle.Failure("STORAGE", String.valueOf(t.getMessage())));
          } finally {
            done.countDown();
          }
        }).start();
      }
      try {
        done.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new LiveUpdateBundle.Failure("CANCELLED", null);
      }
      if (cancelled) throw new LiveUpdateBundle.Failure("CANCELLED", null);
      // The first worker failure is thrown after all workers have finished.
      if (workerFailure != null) throw workerFailure;
    }

    /**
     * Filled by run before the workers start; workers only read it.
     */
    private final List<BundleFile> pending = new ArrayList<>();
    private final AtomicInteger nextIndex = new AtomicInteger();

    /**
     * Synchronized so concurrent failures keep only the first one.
     */
    private synchronized void failWorker(LiveUpdateBundle.Failure failure) {
      if (workerFailure == null) workerFailure = failure;
    }

    /**
     * Integrity and other errors are retried; a CANCELLED message ends quietly, a STORAGE message
     * fails at once, and the metered check is repeated before every attempt.
     */
    private void fetchWithRetry(BundleFile file) throws LiveUpdateBundle.Failure {
      Exception last = null;
      for (int attempt = 0; attempt < ATTEMPTS && !cancelled; attempt++) {
        if (!allowMetered && metered()) {
          throw new LiveUpdateBundle.Failure("METERED", "mobile data without allowMetered");
        }
        if (attempt > 0) sleep(500L * attempt * attempt);
        try {
          GameDataPlugin.downloadObject(store.objects, request.base, file.sha256, file.bytes, "lu" + number,
              "live-update", this, LiveUpdateShell.followsRedirects(request.base));
          files.incrementAndGet();
          progress();
          return;
        } catch (GameDataPlugin.IntegrityException e) {
          last = e;
        } catch (Exception e) {
          last = e;
          if ("CANCELLED".equals(e.getMessage())) return;
          if ("STORAGE".equals(e.getMessage())) {
            throw new LiveUpdateBundle.Failure("STORAGE", "object " + file.sha256);
          }
        }
      }
      // A cancelled download returns quietly; downloadPending then throws CANCELLED.
      if (cancelled) return;
      // The last attempt's error decides the code: HASH_MISMATCH for integrity errors, otherwise
      // NETWORK.
      if (last instanceof GameDataPlugin.IntegrityException) {
        throw new LiveUpdateBundle.Failure("HASH_MISMATCH",
            "object " + file.sha256 + " of " + file.path + " is not its size / sha256");
      }
      throw new LiveUpdateBundle.Failure("NETWORK", file.path + ": " + (last == null ? "failed" : last.getMessage()));
    }

    private void stage(Slot next) throws LiveUpdateBundle.Failure {
      synchronized (store) {
        LiveUpdateStore.State state = store.state;
        Slot running = LiveUpdateBoot.running;
        // A bundle that is already running, current or on trial is not staged as next.
        if (running != null && running.id.equals(next.id)) return;
        if (state.current != null && state.current.id.equals(next.id)) return;
        if (state.trial != null && state.trial.slot.id.equals(next.id)) return;
        Slot previous = state.next;
        state.next = next;
        // On a failed save the previous next slot is put back before throwing.
        if (!store.save()) {
          state.next = previous;
          throw new LiveUpdateBundle.Failure("STORAGE", "state.json could not be written");
        }
      }
    }

    private boolean metered() {
      return Boolean.TRUE.equals(GameDataPlugin.network(context).getBool("metered"));
    }

    private void checkCancelled() throws LiveUpdateBundle.Failure {
      if (cancelled) throw new LiveUpdateBundle.Failure("CANCELLED", null);
    }

    /**
     * After cancellation, only the cancelled phase is accepted, so later steps cannot overwrite
     * it.
     */
    private void setPhase(String value) {
      if (cancelled && !"cancelled".equals(value)) return;
      phase = value;
      emit(state());
    }

    /**
     * Sets error, detail and phase together and emits once; run calls this only when the job is
     * not cancelled.
     */
    private void finish(String code, String message) {
      error = code;
      detail = message;
      phase = "error";
      emit(state());
    }

    /**
     * The time check and update happen under the lock so concurrent workers cannot both emit in
     * the same 150 ms window; the emit itself is outside the lock.
     */
    private void progress() {
      long now = System.currentTimeMillis();
      synchronized (this) {
        if (now - lastProgress < PROGRESS_MS) return;
        lastProgress = now;
      }
      if (!cancelled) emit(state());
    }
  }

}
