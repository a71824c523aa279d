/*
 * Compares the version code built into the app with a remote JSON version file and, when page
 * script in a WebView asks, downloads and installs a newer APK. The check and install calls fetch
 * the status on background threads and send results back by evaluating a global callback function
 * in the WebView. Installs go through DownloadManager; a broadcast receiver waits for the enqueued
 * download to finish, then checks the archive's package name and version code before opening the
 * system installer with a FileProvider URI. When install permission is missing, the APK URL is
 * kept until onResume sees the permission granted. A version code that proves not to be newer is
 * saved in shared preferences, so later checks stop offering it.
 */
package com.brimerex.sunmiprint;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class AppUpdateChecker {
    static final String JS_NAME = "BrimeRexUpdater";

    private static final String TAG = "BrimeRexUpdate";
    private static final String PREFS = "app_update";
    /**
     * Holds one remote version code that fetchStatus never reports as available; it is written
     * only when a downloaded APK is not newer than this build.
     */
    private static final String KEY_SKIP_VERSION_CODE = "skip_version_code";
    private static final String APK_NAME = "brimerex-update.apk";

    private final Activity activity;
    private final WebView webView;
    /**
     * Stays -1 until the first enqueue; the receiver ignores completion broadcasts whose id
     * differs, so only the latest download can trigger an install.
     */
    private long downloadId = -1L;
    /**
     * Set only while a download waits for the install-unknown-apps permission, and cleared once
     * onResume or startDownload goes ahead with it.
     */
    private String pendingApkUrl;
    /**
     * The version code the server advertised for the last install request, saved as the skip code
     * if the downloaded archive turns out not to be newer.
     */
    private int pendingVersionCode = 0;
    private BroadcastReceiver downloadReceiver;
    /**
     * True from a successful enqueue until this download's completion broadcast or a failed start.
     * Volatile because the script bridge and worker threads read it while the UI thread writes it.
     */
    private volatile boolean busy = false;

    AppUpdateChecker(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Answers synchronously with a JSON string such as
     * {"versionCode":29934317,"versionName":"1.0.29934317"}, or "{}" if building the object
     * throws.
     */
    @JavascriptInterface
    public String getCurrentVersion() {
        try {
            return new JSONObject()
                    .put("versionCode", BuildConfig.VERSION_CODE)
                    .put("versionName", BuildConfig.VERSION_NAME)
                    .toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    @JavascriptInterface
    public void checkForUpdate(String callbackId) {
        // The network fetch runs on its own thread so the bridge call returns at once. The answer
        // arrives later through reply, either the status JSON or an error text.
        new Thread(() -> {
            try {
                UpdateStatus status = fetchStatus();
                reply(callbackId, true, status.toJson().toString());
            } catch (Exception e) {
                Log.w(TAG, "Update check failed", e);
                reply(callbackId, false, errorMessage(e, "Could not check for updates"));
            }
        }, "brimerex-update-check").start();
    }

    @JavascriptInterface
    public void installUpdate(String callbackId) {
        // A fast rejection that needs no network. Because fetchStatus takes time, busy is checked
        // again on the UI thread below.
        if (busy) {
            reply(callbackId, false, "An update is already downloading");
            return;
        }
        new Thread(() -> {
            try {
                UpdateStatus status = fetchStatus();
                if (!status.available) {
                    reply(callbackId, false, "You already have the latest version");
                    return;
                }
                // Recorded before the download starts so installDownloadedApk can save it as the
                // skip code.
                pendingVersionCode = status.latestCode;
                // startDownload shows toasts and may start an activity, so it runs on the UI
                // thread, where a call that came meanwhile may already have enqueued a download.
                activity.runOnUiThread(() -> {
                    String result = busy ? "An update is already downloading" : startDownload(status.apkUrl);
                    // A null result counts as success and is reported as "started". This includes
                    // the case where only the permission settings screen was opened and no
                    // download has begun yet.
                    reply(callbackId, result == null, result == null ? "started" : result);
                });
            } catch (Exception e) {
                Log.w(TAG, "Update install failed", e);
                reply(callbackId, false, errorMessage(e, "Could not start the update"));
            }
        }, "brimerex-update-install").start();
    }

    void onResume() {
        if (pendingApkUrl == null || pendingApkUrl.isEmpty()) return;
        // Resume a download that was waiting for the "install unknown apps" permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && activity.getPackageManager().canRequestPackageInstalls()) {
            // The field is cleared before the retry. If permission were withdrawn again,
            // startDownload would store the URL once more.
            String url = pendingApkUrl;
            pendingApkUrl = null;
            startDownload(url);
        }
    }

    /**
     * After this, completion broadcasts are no longer received, so a running download will not
     * lead to an install. Unregister errors, such as a receiver that was never registered, are
     * ignored.
     */
    void dispose() {
        if (downloadReceiver != null) {
            try {
                activity.unregisterReceiver(downloadReceiver);
            } catch (Exception ignored) {
            }
            downloadReceiver = null;
        }
    }

    /**
     * An update counts as available only if three things hold: the remote code is greater than the
     * built-in code, it differs from the skip code, and the APK URL is not empty. For example,
     * local 29934317, remote 29934318, skip 0 and URL "/u.apk" give true. A missing versionName
     * falls back to the code as text.
     */
    private UpdateStatus fetchStatus() throws Exception {
        JSONObject remote = fetchVersion();
        UpdateStatus status = new UpdateStatus();
        status.latestCode = remote.optInt("versionCode", 0);
        status.latestName = remote.optString("versionName", String.valueOf(status.latestCode));
        status.apkUrl = resolveApkUrl(remote.optString("apkUrl", ""));
        status.message = remote.optString("message", "");
        status.available = status.latestCode > BuildConfig.VERSION_CODE
                && status.latestCode != prefs().getInt(KEY_SKIP_VERSION_CODE, 0)
                && !status.apkUrl.isEmpty();
        Log.i(TAG, "Update status local=" + BuildConfig.VERSION_CODE
                + " remote=" + status.latestCode
                + " available=" + status.available);
        return status;
    }

    private void reply(String callbackId, boolean success, String message) {
        // Calls without a callback id get no answer at all.
        if (callbackId == null || callbackId.isEmpty()) return;
        // Both strings are JSON-quoted so they form valid script string literals, and the && guard
        // makes the call do nothing if the page has not defined the function.
        String js = "window.__brimerexUpdateResult&&window.__brimerexUpdateResult("
                + JSONObject.quote(callbackId) + "," + success + ","
                + JSONObject.quote(message) + ")";
        // reply runs on worker threads, but evaluateJavascript must be called on the WebView's UI
        // thread, so it is posted there.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    private static String errorMessage(Exception e, String fallback) {
        // For example, an exception message of "timeout" gives "Could not check for updates:
        // timeout".
        return e.getMessage() == null ? fallback : fallback + ": " + e.getMessage();
    }

    /**
     * Absolute http(s) URLs and the empty string come back unchanged. Relative paths are joined to
     * APP_URL with exactly one slash: a base ending in "/" plus "apk/a.apk" yields base +
     * "/apk/a.apk".
     */
    private static String resolveApkUrl(String apkUrl) {
        if (apkUrl.isEmpty() || apkUrl.startsWith("http://") || apkUrl.startsWith("https://")) {
            return apkUrl;
        }
        String base = BuildConfig.APP_URL;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + (apkUrl.startsWith("/") ? apkUrl : "/" + apkUrl);
    }

    private JSONObject fetchVersion() throws Exception {
        URL url = new URL(BuildConfig.UPDATE_URL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // The connect and read timeouts are 8 seconds each, so a stalled server makes the check
        // fail instead of hanging the worker thread.
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Cache-Control", "no-cache");
        try {
            int code = conn.getResponseCode();
            // Any status outside 200–299 is thrown as an error, so reply reports a message like
            // "server returned HTTP 404".
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("server returned HTTP " + code);
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                return new JSONObject(sb.toString());
            }
        } finally {
            // The connection is released in every case, including a failed status or a parse
            // error.
            conn.disconnect();
        }
    }

    /**
     * Returns null when the download was enqueued or deferred for permission, and otherwise an
     * error text for the page. It must run on the UI thread.
     */
    private String startDownload(String apkUrl) {
        try {
            // On Android 8 and later, sideloading needs a per-app permission. Without it, the
            // settings screen is opened and onResume finishes the job.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                pendingApkUrl = apkUrl;
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(settings);
                Toast.makeText(activity,
                        "Allow installs from " + activity.getString(R.string.app_name)
                                + ", then the update will continue automatically.",
                        Toast.LENGTH_LONG).show();
                return null;
            }
            pendingApkUrl = null;

            // Deletes any earlier file with the fixed name that installDownloadedApk reads, so
            // that file can only come from this download.
            File destDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (destDir != null) {
                File old = new File(destDir, APK_NAME);
                if (old.exists()) old.delete();
            }

            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return "Download service unavailable on this device";

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
            request.setTitle(activity.getString(R.string.app_name) + " update");
            request.setDescription("Downloading update…");
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalFilesDir(activity,
                    Environment.DIRECTORY_DOWNLOADS, APK_NAME);
            request.setMimeType("application/vnd.android.package-archive");

            // The receiver is registered before enqueueing so a very fast completion is not
            // missed; after the first time, the same receiver is reused.
            registerDownloadReceiver(dm);
            downloadId = dm.enqueue(request);
            // Set only after enqueue succeeds. The catch below clears it so a failed start does
            // not block retries.
            busy = true;
            Toast.makeText(activity, "Downloading update…", Toast.LENGTH_SHORT).show();
            return null;
        } catch (Exception e) {
            Log.w(TAG, "Download failed", e);
            busy = false;
            return errorMessage(e, "Download failed");
        }
    }

    /**
     * The completion broadcast comes from the system download provider, another process. On
     * Android 13 and later, the receiver must therefore be registered with an explicit exported
     * flag.
     */
    private void registerDownloadReceiver(DownloadManager dm) {
        if (downloadReceiver != null) return;
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                if (id != downloadId) return;
                // Cleared on any finish for this id, whether it succeeded or failed, so the user
                // can try again.
                busy = false;
                boolean ok = false;
                // If the row or the status column is missing, status becomes -1, which counts as a
                // failure.
                try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id))) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = statusIdx >= 0
                                ? cursor.getInt(statusIdx) : -1;
                        ok = status == DownloadManager.STATUS_SUCCESSFUL;
                    }
                }
                if (!ok) {
                    activity.runOnUiThread(() -> Toast.makeText(activity,
                            "Update download failed", Toast.LENGTH_LONG).show());
                    return;
                }
                // Installing shows toasts and starts an activity, so it is moved to the UI thread.
                activity.runOnUiThread(AppUpdateChecker.this::installDownloadedApk);
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(downloadReceiver, filter);
        }
    }

    private void installDownloadedApk() {
        File destDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (destDir == null) {
            Toast.makeText(activity, "Download folder unavailable", Toast.LENGTH_LONG).show();
            return;
        }
        File apk = new File(destDir, APK_NAME);
        if (!apk.exists()) {
            Toast.makeText(activity, "APK file missing after download", Toast.LENGTH_LONG).show();
            return;
        }
        // An archive from another package is deleted and never handed to the installer.
        if (!isPackageOfThisApp(apk)) {
            Log.w(TAG, "Downloaded APK does not belong to " + activity.getPackageName());
            apk.delete();
            Toast.makeText(activity,
                    "Downloaded file is not an update for this app.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        long downloadedCode = archiveVersionCode(apk);
        // -1 means the version could not be read, and the install still goes ahead. For example,
        // an archive with code 29934317 against local 29934317 is rejected, and the advertised
        // code is saved so the next check reports no update.
        if (downloadedCode >= 0 && downloadedCode <= BuildConfig.VERSION_CODE) {
            Log.w(TAG, "Downloaded APK code=" + downloadedCode
                    + " is not newer than local=" + BuildConfig.VERSION_CODE);
            prefs().edit().putInt(KEY_SKIP_VERSION_CODE, pendingVersionCode).apply();
            apk.delete();
            Toast.makeText(activity,
                    "You already have the latest version.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // The authority must match a FileProvider configured for this app's package, or
            // getUriForFile throws and the fallback toast is shown.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", apk);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the installer open the content URI. The catch points the user to
            // the completion notification that the download request turned on.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        } catch (Exception e) {
            Log.e(TAG, "Install intent failed", e);
            Toast.makeText(activity,
                    "Downloaded. Open the notification to install.", Toast.LENGTH_LONG).show();
        }
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    private boolean isPackageOfThisApp(File apk) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
            // An archive that cannot be parsed yields null info and counts as foreign.
            return info != null && activity.getPackageName().equals(info.packageName);
        } catch (Exception e) {
            Log.w(TAG, "Could not read downloaded APK package", e);
            return false;
        }
    }

    private long archiveVersionCode(File apk) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
            if (info == null) return -1L;
            // Android 9 and later give the full long version code, while older releases only have
            // the int field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
        } catch (Exception e) {
            Log.w(TAG, "Could not read downloaded APK version", e);
            return -1L;
        }
    }

    /**
     * Holds one parsed remote status. toJson leaves out apkUrl, so the page sees versions, the
     * message and availability but not the download location.
     */
    private static final class UpdateStatus {
        int latestCode;
        String latestName;
        String apkUrl;
        String message;
        boolean available;

        JSONObject toJson() throws Exception {
            return new JSONObject()
                    .put("currentVersionCode", BuildConfig.VERSION_CODE)
                    .put("currentVersionName", BuildConfig.VERSION_NAME)
                    .put("latestVersionCode", latestCode)
                    .put("latestVersionName", latestName)
                    .put("message", message)
                    .put("available", available);
        }
    }
}
