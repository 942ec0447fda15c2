/*
 * Drives the GameData plugin end to end through Page, calling it as the web page would on a
 * freshly launched MainActivity, while a local HttpServer serves object bodies by their SHA-256
 * hex. Each test builds manifests from entries whose bytes it registers in served, so the server
 * can answer every listed hash, and hits counts requests so a test can prove that content came
 * from the device instead. Plugin answers and progress events reach Page only while the main
 * looper is stepped, so finished() polls status with the looper running. Host.network switches the
 * simulated network to exercise the metered rules.
 */
package com.belvonor.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.webkit.WebResourceResponse;

import com.belvonor.game.host.AppHost;
import com.belvonor.game.host.Host;
import com.belvonor.game.host.Page;
import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
    /**
     * PNG is 20 bytes and OGG 37, so with both installed the status reports 57 bytes and the range
     * cases below work against a 37-byte file.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    private static final byte[] OGG = "OggS and some sound data that runs on".getBytes(StandardCharsets.UTF_8);
    /**
     * served maps a SHA-256 hex to its body, and hits counts every request under /objects/,
     * whether it is found or not.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private String baseUrl;
    private MainActivity activity;
    private Page page;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/objects/", exchange -> {
            hits.incrementAndGet();
            // The path after /objects/ is the hash; an unknown hash gets 404, and the length -1
            // means no body is sent.
            byte[] body = served.get(exchange.getRequestURI().getPath().substring("/objects/".length()));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // launch runs Host.newProcess and Host.prepare, so each test starts with the app's static
        // state reset and the network set back to wifi, even if the previous test switched it to
        // cellular.
        activity = AppHost.launch();
        // A null stream keeps Page from printing its answers.
        page = new Page(activity.getBridge(), null);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static String sha(byte[] data) {
        return LiveUpdateBundle.sha256Hex(data);
    }

    /**
     * Registers the bytes so that the server can serve them; "bytes" is their true length, and a
     * test can overwrite it to make bad input.
     */
    private JSONObject entry(String path, byte[] data) throws Exception {
        served.put(sha(data), data);
        return new JSONObject().put("path", path).put("sha256", sha(data)).put("bytes", data.length);
    }

    private JSONObject manifest(String version, JSONObject... files) throws Exception {
        return new JSONObject().put("version", version).put("files", new JSONArray(Arrays.asList(files)));
    }

    private JSONObject download(JSONObject manifest) throws Exception {
        return new JSONObject().put("manifest", manifest).put("baseUrl", baseUrl);
    }

    /** Waits, the main looper running, until the job leaves "downloading". */
    private JSObject finished() throws Exception {
        for (int i = 0; i < 300; i++) {
            JSObject job = page.call("GameData", "status", new JSONObject()).data.getJSObject("job");
            if (!"downloading".equals(job.getString("phase"))) return job;
            page.waitFor(100);
        }
        throw new AssertionError("job still running");
    }

    @Test
    public void downloadInstallsTheManifestAndStatusShowsIt() throws Exception {
        // On a fresh start nothing is installed or built in, and the network shows as the
        // unmetered wifi that Host.prepare set.
        JSObject before = page.call("GameData", "status", new JSONObject()).data;
        assertNull(before.opt("installed"));
        assertNull(before.opt("builtin"));
        assertEquals("{\"type\":\"wifi\",\"metered\":false}", before.getJSObject("network").toString());
        // Sent without waiting, so the listener stays alive and every progress event is added to
        // events.
        Page.Answer events = page.send("GameData", "addListener", new JSONObject().put("eventName", "progress"));
        JSONObject manifest = manifest("7", entry("/img/a.png", PNG), entry("/sfx/hit.ogg", OGG));
        // The download call answers at once with phase "downloading" and the file count, while the
        // fetching goes on in the background.
        JSObject started = page.call("GameData", "download", download(manifest)).data;
        assertEquals("downloading", started.getString("phase"));
        assertEquals(2, started.getInt("totalFiles"));
        assertEquals("done", finished().getString("phase"));
        assertEquals("done", events.events.get(events.events.size() - 1).getString("phase"));
        JSObject installed = page.call("GameData", "status", new JSONObject()).data.getJSObject("installed");
        assertEquals("{\"version\":\"7\",\"bytes\":" + (PNG.length + OGG.length) + ",\"files\":2}", installed.toString());

        // The second manifest's only entry has the same bytes as /img/a.png, so its hash is
        // already held: the job reports 1 file and finishes without a new server request, which
        // leaves hits unchanged.
        int fetched = hits.get();
        JSObject again = page.call("GameData", "download", download(manifest("8", entry("/img/b.png", PNG)))).data;
        assertEquals(1, again.getInt("files"));
        assertEquals("done", finished().getString("phase"));
        assertEquals(fetched, hits.get());
    }

    @Test
    public void twoEntriesWithTheSameContentAreFetchedSideBySide() throws Exception {
        byte[] same = new byte[40_000];
        Arrays.fill(same, (byte) 2);
        // Both entries share a single hash, and the throttle slows each transfer, so the two
        // entries are fetched at the same time.
        page.call("GameData", "download", download(manifest("12", entry("/one.bin", same), entry("/two.bin", same))).put("throttleKbps", 640));
        assertEquals("done", finished().getString("phase"));
        // One request an entry: a third is a retry after one worker's part file was taken by the other.
        assertEquals(2, hits.get());
    }

    @Test
    public void downloadFailsOnBadInputBytesMissingObjectsAndMeteredNetworks() throws Exception {
        // With no baseUrl the call itself is rejected with code INVALID, rather than a job ending
        // with an error.
        assertEquals("INVALID", page.call("GameData", "download", new JSONObject().put("manifest", manifest("1"))).code);
        // The declared size is 21 against the 20 bytes served, so the job ends with error
        // INTEGRITY.
        JSONObject wrongSize = entry("/a.png", PNG).put("bytes", PNG.length + 1);
        page.call("GameData", "download", download(manifest("2", wrongSize)));
        assertEquals("INTEGRITY", finished().getString("error"));
        // This hash was never registered, so the server answers 404 and the job ends with error
        // NETWORK.
        JSONObject missing = new JSONObject().put("path", "/b.png").put("sha256", sha(new byte[] {1})).put("bytes", 1);
        page.call("GameData", "download", download(manifest("3", missing)));
        assertEquals("NETWORK", finished().getString("error"));
        // On cellular the same download fails with METERED until allowMetered is set, after which
        // it completes.
        Host.network("cellular");
        page.call("GameData", "download", download(manifest("4", entry("/c.ogg", OGG))));
        assertEquals("METERED", finished().getString("error"));
        page.call("GameData", "download", download(manifest("4", entry("/c.ogg", OGG))).put("allowMetered", true));
        assertEquals("done", finished().getString("phase"));
    }

    @Test
    public void aSealedEntryIsOpenedFromTheHeldSealedObject() throws Exception {
        // An AES-GCM key of 16 bytes and a 12-byte IV; with a 128-bit tag, sealed is OGG's 37
        // bytes plus 16 tag bytes and is served under its own hash.
        byte[] key = new byte[16], iv = new byte[12];
        Arrays.fill(key, (byte) 7);
        Arrays.fill(iv, (byte) 3);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(OGG);
        served.put(sha(sealed), sealed);
        JSONObject sealedEntry = new JSONObject().put("sha256", sha(sealed)).put("bytes", sealed.length)
                .put("key", Base64.encodeToString(key, Base64.NO_WRAP)).put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
        // Only the sealed object is prefetched, and the one-second wait gives the background fetch
        // time to store it.
        page.call("GameData", "prefetch", new JSONObject().put("baseUrl", baseUrl)
                .put("content", new JSONObject().put("files", new JSONArray().put(sealedEntry))));
        page.waitFor(1000);
        // The plain entry points to the sealed one, so the download finishes in its first answer
        // with no new request, and /music.ogg is then served as the decrypted OGG bytes.
        JSONObject plain = new JSONObject().put("path", "/music.ogg").put("sha256", sha(OGG)).put("bytes", OGG.length)
                .put("sealed", sealedEntry);
        int fetched = hits.get();
        assertEquals("done", page.call("GameData", "download", download(manifest("5", plain))).data.getString("phase"));
        assertEquals(fetched, hits.get());
        assertArrayEquals(OGG, Page.body(page.request("GET", "https://localhost/music.ogg", Map.of())));
    }

    @Test
    public void aRunningJobIsSharedReplacedCancelledAndCleared() throws Exception {
        // At 64 the 40,000-byte transfer is still running across the 300 ms waits below.
        byte[] big = new byte[40_000];
        Arrays.fill(big, (byte) 1);
        JSONObject slow = download(manifest("9", entry("/big.bin", big))).put("throttleKbps", 64);
        Page.Answer events = page.send("GameData", "addListener", new JSONObject().put("eventName", "progress"));
        page.call("GameData", "download", slow);
        page.waitFor(300);
        // Asking again for the same download returns the running job, still "downloading", and
        // starts no second fetch, so hits stays at 1.
        assertEquals("downloading", page.call("GameData", "download", slow).data.getString("phase"));
        page.waitFor(300);
        assertEquals(1, hits.get());
        // A different version replaces the running job, and the answer already carries version
        // "10".
        JSObject replaced = page.call("GameData", "download", download(manifest("10", entry("/big.bin", big))).put("throttleKbps", 64)).data;
        assertEquals("10", replaced.getString("version"));
        page.call("GameData", "cancel", new JSONObject());
        // Only the events recorded after the cancel are checked, and each of them must say
        // "cancelled".
        int seen = events.events.size();
        page.waitFor(1500);
        assertEquals("cancelled", page.call("GameData", "status", new JSONObject()).data.getJSObject("job").getString("phase"));
        for (JSObject event : events.events.subList(seen, events.events.size())) {
            assertEquals("cancelled", event.getString("phase"));
        }

        page.call("GameData", "download", download(manifest("11", entry("/a.png", PNG))));
        finished();
        // After clear, status has neither an installed pack nor a job, and the objects directory
        // is empty.
        page.call("GameData", "clear", new JSONObject());
        JSObject status = page.call("GameData", "status", new JSONObject()).data;
        assertNull(status.opt("installed"));
        assertNull(status.opt("job"));
        assertEquals(0, GameDataStore.get(activity).objectsDir().list().length);
    }

    @Test
    public void prefetchKeepsMissingObjectsOnlyOnAnUnmeteredNetwork() throws Exception {
        // Without content, prefetch is rejected with INVALID.
        assertEquals("INVALID", page.call("GameData", "prefetch", new JSONObject().put("baseUrl", baseUrl)).code);
        JSONObject content = new JSONObject().put("files", new JSONArray().put(entry("/a.png", PNG)).put(entry("/b.ogg", OGG)));
        // On cellular the prefetch fetches nothing; after the switch to wifi both objects are
        // fetched, and a download of the same two files is then answered "done" at once with no
        // further requests.
        Host.network("cellular");
        page.call("GameData", "prefetch", new JSONObject().put("content", content).put("baseUrl", baseUrl));
        page.waitFor(1000);
        assertEquals(0, hits.get());
        Host.network("wifi");
        page.call("GameData", "prefetch", new JSONObject().put("content", content).put("baseUrl", baseUrl));
        page.waitFor(1000);
        assertEquals(2, hits.get());
        assertEquals("done", page.call("GameData", "download", download(manifest("3", entry("/a.png", PNG), entry("/b.ogg", OGG))))
                .data.getString("phase"));
        assertEquals(2, hits.get());
    }

    /**
     * A Range header is sent only when a range is given.
     */
    private WebResourceResponse get(String url, String range) {
        return page.request("GET", url, range == null ? Map.of() : Map.of("Range", range));
    }

    @Test
    public void theInstalledPackIsServedWithRangesAndObjectsWithCors() throws Exception {
        // Six formats, so each object URL below can be checked for its own MIME type.
        byte[] jpg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0};
        byte[] webp = "RIFF\0\0\0\0WEBPVP8 ".getBytes(StandardCharsets.ISO_8859_1);
        byte[] wav = "RIFF\0\0\0\0WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1);
        byte[] mp3 = "ID3\3\0\0\0".getBytes(StandardCharsets.ISO_8859_1);
        page.call("GameData", "download", download(manifest("7", entry("/img/a.png", PNG), entry("/sfx/hit.ogg", OGG),
                entry("/x.jpg", jpg), entry("/x.webp", webp), entry("/x.wav", wav), entry("/x.mp3", mp3))));
        assertEquals("done", finished().getString("phase"));

        // The whole file comes back with 200, its full length, byte ranges on offer and no-cache.
        WebResourceResponse whole = get("https://localhost/img/a.png", null);
        assertEquals(200, whole.getStatusCode());
        assertEquals("image/png", whole.getMimeType());
        assertEquals(String.valueOf(PNG.length), whole.getResponseHeaders().get("Content-Length"));
        assertEquals("bytes", whole.getResponseHeaders().get("Accept-Ranges"));
        assertEquals("no-cache", whole.getResponseHeaders().get("Cache-Control"));
        assertArrayEquals(PNG, Page.body(whole));
        // Each row holds a Range header with its expected first and last byte: for the 37-byte
        // OGG, "bytes=30-" runs to the last byte, 36, and "bytes=-4" is the last four bytes, 33 to
        // 36. Content-Range shows both ends inclusive and the total, and the body is
        // copyOfRange(from, to + 1).
        String[][] ranges = {{"bytes=2-5", "2", "5"}, {"bytes=30-", "30", "36"}, {"bytes=-4", "33", "36"}};
        for (String[] range : ranges) {
            WebResourceResponse part = get("https://localhost/sfx/hit.ogg", range[0]);
            int from = Integer.parseInt(range[1]), to = Integer.parseInt(range[2]);
            assertEquals(206, part.getStatusCode());
            assertEquals("bytes " + from + "-" + to + "/" + OGG.length, part.getResponseHeaders().get("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(OGG, from, to + 1), Page.body(part));
        }
        WebResourceResponse past = get("https://localhost/sfx/hit.ogg", "bytes=100-200");
        assertEquals(416, past.getStatusCode());
        assertEquals("bytes */" + OGG.length, past.getResponseHeaders().get("Content-Range"));
        assertEquals(200, page.request("HEAD", "https://localhost/img/a.png", Map.of()).getStatusCode());

        // Objects are read by hash under /game-data/objects/ on another host; each must carry the
        // listed MIME type and allow any origin.
        String[][] types = {{sha(PNG), "image/png"}, {sha(jpg), "image/jpeg"}, {sha(OGG), "audio/ogg"},
                {sha(webp), "image/webp"}, {sha(wav), "audio/wav"}, {sha(mp3), "audio/mpeg"}};
        for (String[] type : types) {
            WebResourceResponse object = get("https://cdn.example.net/game-data/objects/" + type[0], null);
            assertEquals(type[1], object.getMimeType());
            assertEquals("*", object.getResponseHeaders().get("Access-Control-Allow-Origin"));
        }
        // An unknown path, a non-object path on the other host, and plain http are not served from
        // the pack: the answer is null or a response without Accept-Ranges.
        for (String bridge : new String[] {"https://localhost/img/none.png", "https://cdn.example.net/img/a.png",
                "http://cdn.example.net/game-data/objects/" + sha(PNG)}) {
            WebResourceResponse left = get(bridge, null);
            assertTrue(bridge, left == null || !left.getResponseHeaders().containsKey("Accept-Ranges"));
        }
        // POST is not served as a pack file either.
        WebResourceResponse post = page.request("POST", "https://localhost/img/a.png", Map.of());
        assertFalse(post != null && post.getResponseHeaders().containsKey("Accept-Ranges"));
    }
}
