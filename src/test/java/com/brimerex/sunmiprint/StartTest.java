/*
 * Checks MainActivity's start through Page: the login URL with its seconds timestamp, the user
 * agent suffix, the five JavaScript interfaces, the scripts run on page start and finish, and the
 * printer binding that closing releases. It also follows a print deep link from the page into
 * PrintActivity. Finally it calls SunmiPrinterService.bind directly under Robolectric's bind rules
 * to show the fallback to the explicit component and the retry loop.
 */
package com.brimerex.sunmiprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.brimerex.sunmiprint.standin.Page;
import com.brimerex.sunmiprint.standin.RecordingWebView;
import com.brimerex.sunmiprint.standin.StandInPrinter;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** The start, the deep link and the printer binding. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartTest {
    @Test
    public void startLoadsTheAppWithItsBridgesAndBindsThePrinter() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Page page = new Page(true);
        page.settle();
        String url = page.web.getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://tenant.example/login?v="));
        // The number after v= must lie within 5 seconds of the clock reading taken before the
        // start.
        assertTrue(url, Math.abs(Long.parseLong(url.substring(url.indexOf("v=") + 2)) - now) < 5);
        assertTrue(page.webView.getSettings().getUserAgentString().endsWith(" BrimeRexSunmi/1.0"));
        for (String name : new String[] {"SunmiBridge", "android", "SunmiDevice", "AndroidDiag", "BrimeRexUpdater"}) {
            assertNotNull(name, page.web.getJavascriptInterface(name));
        }
        // android and SunmiBridge are the same object under two names.
        assertTrue(page.web.getJavascriptInterface("android") == page.web.getJavascriptInterface("SunmiBridge"));
        assertTrue(SunmiPrinterService.getInstance().getService() == page.printer);
        page.step("page started");
        // On start the injection script runs first, then a script that refers to
        // window.AndroidDiag.reportError.
        assertEquals(SunmiPrinterJsBridge.injectionScript(), page.web.scripts.get(0));
        assertTrue(page.web.scripts.get(1).contains("window.AndroidDiag.reportError"));
        page.step("page finished");
        // Finishing the page runs the injection script again, as the last script.
        assertEquals(SunmiPrinterJsBridge.injectionScript(), page.web.getLastEvaluatedJavascript());
        page.close();
        assertNull(SunmiPrinterService.getInstance().getService());
    }

    @Test
    public void aDeepLinkOpenedByThePageIsPrintedByPrintActivity() throws Exception {
        Page page = new Page(true);
        // NO_WRAP keeps line breaks out of the base64 data parameter.
        String data = android.util.Base64.encodeToString(
            "{\"lines\":[{\"text\":\"LINKED\",\"align\":1}]}".getBytes("UTF-8"), android.util.Base64.NO_WRAP);
        String out = page.step("open sunmiprint://print?data=" + data);
        // Align 1 centres LINKED; the link starts PrintActivity, which Page runs until it
        // finishes.
        assertTrue(out, out.contains("paper|              LINKED\n"));
        assertTrue(out, out.contains("finished: com.brimerex.sunmiprint.PrintActivity"));
        // An intent link is kept to this app: a selector naming another app's component is dropped.
        out = page.step("open intent://print?data=" + data + "#Intent;scheme=sunmiprint;SEL;component=com.other/.Open;end");
        // The logged intent ends right after its data, so it carries no selector.
        assertTrue(out, out.contains("activity: android.intent.action.VIEW sunmiprint://print?data=" + data + "\n"));
        assertTrue(out, out.contains("finished: com.brimerex.sunmiprint.PrintActivity"));
        page.close();
    }

    @Test
    public void bindingFallsBackToTheComponentAndRetriesUntilTheServiceComes() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        StandInPrinter printer = new StandInPrinter();
        // The explicit component binds to the printer object, while a bind by the service's action
        // is refused.
        app.setComponentNameAndServiceForBindService(
            new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.WoyouService"), printer);
        app.declareActionUnbindable("woyou.aidlservice.jiuiv5.IWoyouService");
        SunmiPrinterService service = SunmiPrinterService.getInstance();
        service.bind(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getService() == printer);
        service.unbind(RuntimeEnvironment.getApplication());
        assertNull(service.getService());

        // Every bind now throws, and after 2.4 s of looper time spent retrying there is still no
        // service.
        app.setThrowInBindService(new SecurityException("not installed yet"));
        service.bind(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertNull(service.getService());
        app.setThrowInBindService(null);
        // Once binds stop throwing, 100 ms more is enough, so a retry falls due between 2.4 s and
        // 2.5 s after the bind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(service.getService() == printer);
        service.unbind(RuntimeEnvironment.getApplication());
    }
}
