/*
 * Gives the web layer a per-install key and an emulator flag. identity hashes the package name, a
 * colon and ANDROID_ID with SHA-256 and keeps 40 hex characters. It leaves out the key when
 * ANDROID_ID is null, empty or one fixed excluded value. emulator checks build properties first,
 * then looks for a set of files.
 */
package com.belvonor.game;

import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

@CapacitorPlugin(name = "DeviceIdentity")
public class DeviceIdentityPlugin extends Plugin {
    /** A one-way install key derived from ANDROID_ID, and whether the device looks like an emulator. */
    @PluginMethod
    public void identity(PluginCall call) {
        JSObject out = new JSObject();
        String raw = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // One fixed value is treated the same as having no ID.
        if (raw != null && !raw.isEmpty() && !"9774d56d682e549c".equals(raw)) {
            // Keeps the first 40 of the 64 hex characters a SHA-256 digest gives.
            out.put("installKey", sha256(getContext().getPackageName() + ":" + raw).substring(0, 40));
        }
        out.put("emulator", emulator());
        call.resolve(out);
    }

    static boolean emulator() {
        String f = lower(Build.FINGERPRINT), m = lower(Build.MODEL), mf = lower(Build.MANUFACTURER);
        String b = lower(Build.BRAND), d = lower(Build.DEVICE), p = lower(Build.PRODUCT), h = lower(Build.HARDWARE);
        // && binds tighter than ||, so the brand and the device must both start with "generic" to
        // count.
        boolean virtual = f.startsWith("generic") || f.startsWith("unknown") || f.contains("emulator") || f.contains("vbox")
            || m.contains("google_sdk") || m.contains("emulator") || m.contains("android sdk built for")
            || m.contains("sdk_gphone") || mf.contains("genymotion") || b.startsWith("generic") && d.startsWith("generic")
            || h.contains("goldfish") || h.contains("ranchu") || h.contains("vbox86") || h.contains("nox")
            || h.contains("ttvm") || p.contains("sdk") || p.contains("vbox86p") || p.contains("nox")
            || p.contains("emulator") || p.contains("simulator");
        if (virtual) return true;
        // Any one of these paths existing is enough to return true.
        String[] hosts = {"/system/bin/bstk", "/data/.bluestacks.prop", "/system/bin/nox-prop",
              "/system/bin/ldinit", "/system/bin/microvirtd", "/system/lib/libdroid4x.so"};
        for (String path : hosts) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    private static String lower(String s) {
        // Null build fields become "", so the checks above never see null.
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    private static String sha256(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Each of the 32 digest bytes becomes two hex digits, so a byte of -1 prints as "ff".
            for (byte b : bytes) out.append(String.format("%02x", b));
            return out.toString();
        } catch (Exception ignored) {
            return "";
        }
    }
}
