/*
 * The app's start in its host, Robolectric: MainActivity is started as Android starts it, then the
 * page's part is played from the calls file named by the system property "calls".
 */
package com.belvonor.game.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.belvonor.game.MainActivity;
import com.getcapacitor.Bridge;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /** Starts MainActivity as Android does (onCreate, onStart, onResume) in a new process. */
    public static ActivityController<MainActivity> start() throws Exception {
        // newProcess runs first to clear the static state and threads of a previous start, then
        // prepare sets the WebView package, network and packages, all before setup() runs
        // onCreate, which reads them.
        Host.newProcess();
        Host.prepare();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the tasks posted during startup, such as HostWebView's page-load callbacks, so the
        // page counts as loaded when start returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    public static MainActivity launch() throws Exception {
        return start().get();
    }

    @Test
    public void run() throws Exception {
        // Held in an AtomicReference because the restart lambda must replace the controller, and a
        // lambda can capture only effectively final variables.
        AtomicReference<ActivityController<MainActivity>> running = new AtomicReference<>(start());
        Bridge bridge = up(running.get().get().getBridge());
        String calls = System.getProperty("calls");
        // With no bridge, or with no calls file, the run ends after startup.
        if (bridge == null || calls == null || calls.isEmpty()) return;
        try (BufferedReader lines = Files.newBufferedReader(Paths.get(calls), StandardCharsets.UTF_8)) {
            new Page(bridge, System.out, () -> {
                // The old activity is paused, stopped and destroyed before start() resets the
                // process and builds a new one.
                running.get().pause().stop().destroy();
                running.set(start());
                return up(running.get().get().getBridge());
            }).run(lines);
        }
    }

    /**
     * Prints the URL the WebView last loaded and the class of its WebViewClient; when the bridge
     * or its WebView is absent it prints "bridge missing" and returns null.
     */
    private static Bridge up(Bridge bridge) {
        if (bridge == null || bridge.getWebView() == null) {
            System.out.println("bridge missing");
            return null;
        }
        WebView webView = bridge.getWebView();
        System.out.println("bridge up: loads " + shadowOf(webView).getLastLoadedUrl()
                + ", WebViewClient " + shadowOf(webView).getWebViewClient().getClass().getName());
        return bridge;
    }
}
