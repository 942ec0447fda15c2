package com.belvonor.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.CapConfig;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Decides which bundle the native bridge serves this launch, and keeps Capacitor's
 * server base path pointing at it.
 *
 * <p>bundleVersion and contentId are kept apart: bad and revoked bundles are tracked
 * by contentId, never by bundleVersion.
 *
 * <p>The decision is made synchronously in beforeBridge(), from previously recorded
 * state only.
 */
final class LiveUpdateBoot {

    static final String BUILTIN = "builtin";
    static final String CAP_PREFS = "CapWebViewSettings";
    static final String CAP_SERVER_PATH = "serverBasePath";
    static final int MAX_TRIAL_LAUNCHES = 2;

    private static final String CAP_LAST_CODE = "lastBinaryVersionCode";
    private static final String CAP_LAST_NAME = "lastBinaryVersionName";
    private static final Handler main = new Handler(Looper.getMainLooper());

    static final String REASON_CRASH = "crash-before-ready";
    static final String REASON_NOT_READY = "not-ready";

    private static Context appContext;
    /** Bridge carries a weak reference only: a destroyed Activity must never pin itself. */
    private static WeakReference<Bridge> bridge = new WeakReference<>(null);
    /** Set when the web root is switched, cleared by onPageStarted(). */
    static volatile boolean awaitingLoad;
    /** The slot the WebView is currently serving; null while builtin is served. */
    static volatile LiveUpdateStore.Slot running;
    /** True until ready() commits this exact slot or a rollback ends the attempt. */
    static volatile boolean runningTrial;
    private static boolean decided;

    // The watchdog counts foreground time only: onPause() stops the countdown and
    // keeps the remaining time, onResume() continues it.
    private static long watchdogLeft = -1L;
    private static long watchdogSince;
    private static boolean foreground;

    /**
     * Decides which bundle the native bridge serves, based solely on previously
     * recorded state, and persists its web root for Capacitor.
     */
    static void beforeBridge(Context context) {
        try {
            appContext = context.getApplicationContext();
            // Only the first call decides; later calls keep that decision.
            if (!decided) {
                // Set before decide() runs, so a failing decision is not retried on a later call.
                decided = true;
                decide(appContext);
            }
            // Written on every call, so Capacitor reads the decided root even when the decision
            // was made earlier.
            persistWebRoot(appContext, webRootPath(running));
        } catch (Throwable t) {
            // Any failure here falls back to the builtin bundle.
            running = null;
            runningTrial = false;
            disabledReason = "boot-error";
            stopWatchdog();
            // Uses the passed context because appContext may not have been assigned when the
            // failure happened.
            try { persistWebRoot(context, ""); } catch (Throwable ignored) { }
        }
    }

    static void attach(Bridge instance) {
        if (instance == null) return;
        bridge = new WeakReference<>(instance);
    }

    /** The shell when live updates are enabled, otherwise null. */
    static LiveUpdateShell enabledShell() {
        Context c = appContext;
        // disabledReason starts as "not-started", so this returns null until beforeBridge() has
        // decided.
        if (c == null || disabledReason != null) return null;
        return LiveUpdateShell.load(c).shell;
    }

    /** Why updates are off for this build, or null while they run. */
    static volatile String disabledReason = "not-started";

    private static void decide(Context context) {
        running = null;
        runningTrial = false;
        LiveUpdateShell.Loaded shellInfo = LiveUpdateShell.load(context);
        LiveUpdateShell shell = shellInfo.shell;
        if (shell == null) {
            disabledReason = shellInfo.problem;
            return;
        }
        if (liveReload(context)) {
            // A local dev server is configured.
            disabledReason = "live-reload";
            return;
        }
        disabledReason = null;

        LiveUpdateStore store = LiveUpdateStore.get(context);
        synchronized (store) {
            LiveUpdateStore.State state = store.state;
            String before = text(state);
            // A new shell binary drops all slots. Known-bad and revoked content ids survive.
            if (state.shellBuild != shell.shellBuild
                    || !shell.shellVersion.equals(state.shellVersion)
                    // If Capacitor last recorded another binary, this state cannot
                    // describe what the WebView serves now.
                    || capacitorSeesNewBinary(context, shell)) {
                state.current = null;
                state.fallback = null;
                state.next = null;
                state.trial = null;
                state.shellBuild = shell.shellBuild;
                state.shellVersion = shell.shellVersion;
                state.builtinContentId = null;
            }
            state.nativeApi = shell.nativeApi;
            state.current = usable(state, state.current);
            state.fallback = usable(state, state.fallback);
            state.next = usable(state, state.next);
            // A trial whose content is bad or revoked, or whose files are gone, is dropped without
            // being marked bad.
            if (state.trial != null && (usable(state, state.trial.slot) == null
                    || !store.intact(state.trial.slot))) state.trial = null;

            // A trial that used up MAX_TRIAL_LAUNCHES without reaching ready() is bad.
            if (state.trial != null) {
                // Launch count example with MAX_TRIAL_LAUNCHES = 2: staging creates the trial at
                // 1, the next launch without ready() raises it to 2, and the launch after that
                // marks it bad.
                if (state.trial.launches >= MAX_TRIAL_LAUNCHES) {
                    markBad(state, state.trial.slot, REASON_CRASH,
                            "launches " + state.trial.launches);
                    state.trial = null;
                } else {
                    // Counted before the bundle is served, so a launch that crashes before ready()
                    // still counts.
                    state.trial.launches++;
                }
            }

            // A staged bundle waits while a trial is pending and is promoted only once no trial
            // remains.
            if (state.trial == null && state.next != null) {
                if (store.intact(state.next)) {
                    state.trial = new LiveUpdateStore.Trial(state.next, 1, System.currentTimeMillis());
                }
                state.next = null; // the staged bundle is now the trial, or dropped
            }
            // A bundle whose files are gone cannot be served.
            if (!store.intact(state.current)) state.current = null;
            if (!store.intact(state.fallback)) state.fallback = null;

            // Saves only when the serialized state changed; an unchanged state counts as saved.
            boolean saved = before.equals(text(state)) || store.save();
            if (!saved) {
                // State could not be written: go back to what is on disk and serve no
                // trial, since an unrecorded launch would never be counted.
                store.reload();
                state = store.state;
            }
            // A trial is served only if its incremented launch count reached disk, so a crash
            // during it still counts against it.
            if (saved && state.trial != null) {
                running = state.trial.slot;
                runningTrial = true;
                startWatchdog(shell.readyTimeoutMs);
            } else {
                // Without a saved trial, serves current, then fallback, then builtin when neither
                // has intact files.
                running = store.intact(state.current) ? state.current
                        : (store.intact(state.fallback) ? state.fallback : null);
            }
        }
        collectGarbageLater(store);
    }

    private static LiveUpdateStore.Slot usable(LiveUpdateStore.State state, LiveUpdateStore.Slot slot) {
        if (slot == null || state.bad.contains(slot.contentId)
                || state.revoked.contains(slot.contentId)) return null;
        return slot;
    }

    /** Records the slot's content id as bad and keeps the failure details. */
    static void markBad(LiveUpdateStore.State state, LiveUpdateStore.Slot slot,
            String reason, String detail) {
        LiveUpdateStore.State.remember(state.bad, slot.contentId);
        JSONObject failure = new JSONObject();
        try {
            failure.put("id", slot.id);
            failure.put("contentId", slot.contentId);
            failure.put("bundleVersion", slot.bundleVersion);
            failure.put("reason", reason);
            failure.put("detail", detail == null ? JSONObject.NULL : detail);
            failure.put("at", System.currentTimeMillis());
        } catch (Exception ignored) { }
        state.lastFailure = failure;
    }

    private static String text(LiveUpdateStore.State state) {
        try {
            return state.json().toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean capacitorSeesNewBinary(Context context, LiveUpdateShell shell) {
        SharedPreferences prefs = context.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE);
        // Capacitor records the version code as a string.
        String code = Integer.toString(shell.shellBuild);
        // A missing preference, as on first run, counts as a new binary and drops all slots.
        return !code.equals(prefs.getString(CAP_LAST_CODE, null))
                || !shell.shellVersion.equals(prefs.getString(CAP_LAST_NAME, null));
    }

    private static boolean liveReload(Context context) {
        try {
            return CapConfig.loadDefault(context).getServerUrl() != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Cleanup runs later on a low-priority background thread. */
    private static void collectGarbageLater(LiveUpdateStore store) {
        collectGarbageLater(store, 15_000L);
    }

    static void collectGarbageLater(LiveUpdateStore store, long delayMillis) {
        Thread cleanup = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                Thread.sleep(delayMillis);
                // running is read after the delay, so the slot in use at cleanup time is the one
                // kept.
                LiveUpdateStore.Slot slot = running;
                store.collectGarbage(slot == null ? null : slot.id);
            } catch (Throwable ignored) {
            }
        }, "live-update-gc");
        cleanup.setPriority(Thread.MIN_PRIORITY);
        cleanup.start();
    }

    static String webRootPath(LiveUpdateStore.Slot slot) {
        if (slot == null || appContext == null) return "";
        return LiveUpdateStore.get(appContext).bundleDir(slot.id).getAbsolutePath();
    }

    /** Stores the web root Capacitor serves from; empty means the builtin assets. */
    static void persistWebRoot(Context context, String path) {
        context.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(CAP_SERVER_PATH, path)
                .apply();
    }

    static void switchTo(LiveUpdateStore.Slot slot) {
        if (appContext == null) return;
        String path = webRootPath(slot);
        persistWebRoot(appContext, path);
        awaitingLoad = true;
        Bridge bridge = LiveUpdateBoot.bridge.get();
        if (bridge != null) {
            // The bridge call touches the WebView and runs on the main thread.
            main.post(() -> {
                // An empty path selects the builtin assets under "public".
                if (path.isEmpty()) bridge.setServerAssetPath("public");
                else bridge.setServerBasePath(path);
            });
        }
    }

    /** A page load has started on the switched root. */
    static void onPageStarted() {
        awaitingLoad = false;
    }

    /** Turns the staged bundle into the running trial; the caller switches to it. */
    static LiveUpdateStore.Slot startNext(LiveUpdateShell shell)
            throws LiveUpdateBundle.Failure {
        LiveUpdateStore store = LiveUpdateStore.get(appContext);
        synchronized (store) {
            LiveUpdateStore.State state = store.state;
            LiveUpdateStore.Slot next = usable(state, state.next);
            if (next == null || !store.intact(next)) {
                throw new LiveUpdateBundle.Failure("NOTHING_STAGED", "no staged bundle");
            }
            // The trial must be on disk before it is served, or its launches
            // would never be counted; restore the old state if saving fails.
            LiveUpdateStore.Trial previous = state.trial;
            // This launch is the trial's first, matching how decide() starts a trial.
            state.trial = new LiveUpdateStore.Trial(next, 1, System.currentTimeMillis());
            state.next = null;
            if (!store.save()) {
                state.trial = previous;
                state.next = next;
                throw new LiveUpdateBundle.Failure("STORAGE", "state.json could not be written");
            }
            running = next;
            runningTrial = true;
            // fail() and ready() are ignored until onPageStarted() reports the new root loading.
            awaitingLoad = true;
            startWatchdog(shell.readyTimeoutMs);
            return next;
        }
    }

    static void switchToRunning() {
        switchTo(running);
    }

    /** Commits the running trial as current; reports whether it did. */
    static boolean ready() throws LiveUpdateBundle.Failure {
        if (appContext == null) return false;
        LiveUpdateStore store = LiveUpdateStore.get(appContext);
        synchronized (store) {
            LiveUpdateStore.Slot slot = running;
            // While the switched root has not started loading, ready() may come from the previous
            // page and must not commit this slot.
            if (!runningTrial || awaitingLoad || slot == null) return false;
            // From here the trial ends for this process even if the stored trial no longer matches
            // and false is returned.
            runningTrial = false;
            stopWatchdog();
            LiveUpdateStore.State state = store.state;
            if (state.trial == null || !state.trial.slot.id.equals(slot.id)) return false;
            // The replaced current bundle becomes the fallback; re-committing the same id keeps
            // the old fallback.
            if (state.current != null && !state.current.id.equals(slot.id)) {
                state.fallback = state.current;
            }
            state.current = slot;
            state.trial = null;
            if (state.next != null && state.next.id.equals(slot.id)) state.next = null;
            // When this throws, the in-memory state already holds the commit and running is no
            // longer a trial.
            if (!store.save()) throw new LiveUpdateBundle.Failure("STORAGE", "state");
        }
        collectGarbageLater(store);
        return true;
    }

    // Whether a reported failure would roll back the running trial.
    static boolean failApplies() {
        // Mirrors the checks of fail() and rollback().
        return runningTrial && running != null && !awaitingLoad;
    }

    // Ignored while the switched root has not started loading yet.
    static boolean fail(String reason, String detail) {
        if (awaitingLoad) return false;
        return rollback(reason, detail);
    }

    private static boolean rollback(String reason, String detail) {
        if (appContext == null) return false;
        LiveUpdateStore store = LiveUpdateStore.get(appContext);
        synchronized (store) {
            LiveUpdateStore.Slot slot = running;
            if (!runningTrial || slot == null) return false;
            stopWatchdog();
            LiveUpdateStore.State state = store.state;
            markBad(state, slot, reason, detail);
            if (state.trial != null && state.trial.slot.id.equals(slot.id)) state.trial = null;
            // Compared by contentId, since the content just marked bad may also be staged under
            // another slot id.
            if (state.next != null && state.next.contentId.equals(slot.contentId)) state.next = null;
            store.save();
            // usable() is checked again because markBad() may have listed the current or fallback
            // content id as bad. If neither is usable, null selects the builtin bundle.
            slot = store.intact(usable(state, state.current)) ? state.current
                    : (store.intact(usable(state, state.fallback)) ? state.fallback : null);
            running = slot;
            runningTrial = false;
            switchTo(slot);
            return true;
        }
    }

    /** Stops counting the running trial without marking its content bad. */
    static void trialRevoked() {
        runningTrial = false;
        stopWatchdog();
    }

    /**
     * Forgets every slot, trial and failure record, including the bad and revoked
     * content ids.
     */
    static void resetState() throws LiveUpdateBundle.Failure {
        LiveUpdateStore store = LiveUpdateStore.get(appContext);
        synchronized (store) {
            LiveUpdateStore.State state = store.state;
            state.current = null;
            state.fallback = null;
            state.next = null;
            state.trial = null;
            state.bad.clear();
            state.revoked.clear();
            state.lastFailure = null;
            running = null;
            runningTrial = false;
            // fail() and ready() stay ignored until onPageStarted().
            awaitingLoad = true;
            stopWatchdog();
            if (!store.save()) {
                throw new LiveUpdateBundle.Failure("STORAGE", "state.json could not be written");
            }
        }
    }

    static synchronized void startWatchdog(long millis) {
        main.removeCallbacks(watchdogFired);
        watchdogLeft = millis;
        // In the background the countdown waits for onResume().
        if (foreground) countdown();
    }

    static synchronized void stopWatchdog() {
        watchdogLeft = -1L;
        main.removeCallbacks(watchdogFired);
    }

    private static void countdown() {
        watchdogSince = android.os.SystemClock.uptimeMillis();
        // watchdogLeft can be 0 after a pause that used up the time; the rollback then fires at
        // once.
        main.postDelayed(watchdogFired, Math.max(0, watchdogLeft));
    }

    static synchronized void onResume() {
        foreground = true;
        if (watchdogLeft >= 0) {
            main.removeCallbacks(watchdogFired);
            countdown();
        }
    }

    static synchronized void onPause() {
        // Without a running countdown there is no elapsed time to subtract.
        if (foreground && watchdogLeft >= 0) {
            main.removeCallbacks(watchdogFired);
            // Example: with a 10000 ms timeout paused 4000 ms after the countdown started, 6000 ms
            // remain for onResume().
            long elapsed = android.os.SystemClock.uptimeMillis() - watchdogSince;
            watchdogLeft = Math.max(0, watchdogLeft - elapsed);
        }
        foreground = false;
    }

    private static final Runnable watchdogFired = () -> {
        // Same lock as the static synchronized watchdog methods.
        synchronized (LiveUpdateBoot.class) {
            watchdogLeft = -1L;
        }
        LiveUpdateShell.Loaded loaded = appContext == null
                ? null : LiveUpdateShell.load(appContext);
        // The shell is reloaded only to report the timeout in the failure detail; 0 when it cannot
        // be loaded.
        rollback(REASON_NOT_READY, "readyTimeoutMs "
                + (loaded == null || loaded.shell == null ? 0 : loaded.shell.readyTimeoutMs));
    };

    private LiveUpdateBoot() { }
}
