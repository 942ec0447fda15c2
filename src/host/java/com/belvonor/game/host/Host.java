/*
 * The host's settings that Robolectric lacks, so the app starts here as on a phone: a current
 * WebView package, an ANDROID_ID, a web browser and the system share chooser installed, activity
 * starts checked as Android checks them, an unmetered Wi-Fi network, and the app's install record, whose
 * installing package is the launcher setting "installer" (none when unset). The Play Store is not installed.
 */
package com.belvonor.game.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

public final class Host {
    /**
     * Package of the browser activity that prepare installs; the activity's class is this name
     * plus ".Browser".
     */
    public static final String BROWSER = "org.host.browser";

    private Host() {}

    /**
     * Called by AppHost.start after newProcess and before the activity is built, so the app's
     * first reads already see these values; each call sets wifi and the installer setting again.
     */
    public static void prepare() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.135";
        // The package info becomes what WebView.getCurrentWebViewPackage returns.
        ShadowWebView.setCurrentWebViewPackage(webView);
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, so every start reads the same value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d07be865");
        // With checks on, starting an intent that no installed activity resolves throws
        // ActivityNotFoundException, which is why the browser and the chooser are installed below.
        shadowOf(app).checkActivities(true);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Matches ACTION_VIEW intents for http and https URLs; CATEGORY_DEFAULT is needed for an
        // implicit startActivity to resolve to it, and BROWSABLE matches links.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        install(packages, new ComponentName(BROWSER, BROWSER + ".Browser"), web);
        // Registered under the package "android", so an Intent.createChooser result resolves when
        // it is started.
        IntentFilter chooser = new IntentFilter(Intent.ACTION_CHOOSER);
        chooser.addCategory(Intent.CATEGORY_DEFAULT);
        install(packages, new ComponentName("android", "com.android.internal.app.ChooserActivity"), chooser);
        network("wifi");
        // Unset and empty both become null, so the install record names no installer; the same
        // value fills both installer arguments.
        String installer = System.getProperty("installer", "");
        installer = installer.isEmpty() ? null : installer;
        packages.setInstallSourceInfo(app.getPackageName(), installer, installer);
    }

    /**
     * The activity is added before its filter, and addActivityIfNotPresent keeps a repeated
     * prepare from registering it twice.
     */
    public static void install(ShadowPackageManager packages, ComponentName activity, IntentFilter filter)
            throws Exception {
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, filter);
    }

    /**
     * A new process of the app: the earlier process's work ends, and the app's static state is reset
     * to what a fresh process holds (its files stay). Robolectric keeps static fields and threads from
     * one start to the next.
     */
    public static void newProcess() throws Exception {
        // Every name below is looked up by reflection; a class or field that does not exist throws
        // and stops the start.
        String app = "com.belvonor.game.";
        // The running job is cancelled through a cancel method declared on its own class before
        // the fields are cleared, since clearing the reference alone would leave its work running.
        Object download = field(app + "GameDataPlugin", "job").get(null);
        if (download != null) {
            Method cancel = download.getClass().getDeclaredMethod("cancel");
            cancel.setAccessible(true);
            cancel.invoke(download);
        }
        set(app + "MainActivity", "bridgeRetryAt", -1L);
        set(app + "GameDataStore", "instance", null);
        set(app + "GameDataPlugin", "current", null);
        set(app + "GameDataPlugin", "job", null);
        set(app + "GameDataPlugin", "prefetchThread", null);
        set(app + "LiveUpdateShell", "loaded", null);
        set(app + "LiveUpdateStore", "instance", null);
        set(app + "LiveUpdateStore", "builtin", null);
        set(app + "LiveUpdatePlugin", "current", null);
        set(app + "LiveUpdatePlugin", "job", null);
        set(app + "LiveUpdateBoot", "appContext", null);
        set(app + "LiveUpdateBoot", "bridge", new WeakReference<>(null));
        set(app + "LiveUpdateBoot", "awaitingLoad", false);
        set(app + "LiveUpdateBoot", "running", null);
        set(app + "LiveUpdateBoot", "runningTrial", false);
        set(app + "LiveUpdateBoot", "decided", false);
        set(app + "LiveUpdateBoot", "watchdogLeft", -1L);
        set(app + "LiveUpdateBoot", "foreground", false);
        set(app + "LiveUpdateBoot", "disabledReason", "not-started");
        // Only the app's crash recorder is unwound: the default handler is set back to the one
        // stored in its previous field, so the next start's recorder does not wrap the last
        // start's recorder.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler != null && handler.getClass().getName().equals(app + "CrashReportPlugin$Recorder")) {
            Field previous = handler.getClass().getDeclaredField("previous");
            previous.setAccessible(true);
            Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) previous.get(handler));
        }
        // Runs last, after the job is cancelled and the statics are reset.
        endThreads(app);
    }

    /**
     * Stops each thread that runs the app's code, as the end of its process does; the cancelled
     * download above leaves nothing for its workers to finish. Idle pool threads run nothing.
     */
    @SuppressWarnings("deprecation")
    private static void endThreads(String app) throws Exception {
        // Holds each thread already stopped, so one still alive after its 5 s join is not stopped
        // again and the loop can end.
        Set<Thread> stopped = new HashSet<>();
        // Scans repeat until a full pass finds no new app thread, because each pass sees a
        // snapshot and threads started in the meantime show up only in a later pass.
        for (boolean found = true; found; ) {
            found = false;
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                // The calling thread is skipped so that the caller is never stopped.
                if (thread.getKey() == Thread.currentThread() || stopped.contains(thread.getKey())) continue;
                boolean runsApp = false;
                // Frames run from the innermost call outward; meeting ThreadPoolExecutor.getTask
                // first marks a pool worker waiting for a task, so the scan stops there and the
                // thread is left running.
                for (StackTraceElement frame : thread.getValue()) {
                    String type = frame.getClassName();
                    if (type.equals(ThreadPoolExecutor.class.getName()) && frame.getMethodName().equals("getTask")) break;
                    // A frame counts when its class is in the app's package but not in host, and
                    // its source file does not end in Test.java, since tests share the app's
                    // package; a GameDataTest frame is therefore ignored.
                    runsApp = type.startsWith(app) && !type.startsWith(app + "host.")
                            && !String.valueOf(frame.getFileName()).endsWith("Test.java");
                    if (runsApp) break;
                }
                if (!runsApp) continue;
                found = true;
                stopped.add(thread.getKey());
                thread.getKey().stop();
                // Waits up to 5 s for the stopped thread to end before the scan moves on.
                thread.getKey().join(5000);
            }
        }
    }

    /**
     * Finds a field declared by that exact class, private or not, and makes it accessible;
     * inherited fields are not found.
     */
    private static Field field(String type, String name) throws Exception {
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Only static fields: the null target stands for no instance.
     */
    private static void set(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /** "wifi" (unmetered), "cellular" (metered) or "none". */
    public static void network(String type) {
        // Any type other than "none" and "wifi", "cellular" included, gives a mobile network.
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(manager);
        if ("none".equals(type)) {
            // No active network; capabilities set by an earlier call are left as they were.
            shadow.setActiveNetworkInfo(null);
            return;
        }
        boolean wifi = "wifi".equals(type);
        // Connected and available network info of the chosen type, with subtype 0.
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(
                wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        // Keyed by the network that is active once the info above is set, so the transport applies
        // to it.
        shadow.setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }
}
