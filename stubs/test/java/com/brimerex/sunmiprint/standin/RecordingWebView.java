/*
 * Part of the start's stand-in for the web page: Robolectric's WebView shadow keeps only the last
 * script that the app evaluated, so this one also keeps them all, in order, as a page receives them.
 */
package com.brimerex.sunmiprint.standin;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // Passing the script on to ShadowWebView still keeps its last-script record.
        super.evaluateJavascript(script, callback);
    }
}
