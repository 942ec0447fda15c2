package com.belvonor.game;

import android.content.pm.PackageInfo;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    // Minimum time the studio splash stays on screen, however fast the page
    // actually loads.
    private static final long  STUDIO_MS = 1500;
    // Fallback: release the splash after this long even if the page never
    // signals that it has painted (see releaseSplashWhenFullScreen()).
    private static final long  SPLASH_WAIT_MS = 3000;
    /**
     * A missing bridge is retried at most once per 10 s window. A second failure inside that
     * window finishes the activity instead of looping through recreate().
     */
    private static final long  BRIDGE_RETRY_WINDOW_MS = 10000;
    private static final long  BRIDGE_RETRY_DELAY_MS = 1000;
    /**
     * Static so it survives recreate(). -1 means no retry has happened yet in this process. It
     * holds the failure time, not the recreate time.
     */
    private static long bridgeRetryAt = -1;
    private long launchedAt;
    private View  splashCover;     // studio splash painted over the WebView
    private volatile boolean pageShown = false; // set once the page has painted, or after SPLASH_WAIT_MS

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Timestamp the launch BEFORE super.onCreate() builds the
        // WebView, so the studio splash counts the page's full load time.
        launchedAt = SystemClock.uptimeMillis();
        // The system splash is installed before super.onCreate() so it covers the whole bridge and
        // WebView build.
        SplashScreen splash = SplashScreen.installSplashScreen(this);
        // Hold the system splash until the page has painted and the studio
        // minimum has passed (or the SPLASH_WAIT_MS fallback fires).
        splash.setKeepOnScreenCondition(
                () -> !pageShown
                        || SystemClock.uptimeMillis() - launchedAt < STUDIO_MS);
        // When the system splash exits, blank our opaque studio cover so the
        // reveal lands on the plain backdrop, then drop the cover.
        splash.setOnExitAnimationListener(provider -> {
            blankSplashCover();
            provider.remove();
        });
        // If releaseSplashWhenFullScreen() never completes, this is the only thing that releases
        // the splash. If the page paints at 600 ms, the splash holds until 1500 ms. If it never
        // paints, the splash releases at 3000 ms.
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> pageShown = true, SPLASH_WAIT_MS);

        CrashReportPlugin.install(this);
        registerPlugin(CrashReportPlugin.class);
        registerPlugin(GameDataPlugin.class);
        registerPlugin(GoogleSignInPlugin.class);
        registerPlugin(DeviceIdentityPlugin.class);
        registerPlugin(ExternalLinkPlugin.class);
        registerPlugin(InstallSourcePlugin.class);
        registerPlugin(ReferralPlugin.class);
        registerPlugin(StoreReviewPlugin.class);
        registerPlugin(LiveUpdatePlugin.class);
        // Prepare live updates BEFORE Capacitor builds the bridge/WebView below.
        LiveUpdateBoot.beforeBridge(this);
        // Every step after this dereferences the bridge or its WebView, so a failed WebView load
        // must return here.
        super.onCreate(savedInstanceState);
        if (bridge == null || bridge.getWebView() == null) {
            recoverFromMissingBridge();
            return;
        }
        // Now that the bridge exists, hook the live-update layer into it.
        LiveUpdateBoot.attach(bridge);

        enterFullScreen();
        // Cover the WebView with the opaque studio splash until the page has
        // rendered.
        addSplashCover();

        // Save-data aware WebViewClient; it calls releaseSplashWhenFullScreen()
        // once the page is ready to be displayed.
        bridge.setWebViewClient(new GameDataWebViewClient(
                bridge, GameDataStore.get(this), this::releaseSplashWhenFullScreen));

        // Never let a user-facing font-size accessibility setting re-size the
        // page. Pin the WebView to normal text zoom.
        bridge.getWebView().getSettings().setTextZoom(100);
    }

    /**
     * Records a non-fatal report, then either recreates after BRIDGE_RETRY_DELAY_MS or gives up.
     * Example: a failure at t=0 retries at t=1000. If the recreated activity fails at t=1200, it
     * finishes. A failure after t=10000 retries again.
     */
    private void recoverFromMissingBridge() {
        long now = SystemClock.uptimeMillis();
        boolean retry = bridgeRetryAt < 0 || now - bridgeRetryAt > BRIDGE_RETRY_WINDOW_MS;
        // A throwaway WebView is built only to capture the exception that explains why the
        // bridge's WebView failed.
        Throwable webViewProbe = probeWebView();
        Throwable root = webViewProbe;
        // Walks to the deepest cause for the one-line summary. The identity check stops on a cause
        // that points to itself.
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        CrashReportPlugin.recordNonFatal(
                this,
                "com.belvonor.game.BridgeMissing",
                "Capacitor bridge null after super.onCreate (WebView failed to load)",
                "BridgeMissing: " + (retry ? "retry" : "gave up")
                        + ", webview " + webViewPackage()
                        + ", probe " + (root == null ? "ok" : root.getClass().getName() + ": " + root.getMessage()),
                webViewProbe);
        if (retry) {
            bridgeRetryAt = now;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // The activity may have been closed during the delay, so recreate() is skipped
                // then.
                if (!isFinishing() && !isDestroyed()) {
                    recreate();
                }
            }, BRIDGE_RETRY_DELAY_MS);
            return;
        }
        finish();
    }

    /**
     * Returns null when a WebView can be created and destroyed, otherwise whatever it threw.
     * Catching Throwable also covers linkage errors from a broken WebView install.
     */
    private Throwable probeWebView() {
        try {
            WebView probe = new WebView(this);
            probe.destroy();
            return null;
        } catch (Throwable t) {
            return t;
        }
    }

    /**
     * getCurrentWebViewPackage() needs API 26, so older devices report "unknown". A null package
     * reports "none".
     */
    private static String webViewPackage() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "unknown";
            PackageInfo info = WebView.getCurrentWebViewPackage();
            return info == null ? "none" : info.packageName + " " + info.versionName;
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /**
     * The opaque cover is added on top of the bridge content and swallows touches until removed. A
     * 4900 ms cap removes it even if the system splash never exits, beyond the 3000 ms
     * SPLASH_WAIT_MS fallback.
     */
    private void addSplashCover() {
        FrameLayout cover = new FrameLayout(this);
        cover.setBackgroundColor(0xFF0A0F1C);
        cover.setClickable(true); // swallow touches during the cover window
        ImageView studio = new ImageView(this);
        studio.setImageResource(R.drawable.splash_studio);
        // 288 dp square, e.g. density 2.75 gives 792 px.
        int px = Math.round(288 * getResources().getDisplayMetrics().density);
        cover.addView(studio, new FrameLayout.LayoutParams(
                px, px, Gravity.CENTER));
        addContentView(cover, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        splashCover = cover;

        // Hard cap: remove the cover even if the system splash never exits.
        new Handler(Looper.getMainLooper())
                .postDelayed(this::removeSplashCover, 4900);
    }

    // Delay between blanking the cover and removing it.
    private static final long GAP_MS = 400;

    /**
     * Once the system splash exits, blank the cover's studio content, then
     * remove the cover after GAP_MS.
     */
    private void blankSplashCover() {
        // Only the image is dropped, so for GAP_MS the cover shows just its background colour.
        if (splashCover instanceof ViewGroup) ((ViewGroup) splashCover).removeAllViews();
        new Handler(Looper.getMainLooper()).postDelayed(this::removeSplashCover, GAP_MS);
    }

    /** Drop the opaque cover and ask the page to run its boot reveal. */
    private void removeSplashCover() {
        // Clearing the field first means the view is removed once, even though both the GAP_MS
        // path and the 4900 ms cap call this.
        View cover = splashCover;
        splashCover = null;
        if (cover != null && cover.getParent() instanceof ViewGroup) {
            ((ViewGroup) cover.getParent()).removeView(cover);
        }
        // The reveal runs only if the page has defined window.__belvonorBootReveal.
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().evaluateJavascript(
                    "window.__belvonorBootReveal&&window.__belvonorBootReveal()", null);
        }
    }

    /**
     * Release the splash once real full-screen has been achieved (system bars
     * hidden and the WebView as wide as the window) and the WebView has drawn
     * a frame. Re-checks every 16 ms until full-screen holds.
     */
    private void releaseSplashWhenFullScreen() {
        // Without a WebView there is nothing to wait for, so the splash is released at once rather
        // than held.
        WebView webView = (bridge != null) ? bridge.getWebView() : null;
        if (webView == null) {
            pageShown = true;
            return;
        }

        // Wait for the system bars to actually be hidden AND the WebView to
        // fill the window.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(webView);
        // Insets are null before the view is attached. That case counts as hidden.
        boolean barsHidden =
                insets == null || !insets.isVisible(WindowInsetsCompat.Type.systemBars());
        boolean webViewFullBleed = webView.getWidth() > 0
                && webView.getWidth() >= getWindow().getDecorView().getWidth();
        // Stops polling once the SPLASH_WAIT_MS fallback or an earlier callback has released the
        // splash.
        if (pageShown) return;
        if (!barsHidden || !webViewFullBleed) {
            // 16 ms is about one frame at 60 Hz.
            webView.postDelayed(this::releaseSplashWhenFullScreen, 16);
            return;
        }

        // Only reveal once the page has actually been painted.
        webView.postVisualStateCallback(0, new WebView.VisualStateCallback() {
            @Override
            public void onComplete(long requestId) {
                pageShown = true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        LiveUpdateBoot.onResume();
    }

    @Override
    public void onPause() {
        LiveUpdateBoot.onPause();
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, e.g. after a dialog or a bar swipe, re-applies full screen each time.
        if (hasFocus) {
            enterFullScreen();
        }
    }

    private void enterFullScreen() {
        Window window = getWindow();

        // Edge-to-edge: draw the WebView full-screen behind the system
        // bars (status bar + nav bar), so the window does not resize when
        // the user swipes them in.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // Opt in to drawing into the cutout area on notched / punch-hole
        // screens, so no black band is left around the cutout.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        boolean changed = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && params.layoutInDisplayCutoutMode
                        != WindowManager.LayoutParams
                                .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES) {
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            changed = true;
        }
        // The call sits on the left of || so it always runs. With the operands reversed, it would
        // be skipped whenever the cutout mode had already changed.
        changed = preferSixtyHertz(params) || changed;
        // Window attributes are written only when something differs, so repeated focus changes
        // don't re-apply identical params.
        if (changed) {
            getWindow().setAttributes(params);
        }

        // Then hide the bars entirely; they come back transiently on an
        // edge swipe.
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(),
                        getWindow().getDecorView());
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * Prefers a display mode at the current resolution within 1.5 Hz of 60. Given 59.94, 60 and
     * 120 Hz modes, 60 wins and 120 is never picked. preferredRefreshRate is set to 60 even when
     * no mode matches. Returns whether params changed.
     */
    private boolean preferSixtyHertz(WindowManager.LayoutParams params) {
        boolean changed = false;
        DisplayManager displayManager =
                (DisplayManager) getSystemService(DISPLAY_SERVICE);
        Display display = displayManager != null
                ? displayManager.getDisplay(Display.DEFAULT_DISPLAY)
                : null;
        if (display != null) {
            Display.Mode current = display.getMode();
            Display.Mode best = null;
            for (Display.Mode mode : display.getSupportedModes()) {
                if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                        || mode.getPhysicalHeight() != current.getPhysicalHeight()) {
                    continue;
                }
                if (Math.abs(mode.getRefreshRate() - 60f) > 1.5f) {
                    continue;
                }
                if (best == null
                        || Math.abs(mode.getRefreshRate() - 60f)
                        < Math.abs(best.getRefreshRate() - 60f)) {
                    best = mode;
                }
            }
            if (best != null && params.preferredDisplayModeId != best.getModeId()) {
                params.preferredDisplayModeId = best.getModeId();
                changed = true;
            }
        }
        if (params.preferredRefreshRate != 60f) {
            params.preferredRefreshRate = 60f;
            changed = true;
        }
        return changed;
    }
}
