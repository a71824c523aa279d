/*
 * Exercises BrimeRexUpdater through Page steps against a temp folder that UpdateServer serves. The
 * folder holds app-version.json plus an APK that aapt builds from the app's own manifest with a
 * chosen version code and package. The tests cover the available flag against the running
 * VERSION_CODE, HTTP errors passed to the page, the unknown-sources permission path ending in the
 * package installer, and the checks on the downloaded APK's code and package.
 */
package com.brimerex.sunmiprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brimerex.sunmiprint.standin.Page;
import com.brimerex.sunmiprint.standin.RecordingWebView;
import com.brimerex.sunmiprint.standin.UpdateServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** BrimeRexUpdater against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UpdateTest {
    /**
     * One above the running build, so advertising NEXT means an update.
     */
    private static final int NEXT = BuildConfig.VERSION_CODE + 1;

    private final Page page = new Page(true);
    private final Path folder = Files.createTempDirectory("update");

    /**
     * Only declares the exception that the createTempDirectory initialiser can throw.
     */
    public UpdateTest() throws Exception {}

    @After
    public void close() {
        page.close();
    }

    /** Serves app-version.json advertising code, with an APK that aapt makes from the app's manifest. */
    private void serve(int advertised, String apkCode, String apkPackage) throws Exception {
        Files.createDirectories(folder.resolve("android"));
        Files.writeString(folder.resolve("android/app-version.json"), "{\"versionCode\":" + advertised
            + ",\"versionName\":\"next\",\"apkUrl\":\"/android/app.apk\",\"message\":\"m\"}");
        // aapt packages the app's manifest and resources into a real APK whose version code and
        // package the install checks read. It needs aapt on the PATH and framework-res.apk at the
        // given path.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml",
            "-S", "src/main/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
            "--version-code", apkCode, "--replace-version", "--rename-manifest-package", apkPackage,
            "-F", folder.resolve("android/app.apk").toString()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        UpdateServer.serve(folder);
    }

    private String call(String step) throws Exception {
        return page.step("call BrimeRexUpdater." + step);
    }

    @Test
    public void checkForUpdateComparesTheServersCodeAndReportsHttpErrors() throws Exception {
        // The APK's code is 1 here, yet the check says available, because checkForUpdate compares
        // only the advertised versionCode.
        serve(NEXT, "1", "com.brimerex.sunmiprint");
        assertTrue(call("checkForUpdate c1").contains("(\"c1\",true,") );
        // The result object arrives JSON-escaped inside the answer script, hence the escaped
        // quotes.
        assertTrue(page.web.getLastEvaluatedJavascript().contains("\\\"available\\\":true"));
        serve(BuildConfig.VERSION_CODE, "1", "com.brimerex.sunmiprint");
        call("checkForUpdate c2");
        assertTrue(page.web.getLastEvaluatedJavascript().contains("\\\"available\\\":false"));

        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        // The update host now reaches a server that answers 500 to every path.
        UpdateServer.route("pos-host.example", "http://127.0.0.1:" + failing.getAddress().getPort());
        try {
            assertTrue(call("checkForUpdate c3").contains(
                "(\"c3\",false,\"Could not check for updates: server returned HTTP 500\")"));
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void installUpdateAsksForThePermissionThenDownloadsAndOpensTheInstaller() throws Exception {
        serve(NEXT, String.valueOf(NEXT), "com.brimerex.sunmiprint");
        String out = call("installUpdate i1");
        // Without the install permission, the updater opens the unknown-sources settings for this
        // package and still resolves 'started'.
        assertTrue(out, out.contains("activity: android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.brimerex.sunmiprint"));
        assertTrue(out, out.contains("(\"i1\",true,\"started\")"));
        // Once the permission is granted and MainActivity resumes, the APK is downloaded and
        // opened by its FileProvider URI.
        out = page.step("grant-installs");
        assertTrue(out, out.contains("download: https://pos-host.example/android/app.apk done\n"
            + "activity: android.intent.action.VIEW content://com.brimerex.sunmiprint.fileprovider/updates/brimerex-update.apk"
            + " type application/vnd.android.package-archive\n"));
    }

    @Test
    public void anApkThatIsNotNewerIsSkippedAndAnotherPackagesIsDeleted() throws Exception {
        shadowOf(page.app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The server advertises NEXT but the APK holds the current code, so the install stops with
        // a toast.
        serve(NEXT, String.valueOf(BuildConfig.VERSION_CODE), "com.brimerex.sunmiprint");
        String out = call("installUpdate i1");
        assertTrue(out, out.contains("toast: You already have the latest version."));
        assertFalse(out, out.contains("activity:"));
        // Afterwards checkForUpdate reports nothing available, even though the server still
        // advertises NEXT.
        call("checkForUpdate c1");
        assertTrue(page.web.getLastEvaluatedJavascript().contains("\\\"available\\\":false"));

        serve(NEXT + 1, String.valueOf(NEXT + 1), "com.other.app");
        out = call("installUpdate i2");
        assertTrue(out, out.contains("toast: Downloaded file is not an update for this app."));
        assertFalse(out, out.contains("activity:"));
        // The APK of another package is deleted from the app's Download folder.
        assertFalse(new File(page.app.getExternalFilesDir("Download"), "brimerex-update.apk").exists());
    }
}
