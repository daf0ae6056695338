package com.dravanex.taste.harness;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The WebView's shadow, recording every script the app sends to the page (Robolectric's WebView runs no JavaScript).
 */
@Implements(WebView.class)
public class PageRecorder extends ShadowWebView {
    public static final List<String> SENT = new ArrayList<>();
    /** The callback of the last script evaluated, for a test to answer as the page's script would. */
    public static ValueCallback<String> lastCallback;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url != null && url.startsWith("javascript:")) {
            SENT.add(url.substring("javascript:".length()));
        }
        super.loadUrl(url);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SENT.add(script);
        lastCallback = callback;
    }
}
