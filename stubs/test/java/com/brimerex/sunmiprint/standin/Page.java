/*
 * The start's stand-in for all that surrounds the app on a terminal: it plays the web page, the
 * user and Android's part around MainActivity (Robolectric plays Android itself), with the
 * stand-in printer registered for the printer service's binding. Each step is one thing the page
 * or the user does; what came back is returned as text.
 */
package com.brimerex.sunmiprint.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brimerex.sunmiprint.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

public final class Page {
    static final String PRINTER_PACKAGE = "woyou.aidlservice.jiuiv5";

    public final StandInPrinter printer = new StandInPrinter();
    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> main;
    public final WebView webView;
    public final RecordingWebView web;
    private final ViewGroup root;
    private String errorSeen;
    private int paperSeen;
    private int scriptsSeen;
    private int toastsSeen;
    private int downloadsSeen;
    private String urlSeen;

    /** Starts MainActivity; without the printer installed, each bind to its service is refused. */
    public Page(boolean printerInstalled) {
        ComponentName service = new ComponentName(PRINTER_PACKAGE, PRINTER_PACKAGE + ".WoyouService");
        if (printerInstalled) {
            shadowOf(app).setComponentNameAndServiceForBindService(service, printer);
        } else {
            shadowOf(app).declareActionUnbindable(PRINTER_PACKAGE + ".IWoyouService");
            shadowOf(app).declareComponentUnbindable(service);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup();
        root = (ViewGroup) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) root.getChildAt(0);
        web = Shadow.extract(webView);
    }

    /** Closes the app: MainActivity is destroyed and lets go of the printer service. */
    public void close() {
        main.pause().stop().destroy();
    }

    public String step(String line) throws Exception {
        String[] words = line.trim().split(" +");
        String said = "";
        switch (words[0]) {
            case "call":
                said = call(words);
                break;
            case "open":
                open(words[1]);
                break;
            case "serve":
                UpdateServer.serve(Path.of(words[1]));
                break;
            case "page":
                page(words);
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
                break;
            case "render":
                // The page answers the app's last script that waits for an answer: the render probe.
                if (web.getLastEvaluatedJavascriptCallback() == null) said = "no script waits for an answer\n";
                else web.getLastEvaluatedJavascriptCallback().onReceiveValue(words[1]);
                break;
            case "tap":
                said = tap(root, line.trim().substring(4)) ? "" : "no button " + line.trim().substring(4) + "\n";
                break;
            case "back":
                int backs = web.getGoBackInvocations();
                main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                if (web.getGoBackInvocations() > backs) said = "went back to " + webView.getUrl() + "\n";
                if (shadowOf(main.get()).isTaskMovedToBack()) said += "task moved to back\n";
                break;
            case "grant-installs":
                // The user allows installs in the settings screen and comes back to the app.
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                // Only a pause and a resume are replayed here; Android would also stop and restart
                // MainActivity while the settings screen covers it.
                main.pause().resume();
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
        return said + settle();
    }

    /** The page calls a method that the app marked @JavascriptInterface on an object it registered. */
    private String call(String[] words) throws Exception {
        int dot = words[1].indexOf('.');
        String name = words[1].substring(0, dot);
        Object bridge = web.getJavascriptInterface(name);
        if (bridge == null) return "no interface " + name + "\n";
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(words[1].substring(dot + 1))
                    || !method.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0; i < args.length && i + 2 < words.length; i++) {
                String word = words[i + 2];
                args[i] = word.startsWith("@") ? Files.readString(Path.of(word.substring(1))).strip() : word;
            }
            method.setAccessible(true);
            Object result = method.invoke(bridge, args);
            return method.getReturnType() == void.class ? "" : "returned: " + result + "\n";
        }
        return "no method " + words[1] + "\n";
    }

    /** The page navigates: the app's WebViewClient decides, else the WebView loads the URL. */
    private void open(String url) {
        if (!web.getWebViewClient().shouldOverrideUrlLoading(webView, request(url, true))) {
            webView.loadUrl(url);
        }
    }

    /** The WebView reports on the current page's load through the app's WebViewClient. */
    private void page(String[] words) {
        WebViewClient client = web.getWebViewClient();
        String url = webView.getUrl();
        switch (words[1]) {
            case "started":
                web.pushEntryToHistory(url);
                client.onPageStarted(webView, url, null);
                break;
            case "finished":
                client.onPageFinished(webView, url);
                break;
            case "error":
                // Every error step reports a host lookup failure whatever the cause, where a
                // WebView passes the actual error.
                client.onReceivedError(webView, request(url, true), new WebResourceError() {
                    @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                    @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                });
                break;
            case "http":
                client.onReceivedHttpError(webView, request(url, true), new WebResourceResponse(
                    "text/html", "utf-8", Integer.parseInt(words[2]), "HTTP error", Map.of(), null));
                break;
            default:
                throw new IllegalArgumentException("unknown page step: " + words[1]);
        }
    }

    /** The user taps the button on screen that shows text. */
    private static boolean tap(View view, String text) {
        if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    public static WebResourceRequest request(String url, boolean mainFrame) {
        // This request is always a GET with no headers, never a redirect and always with a
        // gesture; a WebView reports each of these for the actual navigation.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Runs the main looper until the app has gone quiet (no app code left running on another
     * thread and nothing new for a moment), running each activity of this app that it started, and
     * returns what came back meanwhile.
     */
    public String settle() throws Exception {
        StringBuilder out = new StringBuilder();
        long quietSince = System.nanoTime();
        long deadline = quietSince + Duration.ofSeconds(90).toNanos();
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            int before = out.length();
            report(out);
            downloads(out);
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) run(started, out);
            if (out.length() != before || appBusy()) {
                quietSince = System.nanoTime();
            } else if (System.nanoTime() - quietSince > Duration.ofMillis(300).toNanos()) {
                break;
            }
            Thread.sleep(20);
        }
        return out.toString();
    }

    private void report(StringBuilder out) {
        List<String> paper = printer.paper();
        for (; paperSeen < paper.size(); paperSeen++) out.append("paper| ").append(paper.get(paperSeen)).append('\n');
        for (; scriptsSeen < web.scripts.size(); scriptsSeen++) {
            String script = web.scripts.get(scriptsSeen);
            out.append("js: ").append(script.length() > 400
                ? script.substring(0, 120) + "… (" + script.length() + " chars)" : script).append('\n');
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            out.append("toast: ").append((String) ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text")).append('\n');
        }
        String url = web.getLastLoadedUrl();
        if (url != null && !url.equals(urlSeen)) out.append("loaded: ").append(urlSeen = url).append('\n');
        View overlay = root.getChildAt(1);
        String error = overlay.getVisibility() != View.VISIBLE ? null
            : ((TextView) overlay.findViewById(android.R.id.text1)).getText().toString();
        if (!Objects.equals(error, errorSeen)) {
            out.append(error == null ? "error screen hidden\n" : "error screen: " + error.replace("\n", "\n  ") + "\n");
            errorSeen = error;
        }
    }

    /**
     * Android's download service: each download that the app enqueued is fetched from its URI into
     * its destination, marked successful (failed on an HTTP error), and its completion broadcast.
     */
    private void downloads(StringBuilder out) {
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Here each download runs synchronously, only when settle polls, and its broadcast id is
        // the request's index. Android's download service fetches in the background and broadcasts
        // the id that enqueue returned.
        for (; downloadsSeen < manager.getRequestCount(); downloadsSeen++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(downloadsSeen));
            boolean ok;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
                ok = connection.getResponseCode() < 400;
                if (ok) {
                    Path destination = Path.of(request.getDestination().getPath());
                    Files.createDirectories(destination.getParent());
                    try (InputStream in = connection.getInputStream()) {
                        Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
                    }
                    // Robolectric keeps each archive it parsed by path; a device reads the new file.
                    ((Map<?, ?>) ReflectionHelpers.getStaticField(ApkAssetsCache.class, "cachedApkAssetsPtrs")).clear();
                }
            } catch (IOException e) {
                ok = false;
            }
            request.setStatus(ok ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            out.append("download: ").append(request.getUri()).append(ok ? " done\n" : " failed\n");
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) downloadsSeen));
        }
    }

    /** An activity that the app started: shown, and run until it finishes when it is this app's. */
    private void run(Intent intent, StringBuilder out) throws Exception {
        out.append("activity: ").append(intent.getAction()).append(' ').append(intent.getDataString());
        if (intent.getType() != null) out.append(" type ").append(intent.getType());
        if (intent.getSelector() != null) out.append(" selector ").append(intent.getSelector().toUri(0));
        out.append('\n');
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // A resolved activity of another app is only logged here, where Android would start it.
        if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) return;
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
            Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
        for (int i = 0; i < 1000 && !controller.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            report(out);
            Thread.sleep(10);
        }
        controller.pause().stop().destroy();
        out.append("finished: ").append(info.activityInfo.name).append('\n');
    }

    /** True while app code runs on a thread other than this one (a print, a check, a download). */
    private static boolean appBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName().startsWith("com.brimerex.sunmiprint.")
                        && !frame.getClassName().startsWith("com.brimerex.sunmiprint.standin.")) return true;
            }
        }
        return false;
    }
}
