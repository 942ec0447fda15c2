/*
 * Requests the Play in-app review flow in two asynchronous steps. requestReviewFlow obtains a
 * ReviewInfo, then launchReviewFlow shows it on whichever activity is current at that moment.
 * Every path resolves with launched and an optional reason code and none rejects, so callers must
 * inspect the fields.
 */
package com.belvonor.game;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

@CapacitorPlugin(name = "StoreReview")
public class StoreReviewPlugin extends Plugin {
    // Requests the Play in-app review surface. Google decides whether to
    // display it and Play returns no outcome, so "launched" does not mean a
    // review was left.
    @PluginMethod
    public void requestReview(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) { call.resolve(result(false, "NO_ACTIVITY")); return; }
        final ReviewManager manager;
        try {
            // The test-only manager is reachable only from debuggable builds.
            boolean debuggable =
                    (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            // The fake manager needs both the debuggable flag and fake=true. A non-debuggable
            // build passing fake=true still gets the real manager.
            manager = debuggable && call.getBoolean("fake", false)
                    ? new FakeReviewManager(activity)
                    : ReviewManagerFactory.create(activity);
        } catch (RuntimeException e) { call.resolve(result(false, "UNAVAILABLE")); return; }
        manager.requestReviewFlow().addOnCompleteListener(request -> {
            if (!request.isSuccessful()) { call.resolve(result(false, "REQUEST_FAILED")); return; }
            ReviewInfo info = request.getResult();
            // The activity is read again because it may have changed or started finishing while
            // the request ran.
            Activity current = getActivity();
            if (info == null || current == null || current.isFinishing()) {
                call.resolve(result(false, "NO_ACTIVITY")); return;
            }
            // Completion of the launch task, whether it succeeded or failed, resolves
            // launched=true with no reason.
            manager.launchReviewFlow(current, info).addOnCompleteListener(launch -> call.resolve(result(true, null)));
        });
    }
    /**
     * The reason key is included only when one is given, so a successful launch carries just
     * launched.
     */
    private static JSObject result(boolean launched, String reason) {
        JSObject data = new JSObject();
        data.put("launched", launched);
        if (reason != null) data.put("reason", reason);
        return data;
    }
}
