/*
 * Host stand-in for the system WebView (Robolectric has no WebView provider): Robolectric's own
 * shadow, plus what a real WebView does that the app relies on. Each loadUrl is answered with the
 * page-load callbacks on the current WebViewClient (onPageStarted, onPageCommitVisible,
 * onPageFinished), and a visual-state callback completes once the page has drawn. Setting
 * `broken` makes the WebView fail to build, as a broken WebView install does.
 */
package com.belvonor.game.host;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadow.api.Shadow;

@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    public static volatile boolean broken;

    @RealObject private WebView webView;

    @Implementation
    protected void __constructor__(Context context, AttributeSet attrs) {
        if (broken) throw new AndroidRuntimeException("Failed to load WebView provider: No WebView installed");
        Shadow.invokeConstructor(WebView.class, webView,
                ClassParameter.from(Context.class, context), ClassParameter.from(AttributeSet.class, attrs));
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        pageLoad(url);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        pageLoad(url);
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }

    private void pageLoad(String url) {
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client == null) return;
            client.onPageStarted(webView, url, null);
            client.onPageCommitVisible(webView, url);
            client.onPageFinished(webView, url);
        });
    }
}
