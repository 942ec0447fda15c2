/*
 * Captures crashes so the web layer can report them on the next launch. install puts a Recorder in
 * front of the default uncaught-exception handler; Recorder writes the throwable as JSON to
 * files/crash/last.json, syncs it, then passes the crash on to the earlier handler. recordNonFatal
 * writes the same JSON shape for handled failures, but only when no file is waiting. take reads
 * and deletes that file and adds native crash exit records from the system. takeNativeCrashes
 * filters those records against a timestamp kept in shared preferences, so records already passed
 * over are not returned again.
 */
package com.belvonor.game;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import com.getcapacitor.JSArray;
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
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

@CapacitorPlugin(name = "CrashReport")
public class CrashReportPlugin extends Plugin {
    /** Returns and clears the crash left behind by an earlier process, plus new native crashes. */
    @PluginMethod
    public void take(PluginCall call) {
        // Same folder and file name that Recorder and recordNonFatal write to.
        File file = new File(new File(getContext().getFilesDir(), "crash"), "last.json");
        JSObject ret = new JSObject();
        if (file.isFile()) {
            // A malformed file leaves out the "crash" key but is still deleted below, so it is not
            // read again on every call.
            try { ret.put("crash", JSObject.fromJSONObject(new JSONObject(read(file)))); } catch (Exception ignored) {}
            file.delete();
        }
        // The "native" key is present on every call, as an empty array when nothing qualifies.
        ret.put("native", takeNativeCrashes(getContext()));
        call.resolve(ret);
    }

    /**
     * A second call while Recorder is still the default handler returns early, so the chain does
     * not grow.
     */
    static void install(Context context) {
        // Uses the application context, so the folder does not depend on which context the caller
        // passes.
        final File folder = new File(context.getApplicationContext().getFilesDir(), "crash");
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous instanceof Recorder) return;
        Thread.setDefaultUncaughtExceptionHandler(new Recorder(folder, previous));
    }

    private static final String NATIVE_PREFS = "belvonor.crash";
    private static final String NATIVE_SEEN_KEY = "nativeSeenAt";
    /**
     * 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms, which is two weeks.
     */
    private static final long NATIVE_LOOKBACK_MS = 14L * 24L * 60L * 60L * 1000L;
    private static final int MAX_NATIVE_REPORTS = 5;
    private static final int MAX_NATIVE_TEXT = 1200;
    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes read at most from one trace.
     */
    private static final int MAX_TOMBSTONE_BYTES = 8 * 1024 * 1024;

    /**
     * Reads the native crash exit records (Android 11+) of the last two weeks
     * that have not been reported yet, and remembers the newest record seen.
     */
    static JSArray takeNativeCrashes(Context context) {
        JSArray out = new JSArray();
        // getHistoricalProcessExitReasons first appears in API 30 (R), so older systems get an
        // empty array.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return out;
        try {
            SharedPreferences prefs = context.getSharedPreferences(NATIVE_PREFS, Context.MODE_PRIVATE);
            long seen = prefs.getLong(NATIVE_SEEN_KEY, 0);
            long newestSeen = seen;
            // The later of the saved time and two weeks ago. On first use the saved time is 0, so
            // only the last 14 days count.
            long since = Math.max(seen, System.currentTimeMillis() - NATIVE_LOOKBACK_MS);
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> crashes =
                manager == null ? null : manager.getHistoricalProcessExitReasons(null, 0, 0);
            if (crashes == null) return out;
            long installedAt = lastUpdateTime(context);
            for (ApplicationExitInfo crash : crashes) {
                long at = crash.getTimestamp();
                // Tracked over every record, including non-native ones and ones over the cap, so
                // those are never offered later.
                newestSeen = Math.max(newestSeen, at);
                // The comparison is strict, so a record stamped exactly at the saved time is
                // skipped.
                if (at <= since) continue;
                if (crash.getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE) continue;
                // Uses continue, not break, so the loop keeps advancing newestSeen past the fifth
                // report.
                if (out.length() >= MAX_NATIVE_REPORTS) continue;
                out.put(describeNativeCrash(context, crash, installedAt));
            }
            prefs.edit().putLong(NATIVE_SEEN_KEY, newestSeen).apply();
        } catch (Throwable ignored) {}
        return out;
    }

    private static JSObject describeNativeCrash(Context context, ApplicationExitInfo crash, long installedAt) {
        TombstoneSummary summary = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Trace streams for native crashes are read only on API 31 (S) and later.
            try (InputStream in = crash.getTraceInputStream()) {
                if (in != null) summary = TombstoneSummary.parse(readCapped(in, MAX_TOMBSTONE_BYTES), 10, 6);
            } catch (Throwable ignored) { /* tombstone not readable */ }
        }
        // An unreadable trace or an older system falls back to a TombstoneSummary built with no
        // input.
        if (summary == null) summary = new TombstoneSummary();
        String process = String.valueOf(crash.getProcessName());
        // Own process becomes "app" and names with those renderer substrings become "webview
        // renderer"; others keep their raw name, and a null name becomes "null".
        if (process.equals(context.getPackageName())) process = "app";
        else if (process.contains("sandboxed_process") || process.contains("privileged_process"))
            process = "webview renderer";

        // Without a parsed signal the exit status is used. The message reads "Native crash
        // <signal> in <thread> (<process>)", plus " at <library>" and ", <frame>" when known.
        String signal = summary.signal.isEmpty() ? "signal " + crash.getStatus() : summary.signal;
        String thread = summary.threadName.isEmpty() ? "unknown thread" : summary.threadName;
        String message = "Native crash " + signal + " in " + thread + " (" + process + ")"
            + (summary.topLibrary.isEmpty() ? "" : " at " + summary.topLibrary)
            + (summary.namedFrame.isEmpty() ? "" : ", " + summary.namedFrame);

        // Lower importance numbers mean more important processes, so both foreground and
        // foreground-service states count as foreground.
        boolean foreground =
            crash.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
        StringBuilder stack = new StringBuilder();
        stack.append("crashedAt ").append(isoTime(crash.getTimestamp()));
        // Marks crashes older than the current install or update. If lastUpdateTime fails it
        // returns 0, and nothing is marked.
        if (crash.getTimestamp() < installedAt) stack.append(", before this update");
        stack.append('\n');
        // Pss and rss are reported in kB; integer division gives MB, so 153,600 kB becomes 150 MB.
        stack.append(foreground ? "foreground" : "background")
            .append(" (importance ").append(crash.getImportance()).append(')')
            .append(", pss ").append(crash.getPss() / 1024).append(" MB")
            .append(", rss ").append(crash.getRss() / 1024).append(" MB").append('\n');
        // "now" because this is the WebView installed when the report is built, not the one at
        // crash time.
        stack.append("webview now ").append(webViewVersion())
            .append(summary.topBuildId.isEmpty() ? "" : ", crash build " + shortId(summary.topBuildId))
            .append('\n');
        if (!summary.signalCode.isEmpty()) stack.append(signal).append(' ').append(summary.signalCode).append('\n');
        if (!summary.abortMessage.isEmpty()) stack.append("abort: ").append(oneLine(summary.abortMessage, 240)).append('\n');
        for (String cause : summary.causes) stack.append("cause: ").append(oneLine(cause, 160)).append('\n');
        for (String frame : summary.frames) stack.append(frame).append('\n');
        if (!summary.logs.isEmpty()) {
            stack.append("log:\n");
            for (String line : summary.logs) stack.append(line).append('\n');
        }
        // Cut after all sections are appended, so the log lines are lost first and a line may end
        // mid-text.
        if (stack.length() > MAX_NATIVE_TEXT) stack.setLength(MAX_NATIVE_TEXT);

        JSObject out = new JSObject();
        out.put("message", message);
        out.put("stack", stack.toString());
        out.put("foreground", foreground);
        out.put("crashedAt", crash.getTimestamp());
        out.put("process", process);
        return out;
    }

    /**
     * Stops once max bytes are held and trims the last chunk to fit. With max 8 MiB and 16 KiB
     * reads, 512 full reads reach the cap.
     */
    private static byte[] readCapped(InputStream in, int max) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) >= 0 && out.size() < max) {
            out.write(buffer, 0, Math.min(read, max - out.size()));
        }
        return out.toByteArray();
    }

    private static long lastUpdateTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (Throwable ignored) {
            // 0 makes every crash time count as after the update, so no "before this update" note
            // appears.
            return 0L;
        }
    }

    private static String webViewVersion() {
        try {
            // WebView.getCurrentWebViewPackage first appears in API 26 (O).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "unknown";
            PackageInfo info = WebView.getCurrentWebViewPackage();
            return info == null ? "none" : info.packageName + " " + info.versionName;
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    private static String isoTime(long millis) {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. The
        // 'Z' is literal text, made true by the UTC zone, so 0 gives 1970-01-01T00:00:00Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String shortId(String id) {
        return id.length() > 16 ? id.substring(0, 16) : id;
    }

    private static String oneLine(String value, int max) {
        // Trims first, then joins lines, then cuts; only '\n' is replaced.
        String s = value.trim().replace('\n', ' ');
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * Caps the printStackTrace lines kept by both Recorder and recordNonFatal.
     */
    private static final int MAX_STACK_LINES = 40;

    /**
     * Decodes as UTF-8, the encoding both writers use.
     */
    private static String read(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Records a handled failure in the crash file so that it is reported like a crash,
     * unless an unreported crash file is already waiting.
     */
    static void recordNonFatal(Context context, String errorName, String message, String stack, Throwable throwable) {
        try {
            File folder = new File(context.getApplicationContext().getFilesDir(), "crash");
            File previous = new File(folder, "last.json");
            // An existing file wins, so a non-fatal never replaces a real crash or an earlier
            // non-fatal.
            if (previous.isFile()) return; // do not overwrite an unreported crash

            // The caller's stack comes first, then at most MAX_STACK_LINES lines of the Java
            // trace.
            StringBuilder text = new StringBuilder(stack).append('\n');
            if (throwable != null) {
                StringWriter writer = new StringWriter();
                throwable.printStackTrace(new PrintWriter(writer));
                String[] lines = writer.toString().split("\n");
                for (int i = 0; i < Math.min(lines.length, MAX_STACK_LINES); i++) text.append(lines[i]).append('\n');
            }
            JSONObject out = new JSONObject();
            out.put("errorName", errorName);
            out.put("message", message);
            // No cause chain is walked here, so rootName simply repeats errorName.
            out.put("rootName", errorName);
            out.put("stack", text.toString());
            out.put("thread", Thread.currentThread().getName());
            out.put("crashedAt", System.currentTimeMillis());
            // Recorder leaves this key out, which is how the two kinds of record differ.
            out.put("nonFatal", true);
            folder.mkdirs();
            try (FileOutputStream stream = new FileOutputStream(previous)) {
                stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                // Synced so the record is on disk even if the process dies soon after.
                stream.getFD().sync();
            }
        } catch (Throwable ignored) {
            // Recording is best-effort.
        }
    }

    /**
     * Default handler that records the crash, then always hands it to the handler it replaced.
     */
    private static final class Recorder implements Thread.UncaughtExceptionHandler {
        private final File folder;
        private final Thread.UncaughtExceptionHandler previous;

        Recorder(File folder, Thread.UncaughtExceptionHandler previous) {
            this.folder = folder;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            try {
                StringWriter writer = new StringWriter();
                throwable.printStackTrace(new PrintWriter(writer));
                String[] lines = writer.toString().split("\n");
                StringBuilder stack = new StringBuilder();
                // Keeps at most the first 40 lines of the trace.
                for (int i = 0; i < Math.min(lines.length, MAX_STACK_LINES); i++) stack.append(lines[i]).append('\n');
                Throwable root = throwable;
                while (root.getCause() != null && root.getCause() != root) root = root.getCause();
                JSONObject out = new JSONObject();
                out.put("errorName", throwable.getClass().getName());
                // Prefers the root cause's message and falls back to the top throwable's message.
                // String.valueOf turns a null message into "null".
                out.put("message", String.valueOf(root.getMessage() == null ? throwable.getMessage() : root.getMessage()));
                out.put("rootName", root.getClass().getName());
                out.put("stack", stack.toString());
                out.put("thread", thread.getName());
                out.put("crashedAt", System.currentTimeMillis());
                folder.mkdirs();
                // Synced to disk before the previous handler ends the process.
                try (FileOutputStream stream = new FileOutputStream(new File(folder, "last.json"))) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                    stream.getFD().sync();
                }
            } catch (Throwable ignored) {
                // Crash recording must never be the thing that crashes us.
            }
            // Runs even when recording failed, so the earlier handler still gets the crash.
            if (previous != null) previous.uncaughtException(thread, throwable);
        }
    }
}
