/*
 * Exercises the smaller plugins, CrashReport, DeviceIdentity, ExternalLink, Referral and
 * StoreReview, through a Page on a freshly launched MainActivity. Robolectric shadows provide the
 * activity manager, package manager and settings these plugins read. The native crash test feeds
 * hand-encoded tombstone traces in protocol buffer wire format, built with field, number, varint
 * and join, into exit records. Each test checks result fields or error codes, and several check
 * that a report or answer comes only once.
 */
package com.belvonor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import com.belvonor.game.host.AppHost;
import com.belvonor.game.host.Host;
import com.belvonor.game.host.Page;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SmallPluginsTest {
    private MainActivity activity;
    private Page page;

    @Before
    public void start() throws Exception {
        activity = AppHost.launch();
        page = new Page(activity.getBridge(), null);
    }

    private Page.Answer call(String plugin, String method, String options) throws Exception {
        return page.call(plugin, method, new JSONObject(options));
    }

    @Test
    public void uncaughtCrashIsTakenOnceAndNotOverwrittenByANonFatal() throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("outer", new IllegalArgumentException("root cause"));
        }, "worker-7");
        // The exception is left to the process-wide uncaught handler; join ensures that handler
        // has finished before take is called.
        thread.start();
        thread.join();
        // A non-fatal recorded afterwards must not replace the stored uncaught crash.
        CrashReportPlugin.recordNonFatal(activity, "Later", "later", "stack", null);
        JSObject crash = call("CrashReport", "take", "{}").data.getJSObject("crash");
        assertEquals("java.lang.IllegalStateException", crash.getString("errorName"));
        // The message comes from the root cause, while errorName names the outer exception.
        assertEquals("root cause", crash.getString("message"));
        assertEquals("java.lang.IllegalArgumentException", crash.getString("rootName"));
        assertEquals("worker-7", crash.getString("thread"));
        assertTrue(crash.getString("stack").contains("outer"));
        assertTrue(crash.getLong("crashedAt") > 0);
        // take clears the stored report, so a second call finds none.
        assertNull(call("CrashReport", "take", "{}").data.opt("crash"));

        File file = new File(new File(activity.getFilesDir(), "crash"), "last.json");
        // A corrupt last.json yields no crash and is deleted by take.
        Files.write(file.toPath(), "{broken".getBytes(StandardCharsets.UTF_8));
        assertNull(call("CrashReport", "take", "{}").data.opt("crash"));
        assertFalse(file.exists());
    }

    /**
     * Length-delimited field: the key is the field number shifted left three bits with wire type
     * 2, then the byte length, then the bytes. For field 6 the key byte is 0x32.
     */
    private static byte[] field(int number, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, number << 3 | 2);
        varint(out, body.length);
        out.writeBytes(body);
        return out.toByteArray();
    }

    private static byte[] field(int number, String text) {
        return field(number, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Varint field with wire type 0. For number(1, 0x1a2b) the key byte is 0x08, followed by the
     * value as a varint.
     */
    private static byte[] number(int number, long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, number << 3);
        varint(out, value);
        return out.toByteArray();
    }

    /**
     * Writes seven bits per byte, least significant first, with the high bit set on every byte but
     * the last. For example, 0x1a2b becomes 0xab 0x34.
     */
    private static void varint(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    /**
     * The top-level number 42 matches the second thread entry, so RenderThread and its two frames
     * form the crashed thread. Thread 7, main, is not in the summary.
     */
    private static byte[] tombstone() {
        byte[] frame0 = join(number(1, 0x1a2b), field(6, "/system/lib64/libc.so"), field(8, "0123456789abcdef0123"));
        byte[] frame1 = join(number(1, 0x40), field(4, "Render::draw(int)"), number(5, 12), field(6, "/data/app/base.apk!libgame.so"));
        byte[] other = join(field(2, "main"), field(4, join(number(1, 1), field(6, "libother.so"))));
        byte[] crashed = join(field(2, "RenderThread"), field(4, frame0), field(4, frame1));
        // In the expected stack, the lines right after log: are the priority 6 and 7 entries,
        // shown as E and F, with no line for priority 4. The newline inside a message is shown as
        // a space.
        byte[] logs = join(field(1, "main"),
                field(2, join(number(4, 4), field(5, "Info"), field(6, "quiet"))),
                field(2, join(number(4, 6), field(5, "Game"), field(6, "texture\nlost"))),
                field(2, join(number(4, 7), field(5, "libc"), field(6, "Fatal signal"))));
        return join(number(6, 42), field(10, join(number(1, 11), field(2, "SIGSEGV"), number(3, 1), field(4, "SEGV_MAPERR"))),
                field(14, "bad pointer"), field(15, field(1, "null pointer dereference")),
                field(16, join(number(1, 7), field(2, other))), field(16, join(number(1, 42), field(2, crashed))),
                field(18, logs));
    }

    /**
     * Status 11 shows up as signal 11 in the summary of an exit whose trace cannot be parsed.
     */
    private static ApplicationExitInfo exit(int reason, long at, byte[] trace) {
        ShadowActivityManager.ApplicationExitInfoBuilder builder = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setReason(reason).setTimestamp(at).setStatus(11).setProcessName("com.belvonor.game")
                .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        if (trace != null) builder.setTraceInputStream(new ByteArrayInputStream(trace));
        return builder.build();
    }

    @Test
    public void nativeCrashesAreSummarisedCappedAtFiveAndReportedOnce() throws Exception {
        ShadowActivityManager manager = shadowOf(activity.getSystemService(ActivityManager.class));
        long now = System.currentTimeMillis();
        // This exit is fifteen days old. Together with the five recent ones and the newest, there
        // are more native exits than the five the answer can hold.
        manager.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH_NATIVE, now - 15L * 24 * 3600 * 1000, tombstone()));
        // A Java crash without a trace is mixed in among the native exits.
        manager.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH, now - 9000, null));
        for (int i = 0; i < 5; i++) {
            manager.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH_NATIVE, now - 7000 + i, tombstone()));
        }
        // The newest exit carries a three-byte trace the summary cannot use, so its message has
        // only the signal from the status and an unknown thread.
        manager.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH_NATIVE, now - 1000, new byte[] {0x52, 0x7f, 1}));
        JSONArray natives = call("CrashReport", "take", "{}").data.getJSONArray("native");
        // Capped at five entries, with the newest exit first.
        assertEquals(5, natives.length());
        assertEquals("Native crash signal 11 in unknown thread (app)", natives.getJSONObject(0).getString("message"));
        JSONObject full = natives.getJSONObject(1);
        // The message names the signal, the crashed thread, the process as app, and each frame's
        // library file name; the app frame's function appears without its parameter list.
        assertEquals("Native crash SIGSEGV in RenderThread (app) at libc.so, libgame.so Render::draw", full.getString("message"));
        String stack = full.getString("stack");
        assertTrue(stack, stack.contains("SIGSEGV SEGV_MAPERR\nabort: bad pointer\ncause: null pointer dereference\n"
                + "#00 libc.so+0x1a2b\n#01 libgame.so+0x40 Render::draw+12\nlog:\nE/Game: texture lost\nF/libc: Fatal signal\n"));
        assertTrue(full.getBoolean("foreground"));
        assertEquals("app", full.getString("process"));
        // Exits already reported are not returned again.
        assertEquals(0, call("CrashReport", "take", "{}").data.getJSONArray("native").length());
    }

    @Test
    public void installKeyIsDerivedFromTheAndroidIdUnlessItIsMissingOrKnownBad() throws Exception {
        // The expected key is the SHA-256 of the app id, a colon and the Android ID, cut to 40 hex
        // characters.
        String key = LiveUpdateBundle.sha256Hex("com.belvonor.game:3f2a9c41d07be865".getBytes(StandardCharsets.UTF_8));
        JSObject identity = call("DeviceIdentity", "identity", "{}").data;
        assertEquals(key.substring(0, 40), identity.getString("installKey"));
        assertFalse(identity.getBoolean("emulator"));
        // Each of these values, including empty and null, makes the identity leave installKey out.
        for (String bad : new String[] {"9774d56d682e549c", "", null}) {
            Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, bad);
            assertNull(bad, call("DeviceIdentity", "identity", "{}").data.opt("installKey"));
        }
    }

    @Test
    public void externalLinkTriesTheAppsThenTheBrowser() throws Exception {
        // Both a missing url and a mailto url fail as BAD_URL.
        assertEquals("BAD_URL", call("ExternalLink", "open", "{}").message);
        assertEquals("BAD_URL", call("ExternalLink", "open", "{\"url\":\"mailto:a@b.c\"}").message);
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // org.other.app exists but has no filter for https VIEW intents, so it is skipped like the
        // package that is not installed. org.social.app is the first listed app that can open the
        // link.
        packages.addActivityIfNotPresent(new ComponentName("org.other.app", "org.other.app.Main"));
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        Host.install(packages, new ComponentName("org.social.app", "org.social.app.Link"), filter);
        String url = "https://example.org/post/1";
        assertEquals("org.social.app", call("ExternalLink", "open",
                "{\"url\":\"" + url + "\",\"apps\":[\"com.not.installed\",\"org.other.app\",\"org.social.app\"]}").data.getString("openedBy"));
        // The started intent is pinned to the chosen package and carries the original URL.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("org.social.app", started.getPackage());
        assertEquals(url, started.getDataString());
        // When no listed app handles the link, it goes to the browser.
        assertEquals("browser", call("ExternalLink", "open", "{\"url\":\"http://example.org\",\"apps\":[\"org.other.app\"]}")
                .data.getString("openedBy"));
        // Removing the filters of Host's browser and of org.social.app leaves nothing to handle
        // https links, which gives NO_BROWSER.
        packages.clearIntentFilterForActivity(new ComponentName(Host.BROWSER, Host.BROWSER + ".Browser"));
        packages.clearIntentFilterForActivity(new ComponentName("org.social.app", "org.social.app.Link"));
        assertEquals("NO_BROWSER", call("ExternalLink", "open", "{\"url\":\"https://example.org\"}").message);
    }

    @Test
    public void shareOpensTheChooserWithTheText() throws Exception {
        // Empty text is refused with EMPTY.
        assertEquals("EMPTY", call("Referral", "share", "{\"text\":\"\"}").message);
        assertTrue(call("Referral", "share", "{\"text\":\"Join me\",\"title\":\"Invite\"}").ok());
        // The share goes out as a chooser titled from title, wrapping a plain-text ACTION_SEND.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Invite", String.valueOf(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Join me", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void installReferrerAnswersOnceForOtherAndPlayInstalls() throws Exception {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // A non-Play installer gets an immediate answer with referrerAvailable set and
        // existingInstall false.
        packages.setInstallSourceInfo("com.belvonor.game", "org.fdroid.fdroid", "org.fdroid.fdroid");
        JSObject other = call("Referral", "installReferrer", "{}").data;
        assertEquals("org.fdroid.fdroid", other.getString("installer"));
        assertTrue(other.getBoolean("referrerAvailable"));
        assertFalse(other.getBoolean("existingInstall"));

        packages.setInstallSourceInfo("com.belvonor.game", "com.android.vending", "com.android.vending");
        Page.Answer play = call("Referral", "installReferrer", "{}");
        assertEquals("com.android.vending", play.data.getString("installer"));
        // Without the Play Store the library answers FEATURE_NOT_SUPPORTED: final, with no referrer.
        assertTrue(play.data.getBoolean("referrerAvailable"));
        assertEquals("", play.data.getString("referrer"));
        // Idling past ten seconds shows that no later second answer arrives for the same call.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        assertEquals(1, play.answers);
    }

    @Test
    public void reviewFailsWithoutThePlayStoreAndFakesOnlyInADebuggableBuild() throws Exception {
        JSObject real = call("StoreReview", "requestReview", "{}").data;
        assertFalse(real.getBoolean("launched"));
        assertEquals("REQUEST_FAILED", real.getString("reason"));
        // fake launches only while the application is flagged debuggable, as it is at launch here;
        // once the flag is cleared, fake fails like the real request.
        assertTrue(call("StoreReview", "requestReview", "{\"fake\":true}").data.getBoolean("launched"));
        activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        JSObject notDebuggable = call("StoreReview", "requestReview", "{\"fake\":true}").data;
        assertFalse(notDebuggable.getBoolean("launched"));
        assertEquals("REQUEST_FAILED", notDebuggable.getString("reason"));
    }
}
