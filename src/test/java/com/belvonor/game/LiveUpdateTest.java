/*
 * Drives the LiveUpdate plugin end to end under Robolectric, through a Page bound to the running
 * activity's bridge. start builds a local HTTPS server and the app before every test. bundle
 * writes a signed envelope and its file objects into the served map. prepare, apply and served
 * then poll the plugin and read back the page the bridge serves. restart swaps in a new activity,
 * which the launch-count and version-change tests rely on. The process-wide default HTTPS socket
 * factory is replaced for each test and put back in stop.
 */
package com.belvonor.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.belvonor.game.host.AppHost;
import com.belvonor.game.host.Host;
import com.belvonor.game.host.Page;
import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdateTest {
    /**
     * Built once and kept in a static field, so later tests in the same class loader reuse the
     * certificate instead of running keytool again.
     */
    private static SSLContext tls;
    /**
     * Maps a request path, such as /env/<id> or /objects/<sha256>, to its body. It is a concurrent
     * map because the server's handler threads read it while the test thread adds entries.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private SSLSocketFactory defaultFactory;
    private HttpsServer server;
    private String base;
    private ActivityController<MainActivity> app;
    private Page page;

    /** An HTTPS server on 127.0.0.1 with a certificate made now by keytool, trusted by the app. */
    @Before
    public void start() throws Exception {
        if (tls == null) {
            File store = File.createTempFile("tls", ".p12");
            // createTempFile leaves an empty file behind; deleting it lets keytool create a new
            // PKCS12 store at that path instead of trying to load the empty file as one.
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            // A nonzero exit means no keystore was written, so the failure shows here rather than
            // as a confusing load error.
            assertEquals(0, keytool.waitFor());
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, "changeit".toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trusting the same store makes the context accept its own self-signed certificate, so
            // server and client share one SSLContext.
            trust.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        }
        // Saved so stop can restore it. The replacement makes HttpsURLConnections that rely on the
        // default factory accept this server's certificate.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 asks the system for a free port; the actual one is read back into base.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The /slow/ prefix delays the answer by a second and then serves the object at the
            // same path without the prefix. This keeps a prepare busy long enough for cancel to
            // reach it.
            if (path.startsWith("/slow/")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Keeps the interrupt status set on the server thread that runs this handler.
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = served.get(path.replaceFirst("^/slow/", "/"));
            // Length -1 sends a 404 with no body; any path never put in served, such as a
            // well-formed id with nothing behind it, ends here.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
        restart();
    }

    @After
    public void stop() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    /** A new process of the app: static state gone, files kept. */
    private void restart() throws Exception {
        // The old activity runs through pause, stop and destroy in that order before a fresh one
        // starts, so its lifecycle is over before the new bridge exists.
        if (app != null) app.pause().stop().destroy();
        app = AppHost.start();
        // A new Page is needed because the new activity has its own bridge.
        page = new Page(app.get().getBridge(), null);
    }

    private static String sha(byte[] data) {
        return LiveUpdateBundle.sha256Hex(data);
    }

    /** A signed bundle: its envelope and objects go on the server; returns {id, contentId}. */
    private String[] bundle(int build, Map<String, Object> changes) throws Exception {
        // Insertion order fixes the order of the manifest's files list and of the rows hashed into
        // contentId.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("/index.html", ("<p>bundle " + build + "</p>").getBytes(StandardCharsets.UTF_8));
        files.put("/mobile-build.json", ("{\"bundleBuild\":" + build + "}").getBytes(StandardCharsets.UTF_8));
        files.put("/mobile-assets.json", "{\"files\":[]}".getBytes(StandardCharsets.UTF_8));
        // This file is a copy of the app's own built-in index.html and is kept off the server, so
        // it has to come from the app itself. inspect counts 3 of the 4 files as missing because
        // of it.
        files.put("/app/shared.html", LiveUpdateShell.readAsset(app.get(), "public/index.html").getBytes(StandardCharsets.UTF_8));
        JSONArray list = new JSONArray();
        List<String[]> rows = new ArrayList<>();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String digest = sha(file.getValue());
            if (!file.getKey().equals("/app/shared.html")) served.put("/objects/" + digest, file.getValue());
            list.put(new JSONObject().put("path", file.getKey()).put("bytes", file.getValue().length).put("sha256", digest));
            rows.add(new String[] {file.getKey(), digest});
        }
        // contentId depends only on the paths and digests of the files, not on the envelope, key
        // or signature.
        String contentId = sha(LiveUpdateBundle.contentIdText(rows).getBytes(StandardCharsets.UTF_8));
        JSONObject manifest = new JSONObject().put("schema", 1).put("kind", LiveUpdateBundle.KIND)
                .put("appId", "com.belvonor.game").put("platform", "android").put("environment", "preview")
                .put("appVersion", "1.0.0").put("bundleBuild", build).put("bundleVersion", "1.0.0+" + build)
                .put("minNativeShell", 1).put("rulesVersion", "0123456789abcdef").put("contentId", contentId)
                .put("builtFrom", "b".repeat(40)).put("builtAt", "2026-12-17T00:00:00Z").put("files", list);
        // Overrides are merged last, so a test can replace any field, including files, to trigger
        // one specific rejection.
        for (Map.Entry<String, Object> change : changes.entrySet()) manifest.put(change.getKey(), change.getValue());
        byte[] manifestBytes = manifest.toString().getBytes(StandardCharsets.UTF_8);
        byte[] key;
        // The private key for key id preview-1 is stored base64-encoded; the MIME decoder accepts
        // the line breaks in it.
        try (InputStream in = getClass().getResourceAsStream("/live-update/preview-1.pkcs8.b64")) {
            key = Base64.getMimeDecoder().decode(in.readAllBytes());
        }
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(key)));
        // The signature covers exactly the bytes that are then base64-encoded into the envelope,
        // so the signed and the shipped manifest are identical.
        signer.update(manifestBytes);
        String keyId = (String) changes.getOrDefault("keyId", "preview-1");
        // With badSig the signature is replaced by two fixed bytes, which the test expects to fail
        // as SIGNATURE.
        byte[] envelope = new JSONObject().put("kind", LiveUpdateBundle.KIND).put("keyId", keyId)
                .put("sig", Base64.getEncoder().encodeToString(changes.containsKey("badSig") ? new byte[] {1, 2} : signer.sign()))
                .put("manifest", Base64.getEncoder().encodeToString(manifestBytes)).toString().getBytes(StandardCharsets.UTF_8);
        // The bundle id is the SHA-256 of the whole envelope. request also puts it in the URL
        // path, and inspect gives HASH_MISMATCH when the fetched bytes hash to something else.
        String id = sha(envelope);
        served.put("/env/" + id, envelope);
        return new String[] {id, contentId};
    }

    private String[] bundle(int build) throws Exception {
        return bundle(build, Map.of());
    }

    private JSONObject request(String id) throws Exception {
        // baseUrl ends with a slash; file objects are fetched below it, at base/objects/<sha256>,
        // where bundle serves them.
        return new JSONObject().put("id", id).put("url", base + "/env/" + id).put("baseUrl", base + "/");
    }

    private JSObject info() throws Exception {
        return page.call("LiveUpdate", "info", new JSONObject()).data;
    }

    /** Prepares a bundle and waits, the main looper running, until its job stops working. */
    private JSObject prepare(JSONObject request) throws Exception {
        page.call("LiveUpdate", "prepare", request);
        // At most 200 polls of 100 ms, about 20 seconds of looper time, before failing. Any phase
        // outside the four busy ones ends the wait, such as staged, cancelled, or one reported
        // alongside an error.
        for (int i = 0; i < 200; i++) {
            JSObject state = page.call("LiveUpdate", "status", new JSONObject()).data;
            if (!List.of("manifest", "importing", "downloading", "linking").contains(state.getString("phase"))) return state;
            page.waitFor(100);
        }
        throw new AssertionError("prepare still running");
    }

    /** Prepares and applies a bundle; returns the page the bridge then serves. */
    private String apply(String id) throws Exception {
        prepare(request(id));
        page.call("LiveUpdate", "applyNow", new JSONObject());
        return served();
    }

    private String served() throws Exception {
        page.waitFor(200);
        return new String(Page.body(page.request("GET", "https://localhost/index.html", Map.of())), StandardCharsets.UTF_8);
    }

    @Test
    public void infoDescribesTheShellAndTheBuiltinBundle() throws Exception {
        JSObject info = info();
        assertTrue(info.getBool("enabled"));
        assertEquals("1.0.0", info.getString("shellVersion"));
        assertEquals(1, (int) info.getInteger("shellBuild"));
        assertEquals(1, (int) info.getInteger("nativeApi"));
        // This is the trial window in milliseconds that the rollback test overruns with an
        // 11-second idle.
        assertEquals(10000, (int) info.getInteger("readyTimeoutMs"));
        assertEquals("[\"preview-1\"]", info.getJSONArray("keyIds").toString());
        JSONObject assets = new JSONObject(LiveUpdateShell.readAsset(app.get(), "public/mobile-assets.json"));
        // The built-in content id must equal the one computed from the packaged
        // mobile-assets.json.
        assertEquals(LiveUpdateBundle.contentIdOf(assets), info.getString("builtinContentId"));
        assertEquals("builtin", info.getJSObject("running").getString("id"));
        assertFalse(info.getBool("trial"));
        // The test host starts on wifi; the METERED case switches to cellular through
        // Host.network.
        assertEquals("wifi", info.getJSObject("network").getString("type"));
    }

    @Test
    public void inspectVerifiesTheEnvelopeAndCountsWhatIsMissing() throws Exception {
        String[] good = bundle(2);
        JSObject inspected = page.call("LiveUpdate", "inspect", request(good[0])).data;
        assertEquals(good[1], inspected.getString("contentId"));
        assertEquals("1.0.0+2", inspected.getString("bundleVersion"));
        // Four files are listed and three are missing: app/shared.html matches the built-in copy
        // and is not counted.
        assertEquals(4, (int) inspected.getInteger("totalFiles"));
        assertEquals(3, (int) inspected.getInteger("missingFiles"));
        Map<String, JSONObject> rejects = new LinkedHashMap<>();
        // A malformed id gives INVALID, unlike the well-formed but unknown id at the end, which
        // gives NETWORK.
        rejects.put("INVALID", request("abc"));
        // Plain http is refused even on the same host and port scheme.
        rejects.put("URL_NOT_ALLOWED", request(good[0]).put("url", "http://127.0.0.1/env/" + good[0]));
        // Bundle 3's id paired with bundle 2's envelope URL: the fetched bytes hash to good[0],
        // not to the requested id.
        rejects.put("HASH_MISMATCH", request(bundle(3)[0]).put("url", base + "/env/" + good[0]));
        rejects.put("UNKNOWN_KEY", request(bundle(4, Map.of("keyId", "other-key"))[0]));
        rejects.put("SIGNATURE", request(bundle(5, Map.of("badSig", true))[0]));
        // Both fields are broken, so the manifest fails validation whichever check runs first.
        rejects.put("MANIFEST_INVALID", request(bundle(6, Map.of("rulesVersion", "v1", "files", new JSONArray()))[0]));
        rejects.put("WRONG_APP", request(bundle(7, Map.of("appId", "com.other.game"))[0]));
        // The shell reports 1 for both nativeApi and shellBuild, below the required 2.
        rejects.put("NATIVE_TOO_OLD", request(bundle(8, Map.of("minNativeShell", 2))[0]));
        // Sixty-four hex characters form a valid id, but nothing is served there, so the fetch
        // gets a 404.
        rejects.put("NETWORK", request("f".repeat(64)));
        for (Map.Entry<String, JSONObject> reject : rejects.entrySet()) {
            assertEquals(reject.getKey(), page.call("LiveUpdate", "inspect", reject.getValue()).code);
        }
    }

    @Test
    public void prepareStagesTheBundleOrStopsWithTheReason() throws Exception {
        String[] first = bundle(2);
        Page.Answer events = page.send("LiveUpdate", "addListener", new JSONObject().put("eventName", "progress"));
        assertEquals("staged", prepare(request(first[0])).getString("phase"));
        List<String> phases = new ArrayList<>();
        // Consecutive repeats of a phase are collapsed, so a run of downloading events counts as
        // one entry.
        for (JSObject event : events.events) {
            if (phases.isEmpty() || !phases.get(phases.size() - 1).equals(event.getString("phase"))) phases.add(event.getString("phase"));
        }
        assertEquals(List.of("importing", "downloading", "linking", "staged"), phases);
        // All four files end up in the bundle directory, including app/shared.html, which was
        // never served.
        File dir = LiveUpdateStore.get(app.get()).bundleDir(first[0]);
        for (String path : new String[] {"index.html", "mobile-build.json", "mobile-assets.json", "app/shared.html"}) {
            assertTrue(path, new File(dir, path).isFile());
        }
        assertEquals(first[0], info().getJSObject("next").getString("id"));
        // Preparing an id that is already staged answers staged at once, so no polling is needed.
        assertEquals("staged", page.call("LiveUpdate", "prepare", request(first[0])).data.getString("phase"));

        String[] wrong = bundle(3);
        // Replaces the object stored under index.html's digest with other bytes, so the download
        // no longer hashes to the name it was fetched by.
        served.put("/objects/" + sha(("<p>bundle 3</p>").getBytes(StandardCharsets.UTF_8)), "<p>bundle X</p>".getBytes(StandardCharsets.UTF_8));
        assertEquals("HASH_MISMATCH", prepare(request(wrong[0])).getString("error"));
        // Cellular counts as metered; without allowMetered the next prepare stops with METERED.
        Host.network("cellular");
        assertEquals("METERED", prepare(request(bundle(4)[0])).getString("error"));
        String slow = bundle(5)[0];
        // allowMetered gets past the cellular check, and the slow URL holds the envelope fetch for
        // a second, so cancel arrives while the job is still busy.
        page.call("LiveUpdate", "prepare", request(slow).put("allowMetered", true).put("url", base + "/slow/env/" + slow));
        assertEquals("cancelled", page.call("LiveUpdate", "cancel", new JSONObject()).data.getString("phase"));
    }

    @Test
    public void appliedBundlesCommitOnReadyAndRollBackOnFailOrTimeout() throws Exception {
        // Before anything is prepared there is nothing to apply.
        assertEquals("NOTHING_STAGED", page.call("LiveUpdate", "applyNow", new JSONObject()).code);
        String[] first = bundle(2), second = bundle(3), third = bundle(4);
        assertEquals("<p>bundle 2</p>", apply(first[0]));
        // A freshly applied bundle runs on trial until the page calls ready, which makes it
        // current.
        assertTrue(info().getBool("trial"));
        page.call("LiveUpdate", "ready", new JSONObject());
        assertEquals(first[0], info().getJSObject("current").getString("id"));

        assertEquals("<p>bundle 3</p>", apply(second[0]));
        // A fail during the trial rolls back to the last committed bundle and records the failed
        // content id as bad.
        page.call("LiveUpdate", "fail", new JSONObject().put("reason", "boot").put("detail", "TypeError"));
        JSObject failed = info();
        // The bad list holds contentIds, not envelope ids.
        assertEquals("[\"" + second[1] + "\"]", failed.getJSONArray("bad").toString());
        assertEquals("boot", failed.getJSObject("lastFailure").getString("reason"));
        assertEquals(first[0], failed.getJSObject("running").getString("id"));
        assertEquals("<p>bundle 2</p>", served());
        // Even with allowMetered, a content id already listed as bad is refused at prepare.
        assertEquals("BAD_BUNDLE", prepare(request(second[0]).put("allowMetered", true)).getString("error"));

        apply(third[0]);
        // With the activity paused, 30 seconds pass and the trial is still open, so the ready
        // timer does not count time while paused.
        app.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(info().getBool("trial"));
        app.resume();
        // Eleven seconds after resuming is past the 10000 ms readyTimeoutMs. The trial ends as
        // not-ready and rolls back to bundle 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        JSObject timedOut = info();
        assertEquals("not-ready", timedOut.getJSObject("lastFailure").getString("reason"));
        assertEquals(first[0], timedOut.getJSObject("running").getString("id"));
        assertFalse(timedOut.getBool("trial"));
    }

    @Test
    public void revokeClearFailureAndResetForgetBundles() throws Exception {
        String[] first = bundle(2), second = bundle(3);
        apply(first[0]);
        page.call("LiveUpdate", "ready", new JSONObject());
        apply(second[0]);
        // A fail with no options records js-error as the reason.
        page.call("LiveUpdate", "fail", new JSONObject());
        assertEquals("js-error", info().getJSObject("lastFailure").getString("reason"));
        page.call("LiveUpdate", "clearFailure", new JSONObject());
        assertEquals(JSONObject.NULL, info().get("lastFailure"));

        // revoke without a contentIds array is rejected.
        assertEquals("INVALID", page.call("LiveUpdate", "revoke", new JSONObject()).code);
        // Revoking the committed bundle's content id clears current.
        page.call("LiveUpdate", "revoke", new JSONObject().put("contentIds", new JSONArray().put(first[1])));
        assertEquals(JSONObject.NULL, info().get("current"));

        // reset empties the bad list and brings back the built-in page, whose title is Game.
        page.call("LiveUpdate", "reset", new JSONObject());
        JSObject reset = info();
        assertEquals("[]", reset.getJSONArray("bad").toString());
        assertEquals("builtin", reset.getJSObject("running").getString("id"));
        assertTrue(served().contains("<title>Game</title>"));
        // Bundle files are counted only after a two-second wait, which gives the store time to
        // remove them.
        page.waitFor(2000);
        assertEquals(0, LiveUpdateStore.get(app.get()).bundles.list().length);
    }

    @Test
    public void theNextLaunchesTryTheStagedBundleThenMarkItBad() throws Exception {
        String[] first = bundle(2), second = bundle(3);
        apply(first[0]);
        page.call("LiveUpdate", "ready", new JSONObject());
        // Bundle 3 is staged but not applied; the next launch is what picks it up.
        prepare(request(second[0]));
        restart();
        // The first new process starts on the staged bundle as a trial.
        assertEquals(second[0], info().getJSObject("running").getString("id"));
        assertEquals("<p>bundle 3</p>", served());
        // A second launch without any ready call keeps the trial open.
        restart();
        assertTrue(info().getBool("trial"));
        // After the third launch without ready, bundle 3 is marked bad as crash-before-ready and
        // the app falls back to committed bundle 2.
        restart();
        JSObject bad = info();
        assertEquals("crash-before-ready", bad.getJSObject("lastFailure").getString("reason"));
        assertEquals(first[0], bad.getJSObject("running").getString("id"));
        assertEquals("<p>bundle 2</p>", served());

        // Raising versionCode and versionName simulates an app update. After the restart the saved
        // current bundle is dropped and the built-in one runs.
        PackageInfo update = shadowOf(app.get().getPackageManager()).getInternalMutablePackageInfo("com.belvonor.game");
        update.versionCode = 2;
        update.versionName = "1.0.1";
        restart();
        JSObject updated = info();
        assertEquals(JSONObject.NULL, updated.get("current"));
        assertEquals("builtin", updated.getJSObject("running").getString("id"));
        assertTrue(served().contains("<title>Game</title>"));
    }
}
