/*
 * Checks how MainActivity sets up its WebView and window, and how it copes when the bridge fails
 * to appear, with Robolectric's main looper advanced by hand through idle. HostWebView.broken is a
 * static switch that leaves the bridge missing. repairWebView clears it after each test so a
 * failure cannot leak into later tests.
 */
package com.belvonor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.belvonor.game.host.AppHost;
import com.belvonor.game.host.HostWebView;
import com.belvonor.game.host.Page;
import com.getcapacitor.JSObject;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The script the activity evaluates once the splash is over; tests compare the WebView's last
     * evaluated JavaScript with it.
     */
    private static final String REVEAL = "window.__belvonorBootReveal&&window.__belvonorBootReveal()";

    @After
    public void repairWebView() {
        HostWebView.broken = false;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startServesThroughGameDataClientAndRevealsThePageAfterTheSplash() throws Exception {
        Display display = android.hardware.display.DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY);
        Display.Mode mode = display.getMode();
        int width = mode.getPhysicalWidth(), height = mode.getPhysicalHeight();
        // Three modes at the native resolution, at 59.94, 60 and 120 Hz. The activity is expected
        // to pick mode 8, the one at exactly 60 Hz.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(7, width, height, 59.94f),
                new Display.Mode(8, width, height, 60f), new Display.Mode(9, width, height, 120f));
        MainActivity activity = AppHost.launch();
        WebView webView = activity.getBridge().getWebView();
        assertEquals(GameDataWebViewClient.class, shadowOf(webView).getWebViewClient().getClass());
        assertEquals(100, webView.getSettings().getTextZoom());
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        assertEquals(8, params.preferredDisplayModeId);
        assertEquals(60f, params.preferredRefreshRate, 0f);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode);
        // Right after launch the reveal has not run yet; it has run after five seconds of looper
        // time.
        assertNotEquals(REVEAL, shadowOf(webView).getLastEvaluatedJavascript());
        idle(5000);
        assertEquals(REVEAL, shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void missingBridgeIsRecordedAndRetriedOnce() throws Exception {
        HostWebView.broken = true;
        ActivityController<MainActivity> controller = AppHost.start();
        assertNull(controller.get().getBridge());
        HostWebView.broken = false;
        // A little over a second of looper time lets the single retry run, now with a working
        // WebView, and the recreated activity has a bridge.
        idle(1100);
        MainActivity recreated = controller.get();
        assertNotNull(recreated.getBridge());
        Page page = new Page(recreated.getBridge(), null);
        // The failed first start is kept as a non-fatal BridgeMissing report, and take hands it
        // out only once.
        JSObject crash = page.call("CrashReport", "take", new JSONObject()).data.getJSObject("crash");
        assertEquals("com.belvonor.game.BridgeMissing", crash.getString("errorName"));
        assertTrue(crash.getString("stack"), crash.getString("stack").startsWith("BridgeMissing: retry"));
        assertTrue(crash.getBool("nonFatal"));
        assertNull(page.call("CrashReport", "take", new JSONObject()).data.opt("crash"));
    }

    @Test
    public void aSecondMissingBridgeWithinTenSecondsGivesUp() throws Exception {
        HostWebView.broken = true;
        ActivityController<MainActivity> controller = AppHost.start();
        // With the WebView still broken, the retry also lacks a bridge within ten seconds of the
        // first failure, so the activity finishes instead of retrying again.
        idle(1100);
        assertTrue(controller.get().isFinishing());
    }
}
