/*
 * Exposes two calls to the web layer. share wraps a plain-text send intent in the system chooser
 * and rejects on empty text or a failed start. installReferrer builds one result object, fills
 * installer and existingInstall from PackageManager, and answers at once for any installer other
 * than Google Play. Otherwise it connects to the Install Referrer service, and a shared
 * AtomicBoolean lets only the first of the setup callback, the disconnect callback, a start
 * failure or the main-thread timeout resolve the call.
 */
package com.belvonor.game;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

// Referral + sharing: a native text-share chooser, and the Play install
// referrer read.
@CapacitorPlugin(name = "Referral")
public class ReferralPlugin extends Plugin {

    // share({ text, title? }) -> opens the system share chooser.
    @PluginMethod
    public void share(PluginCall call) {
        // A missing key falls back to "", but an explicit null can still arrive, so both cases are
        // checked.
        String text = call.getString("text", "");
        if (text == null || text.isEmpty()) {
            call.reject("EMPTY");
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text);
        // A missing title becomes "". FLAG_ACTIVITY_NEW_TASK lets the start succeed when
        // getContext() is not an Activity.
        Intent chooser = Intent.createChooser(send, call.getString("title", "")).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            // No share-capable target.
            call.reject("UNAVAILABLE");
        }
    }

    // installReferrer() -> { referrer, referrerClickTimestampSeconds,
    //   installBeginTimestampSeconds, installSourceVersion, installer,
    //   existingInstall, referrerAvailable }.
    // The 10 s timeout always resolves, so the caller always gets an answer.
    @PluginMethod
    public void installReferrer(PluginCall call) {
        // Seeding referrer as "" means every exit carries that key, including the timeout and
        // early-return paths. referrerAvailable starts false and is raised only on a final answer.
        JSObject result = referrer("");
        result.put("installSourceVersion", 1);
        result.put("referrerAvailable", false);
        try {
            PackageManager pm = getContext().getPackageManager();
            String pkg = getContext().getPackageName();
            // API 30+ reads the installing package from InstallSourceInfo; older releases use
            // getInstallerPackageName. A null result is sent to JS as JSON null rather than
            // dropped.
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? pm.getInstallSourceInfo(pkg).getInstallingPackageName()
                    : pm.getInstallerPackageName(pkg);
            result.put("installer", installer == null ? JSONObject.NULL : installer);
            PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);
            // This is true only after an update. For example, with firstInstallTime 1000 and
            // lastUpdateTime 1000 it is false; an update raises lastUpdateTime and it becomes
            // true.
            result.put("existingInstall", packageInfo.lastUpdateTime > packageInfo.firstInstallTime);
            // Only Google Play installs query the referrer service; any other
            // installer resolves right away.
            if (!"com.android.vending".equals(installer)) {
                result.put("referrerAvailable", true);
                call.resolve(result);
                return;
            }
        } catch (Exception ignored) {
            // Fall through to the referrer service.
        }
        final AtomicBoolean answered = new AtomicBoolean(false);
        final InstallReferrerClient client;
        try {
            // If the client cannot be built, the call resolves with the PackageManager fields and
            // referrerAvailable still false.
            client = InstallReferrerClient.newBuilder(getContext()).build();
        } catch (Exception e) { call.resolve(result); return; }
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable timeout = () -> {
            if (answered.compareAndSet(false, true)) {
                try { client.endConnection(); } catch (Exception ignored) {}
                call.resolve(result);
            }
        };
        // The timeout is posted before startConnection, so a connection that never calls back
        // still gets an answer. It ends the connection before resolving.
        handler.postDelayed(timeout, 10000);
        try {
            client.startConnection(new InstallReferrerStateListener() {
                @Override public void onInstallReferrerSetupFinished(int code) {
                    handler.removeCallbacks(timeout);
                    String ref = "";
                    try {
                        // Only an OK response fills the referrer and timestamps. If
                        // getInstallReferrer throws, the exception is swallowed, ref stays "" and
                        // referrerAvailable stays false.
                        if (code == InstallReferrerClient.InstallReferrerResponse.OK) {
                            ReferrerDetails details = client.getInstallReferrer();
                            ref = details.getInstallReferrer();
                            result.put("referrerClickTimestampSeconds", details.getReferrerClickTimestampSeconds());
                            result.put("installBeginTimestampSeconds", details.getInstallBeginTimestampSeconds());
                            result.put("referrerAvailable", true);
                        }
                    } catch (Exception ignored) {}
                    if (code == InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
                        // The referrer API isn't supported here; the answer is
                        // final, just without a referrer.
                        result.put("referrerAvailable", true);
                    }
                    try { client.endConnection(); } catch (Exception ignored) {}
                    // A null referrer from the service is normalised to "".
                    result.put("referrer", ref != null ? ref : "");
                    // compareAndSet stops a late callback from resolving a call that the timeout
                    // has already answered.
                    if (answered.compareAndSet(false, true)) call.resolve(result);
                }
                // A disconnect resolves with whatever the result holds so far; referrerAvailable
                // stays false.
                @Override public void onInstallReferrerServiceDisconnected() {
                    handler.removeCallbacks(timeout);
                    try { client.endConnection(); } catch (Exception ignored) {}
                    if (answered.compareAndSet(false, true)) call.resolve(result);
                }
            });
        } catch (Exception e) {
            // If startConnection itself throws, the timeout is cancelled and the call answers
            // immediately with the current result.
            handler.removeCallbacks(timeout);
            try { client.endConnection(); } catch (Exception ignored) {}
            if (answered.compareAndSet(false, true)) call.resolve(result);
        }
    }

    private static JSObject referrer(String value) {
        JSObject result = new JSObject();
        result.put("referrer", value);
        return result;
    }
}
