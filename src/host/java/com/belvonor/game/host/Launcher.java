/*
 * Starts the app in its host: runs AppHost in Robolectric and exits with its result.
 * Usage: java -Dcalls=<file of JSON lines> com.belvonor.game.host.Launcher
 */
package com.belvonor.game.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Launcher {
    private Launcher() {}

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
