/*
 * Hosts the web app in a full-screen WebView, exposes printer, device-info, diagnostic and updater
 * objects to page script, and covers the WebView with a Retry panel when a load fails, hangs or
 * renders nothing. Control runs through the WebViewClient callbacks: onPageStarted resets the
 * per-load state and arms a load timeout, and onPageFinished cancels it and arms a delayed render
 * probe. Network and HTTP errors, the JS diagnostic bridge and both timers all converge on
 * showError. The flags pageLoaded, errorShown and loadFailed plus the recentConsole buffer are the
 * state these paths share. showError draws at most once per attempt, until hideError or a new page
 * start clears errorShown.
 */
package com.brimerex.sunmiprint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Boots the Sunmi shell: binds the AIDL printer service, loads the
 * web app in a full-screen WebView, and bridges print jobs to the
 * printer.
 *
 * Error-screen architecture: every fatal path funnels through
 * {@link #showError(String)}, which paints a full-screen error
 * panel over the WebView. The 15-second {@link #loadWatchdog} posted in
 * {@code onPageStarted()} triggers the same panel if onPageFinished hasn't
 * cancelled it, so the screen can never sit on a blank WebView.
 */
public class MainActivity extends Activity {

    /**
     * Hooks window errors, unhandled promise rejections and
     * console.error / console.warn into window.AndroidDiag.
     */
    private static final String ERROR_CAPTURE_SCRIPT =
        "(function(){if(window.__ANDROID_ERR_HOOKED__)return;"
        + "window.__ANDROID_ERR_HOOKED__=true;"
        + "window.addEventListener('error',function(e){try{window.AndroidDiag&&window.AndroidDiag.reportError('JS error: '+(e&&e.message?e.message:String(e)));}catch(_){}});"
        + "window.addEventListener('unhandledrejection',function(e){try{var r=e&&e.reason;"
        + "var msg=r&&r.message?r.message:String(r);"
        + "window.AndroidDiag&&window.AndroidDiag.reportError('Unhandled promise rejection: '+msg);"
        + "}catch(_){}});"
        + "try{var _ce=console.error,_cw=console.warn;"
        + "console.error=function(){try{window.AndroidDiag&&window.AndroidDiag.logConsole('[error] '+Array.prototype.slice.call(arguments).join(' '));}catch(_){}return _ce.apply(console,arguments);};"
        + "console.warn=function(){try{window.AndroidDiag&&window.AndroidDiag.logConsole('[warn] '+Array.prototype.slice.call(arguments).join(' '));}catch(_){}return _cw.apply(console,arguments);};"
        + "}catch(_){}})();";

    /** How long before we assume the page is hung and show the error screen. */
    private static final long LOAD_TIMEOUT_MS = 15_000L;

    /**
     * After the page finishes loading, wait this many ms and probe
     * document.body.innerText.length. If it's <= 0, nothing rendered —
     * show the error panel.
     */
    private static final long RENDER_CHECK_DELAY_MS = 6_000L;

    /**
     * Run by the render check to detect "page loaded but blank".
     * Returns the trimmed innerText length, or -1 if the probe fails.
     */
    private static final String RENDER_PROBE_SCRIPT =
        "(function(){try{return (document.body && document.body.innerText || '').trim().length;}catch(e){return -1;}})();";

    private WebView webView;
    private SunmiPrinterJsBridge printerBridge;
    private SunmiDeviceInfo deviceInfo;
    private AppUpdateChecker updateChecker;
    private FrameLayout errorOverlay;
    /**
     * Set once in onCreate to the login URL with its cache-bust query; reload strips everything
     * from its '?' onward and appends a fresh one.
     */
    private String startUrl;

    /** True once the current page load has finished. */
    private boolean pageLoaded = false;
    /** True once showError has been called for the current page load attempt. */
    private boolean errorShown = false;
    /** True once the main frame of the current page load failed with a network or HTTP error. */
    private boolean loadFailed = false;
    /**
     * Both timers post on the main looper, the same thread the WebViewClient callbacks run on, so
     * posting, removing and running them never overlap.
     */
    private final Handler loadWatchdog = new Handler(Looper.getMainLooper());
    /**
     * Runs LOAD_TIMEOUT_MS after onPageStarted; onPageFinished and showError normally remove it
     * first, and the pageLoaded check keeps it from painting over a page that did finish.
     */
    private final Runnable loadTimeoutRunnable = () -> {
        if (!pageLoaded) {
            showError("Taking too long to load. Check your connection.");
        }
    };
    /**
     * Held in a field so the exact instance that was posted can be passed to removeCallbacks; a
     * new method reference at each call would not match the queued one.
     */
    private final Runnable renderCheckRunnable = this::checkRendered;

    /** Rolling buffer of the most recent JS console messages / uncaught
     *  errors. Appended to the diagnostic suffix on the error screen. */
    private final List<String> recentConsole =
        new CopyOnWriteArrayList<>();

    /**
     * Called from the JavaScript-bridge methods while onPageStarted clears the list on the UI
     * thread, and the copy-on-write list lets these run without locking. Null and empty messages
     * are dropped. Trace: with 5 entries, a sixth call removes the oldest and then adds, so the
     * list never exceeds 5; a 200-character message is stored as its first 160 characters.
     */
    private void recordDiag(String msg) {
        if (msg == null || msg.isEmpty()) return;
        // Keep only the latest few entries; each truncated to 160 chars so
        // the error panel still fits on screen.
        if (recentConsole.size() > 4) recentConsole.remove(0);
        recentConsole.add(msg.length() > 160 ? msg.substring(0, 160) : msg);
    }

    /**
     * Produces the tail of every error message: the WebView's current URL, or "unknown" when there
     * is none, then the app version, then each buffered console line on its own "- " row.
     */
    private String buildDiagSuffix() {
        StringBuilder sb = new StringBuilder();
        String u = webView != null ? webView.getUrl() : null;
        sb.append("\n\nurl: ").append(u != null ? u : "unknown");
        sb.append("\napp v").append(BuildConfig.VERSION_NAME);
        if (!recentConsole.isEmpty()) {
            sb.append("\n\nrecent console:");
            for (String m : recentConsole) sb.append("\n- ").append(m);
        }
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("BrimeRex",
            "MainActivity v=" + BuildConfig.VERSION_NAME + " code=" + BuildConfig.VERSION_CODE
            + " UA-suffix=BrimeRexSunmi/1.0 url=https://tenant.example");

        // Enable Chrome DevTools inspection (chrome://inspect) of the WebView in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        // Bind the printer service while the page loads in parallel.
        SunmiPrinterService.getInstance().bind(this);

        // The WebView stays in the layout for the activity's whole life; errors only change the
        // overlay's visibility, never remove or replace the WebView.
        webView = new WebView(this);
        webView.setBackgroundColor(android.graphics.Color.WHITE);

        // Outer FrameLayout holds the WebView + a hidden error overlay on
        // top. WebView always exists; error panel paints over it.
        FrameLayout rootContainer = new FrameLayout(this);
        rootContainer.addView(webView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        errorOverlay = buildErrorOverlay();
        errorOverlay.setVisibility(View.GONE);
        // Added after the WebView, so in the FrameLayout the overlay draws on top of it whenever
        // it is VISIBLE.
        rootContainer.addView(errorOverlay, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(rootContainer);

        // All settings are applied before the loadUrl at the end of onCreate, so the first page
        // already runs with them; JavaScript must be enabled for the injected scripts and the
        // registered interfaces to work.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(true);

        // Tag the user agent once so the web app can recognise this shell.
        String ua = settings.getUserAgentString();
        // The contains check keeps the suffix from being appended a second time if the user agent
        // already carries it.
        if (ua != null && !ua.contains("BrimeRexSunmi")) {
            settings.setUserAgentString(ua + " BrimeRexSunmi/1.0");
        }

        // Bridge printer + device info into the page.
        printerBridge = new SunmiPrinterJsBridge(webView);
        deviceInfo = new SunmiDeviceInfo(this);
        // Interfaces are registered before the first loadUrl so they already exist when the first
        // page loads.
        webView.addJavascriptInterface(printerBridge, "SunmiBridge");
        webView.addJavascriptInterface(deviceInfo, "SunmiDevice");
        // Same printer bridge, also reachable as window.android.
        webView.addJavascriptInterface(printerBridge, "android");
        // Diagnostic bridge: JS in the page calls window.AndroidDiag.reportError(msg)
        // when window.onerror or an unhandled-rejection handler fires. We
        // log to logcat and record it; while the page is still loading we
        // also surface the error panel with the recorded messages.
        webView.addJavascriptInterface(new DiagBridge(), "AndroidDiag");
        // Updater exposed to the page as window.BrimeRexUpdater.
        updateChecker = new AppUpdateChecker(this, webView);
        // The updater also receives the WebView and gets onResume and dispose calls from this
        // activity's lifecycle.
        webView.addJavascriptInterface(updateChecker, AppUpdateChecker.JS_NAME);

        webView.setWebChromeClient(new WebChromeClient());

        // The watchdogs, flag resets, error routing and link interception below all live in this
        // one client.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Inject the printer bridge shim on every top-level page load.
                view.evaluateJavascript(SunmiPrinterJsBridge.injectionScript(), null);
                // Cancel the timeout + render-check watchdogs, then ARM a
                // new render check. If the page stays empty past the delay
                // we paint the retry panel instead of leaving users with
                // a blank WebView. The panel of a failed load stays: the
                // WebView finishes its own error page after the failure.
                pageLoaded = true;
                loadWatchdog.removeCallbacks(loadTimeoutRunnable);
                if (!loadFailed) hideError();
                loadWatchdog.removeCallbacks(renderCheckRunnable);
                loadWatchdog.postDelayed(renderCheckRunnable, RENDER_CHECK_DELAY_MS);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Same bridge install here as in onPageFinished, so it is
                // available as early as possible in the load.
                view.evaluateJavascript(SunmiPrinterJsBridge.injectionScript(), null);
                // Inject the diagnostic hook early so that errors raised
                // while the page's own scripts start up are caught.
                view.evaluateJavascript(ERROR_CAPTURE_SCRIPT, null);
                // Fresh navigation — reset the once-only retry flag AND the
                // diagnostic buffer so the error panel shows only messages
                // from THIS attempt, not leftovers from a prior one.
                pageLoaded = false;
                errorShown = false;
                loadFailed = false;
                recentConsole.clear();
                // Both timers are removed before re-arming so at most one of each is pending; a
                // redirect that starts a new page restarts the full 15-second window.
                loadWatchdog.removeCallbacks(loadTimeoutRunnable);
                loadWatchdog.removeCallbacks(renderCheckRunnable);
                loadWatchdog.postDelayed(loadTimeoutRunnable, LOAD_TIMEOUT_MS);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Main-frame network errors only — sub-resource failures
                // should not trigger the full error screen.
                if (request != null && !request.isForMainFrame()) return;
                // A null request passes the check above and is treated as the main frame here,
                // whereas onReceivedHttpError returns on a null request. Setting loadFailed keeps
                // the panel up when onPageFinished later runs for the WebView's own error page.
                loadFailed = true;
                showError("Couldn't reach " + getString(R.string.app_name)
                    + ". Check your connection and try again.");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                if (request == null || !request.isForMainFrame()) return;
                // Example: a 502 response on the main document shows "Server error (502). Try
                // again." plus the diagnostic suffix.
                int code = errorResponse.getStatusCode();
                loadFailed = true;
                showError("Server error (" + code + "). Try again.");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both overloads route into handleUrl, so URL-based and request-based callbacks
                // handle intent links the same way.
                return handleUrl(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A missing request or URL becomes null, which handleUrl answers with false so the
                // WebView proceeds normally.
                String url = (request != null && request.getUrl() != null) ? request.getUrl().toString() : null;
                return handleUrl(view, url);
            }

            /**
             * Intercept intent:// and sunmiprint:// links and dispatch them
             * as intents restricted to this app instead of passing them to
             * the WebView, which can't resolve them.
             */
            private boolean handleUrl(WebView view, String url) {
                if (url == null) return false;
                if (url.startsWith("intent://") || url.startsWith("sunmiprint://")) {
                    try {
                        // URI_INTENT_SCHEME parses the action, data and extras encoded in the URL
                        // into an Intent.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component and selector and then pinning the package means
                        // the intent can only resolve to activities inside this app's own package.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.setPackage("com.brimerex.sunmiprint");
                        view.getContext().startActivity(intent);
                        // True tells the WebView the navigation was handled and must not be loaded
                        // as a page.
                        return true;
                    } catch (Exception e) {
                        Log.w("BrimeRex", "Failed to dispatch intent URL: " + url, e);
                        // On a parse or launch failure the URL is handed back to the WebView by
                        // returning false.
                        return false;
                    }
                }
                return false;
            }
        });

        // Append a cache-bust query param so the very first load always
        // bypasses any app-level cache.
        String baseUrl = "https://tenant.example";
        // The base has no trailing slash, so one is added before "login".
        if (!baseUrl.endsWith("/")) baseUrl += "/";
        // The parameter is the current time in whole seconds, e.g. 1,700,000,000,123 ms gives
        // v=1700000000, so loads within the same second share a value.
        startUrl = baseUrl + "login?v=" + (System.currentTimeMillis() / 1000);
        webView.loadUrl(startUrl);
    }

    /**
     * Fired RENDER_CHECK_DELAY_MS after onPageFinished to catch the case
     * where the HTML finished loading but nothing was rendered. An empty
     * body means zero rendered text — show the error panel with a Retry
     * button so the user has SOMETHING to act on.
     */
    private void checkRendered() {
        // Does nothing unless the current page has finished; onPageStarted also removes any queued
        // probe.
        if (webView == null || !pageLoaded) return;
        // evaluateJavascript returns the script's result as a JSON string on the UI thread, so a
        // number arrives as its digits, e.g. "0" or "42".
        webView.evaluateJavascript(RENDER_PROBE_SCRIPT, value -> {
            int len;
            // "null" counts as 0 and therefore as blank, while a result that is not a plain
            // integer is silently ignored.
            try { len = value == null || "null".equals(value) ? 0 : Integer.parseInt(value); }
            catch (NumberFormatException e) { return; }
            // Both an empty body (0) and the probe's -1 failure value show the panel.
            if (len <= 0) {
                String currentUrl = webView.getUrl();
                Log.e("BrimeRex", "Render check: page body has no visible text "
                    + RENDER_CHECK_DELAY_MS + "ms after load, startUrl=" + startUrl
                    + " currentUrl=" + currentUrl);
                showError("The app loaded but didn't render. Tap Retry.");
            }
        });
    }

    /**
     * Builds a white full-screen frame holding a centred vertical box with the message text above
     * a Retry button.
     */
    private FrameLayout buildErrorOverlay() {
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(android.graphics.Color.WHITE);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(android.view.Gravity.CENTER);
        // 32 dp converted to pixels, e.g. on a 2.0-density screen pad is 64 px and the button's
        // top margin below is 32 px.
        int pad = (int) (32 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);

        TextView body = new TextView(this);
        // The fixed text1 id lets showError find this TextView with findViewById without keeping a
        // field for it.
        body.setId(android.R.id.text1);
        body.setGravity(android.view.Gravity.CENTER);
        body.setTextColor(0xFF444444);
        body.setTextSize(14);
        box.addView(body, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button retry = new Button(this);
        retry.setText("Retry");
        // Hiding first clears errorShown; the reload's onPageStarted then resets the remaining
        // flags and the console buffer.
        retry.setOnClickListener(v -> {
            hideError();
            reload();
        });
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnLp.topMargin = pad / 2;
        box.addView(retry, btnLp);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = android.view.Gravity.CENTER;
        overlay.addView(box, lp);
        return overlay;
    }

    private void showError(String message) {
        // The timers are cancelled even when the panel is already up, so neither can fire later in
        // the same attempt.
        loadWatchdog.removeCallbacks(loadTimeoutRunnable);
        loadWatchdog.removeCallbacks(renderCheckRunnable);
        if (errorShown) return; // watchdog + onReceivedError can both fire for one page-load
        // Set on the calling thread before the UI work is queued, so a second call in the same
        // attempt returns at the check above.
        errorShown = true;
        // Append a diagnostic suffix (URL, app version, recent console
        // messages). Stays on-screen until Retry (which re-loads the
        // URL and resets the buffer in onPageStarted).
        final String fullMessage = message + buildDiagSuffix();
        // runOnUiThread runs immediately on the UI thread and otherwise posts, so the views are
        // only touched on the UI thread.
        runOnUiThread(() -> {
            TextView body = errorOverlay.findViewById(android.R.id.text1);
            if (body != null) body.setText(fullMessage);
            errorOverlay.setVisibility(View.VISIBLE);
        });
    }

    private void hideError() {
        // Clearing the flag lets the next failure paint the panel again.
        errorShown = false;
        runOnUiThread(() -> errorOverlay.setVisibility(View.GONE));
    }

    private void reload() {
        if (startUrl == null) return;
        // Stops any load still in progress before the new one starts.
        webView.stopLoading();
        // Fresh cache-bust param for every Retry; only the trailing query
        // string changes.
        String cacheBustParam = "v=" + (System.currentTimeMillis() / 1000);
        // Strip any existing query param before adding our own
        String base = startUrl.contains("?") ? startUrl.substring(0, startUrl.indexOf('?')) : startUrl;
        // Example: startUrl ".../login?v=100" loads as ".../login?v=<current seconds>"; startUrl
        // itself is never updated, and each Retry strips it again at '?'.
        webView.loadUrl(base + "?" + cacheBustParam);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded so the updater can act each time the activity returns to the foreground.
        if (updateChecker != null) updateChecker.onResume();
    }

    @Override
    protected void onDestroy() {
        // Timers are removed before the WebView is destroyed so neither runnable runs against it
        // afterwards.
        loadWatchdog.removeCallbacks(loadTimeoutRunnable);
        loadWatchdog.removeCallbacks(renderCheckRunnable);
        if (updateChecker != null) {
            // Nulled after dispose so a later onResume skips it through its null check.
            updateChecker.dispose();
            updateChecker = null;
        }
        // Pairs with the bind in onCreate.
        SunmiPrinterService.getInstance().unbind(this);
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history; at the first page, moveTaskToBack(true) sends the
        // task to the background even if this is not its root activity, instead of finishing.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            // Keep the activity alive on back press from the root page.
            moveTaskToBack(true);
        }
    }

    /** JS-to-Java error reporter attached as window.AndroidDiag. */
    private class DiagBridge {
        /**
         * JavascriptInterface methods are called on a WebView background thread, so logging and
         * recording happen here directly while the pageLoaded check and showError run on the UI
         * thread.
         */
        @JavascriptInterface
        public void reportError(String message) {
            Log.e("BrimeRex", "WebView JS error: " + message);
            MainActivity.this.recordDiag(message);
            runOnUiThread(() -> {
                // After the load, the page keeps working; a blank page still gets the
                // panel from the render check, with this error among the recorded lines.
                if (pageLoaded) return;
                loadWatchdog.removeCallbacks(renderCheckRunnable);
                showError("The app hit an error while loading. Tap Retry.");
            });
        }

        /**
         * console.error / console.warn mirror — logs go to Android logcat
         * AND into recentConsole so the error panel can show them.
         */
        @JavascriptInterface
        public void logConsole(String message) {
            // Unlike reportError, never shows the panel; these lines only appear when another path
            // shows it.
            Log.w("BrimeRex", "WebView console: " + message);
            MainActivity.this.recordDiag(message);
        }
    }
}
