/*
 * Opens a web link outside the app. open accepts only http or https URLs and tries each listed
 * package in order with an ACTION_VIEW intent bound to that package. The first package that starts
 * resolves the call with its name; if none start, the system's default handler is tried. The call
 * is rejected with BAD_URL or NO_BROWSER.
 */
package com.belvonor.game;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

@CapacitorPlugin(name = "ExternalLink")
public class ExternalLinkPlugin extends Plugin {
    /**
     * Opens an http(s) URL in the first package from {@code apps} that accepts it,
     * else in the default browser, and reports which one opened it.
     */
    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url", "");
        if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
            call.reject("BAD_URL");
            return;
        }
        Uri uri = Uri.parse(url);
        JSArray apps = call.getArray("apps", new JSArray());
        for (int i = 0; i < apps.length(); i++) {
            try {
                String app = apps.getString(i);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(app).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
                call.resolve(opened(app));
                return;
            } catch (ActivityNotFoundException | JSONException | SecurityException ignored) {
                // Try the next package.
            }
        }
        try {
            // With no package set, the system picks the handler, yet the result still reports
            // "browser".
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            call.resolve(opened("browser"));
        } catch (ActivityNotFoundException ignored) {
            call.reject("NO_BROWSER");
        }
    }

    private static JSObject opened(String app) {
        JSObject out = new JSObject();
        out.put("openedBy", app);
        return out;
    }
}
