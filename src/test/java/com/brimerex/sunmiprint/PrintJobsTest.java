/*
 * Calls the SunmiBridge object directly, as the page would, and reads through Page.settle what
 * reached the printer's paper and the scripts sent back to the page. Each call carries an id that
 * comes back in a _resolve or _reject script, which is how results are matched to calls.
 */
package com.brimerex.sunmiprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.brimerex.sunmiprint.standin.Page;
import com.brimerex.sunmiprint.standin.RecordingWebView;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What the page asks of SunmiBridge and SunmiDevice, down to the printer's paper. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PrintJobsTest {
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAMAAAACCAIAAAASFvFNAAAAC0lEQVR4nGNgwAQAABQAAX3+Hu4AAAAASUVORK5CYII=";

    /**
     * Not final, because the readiness test swaps in a Page whose printer can't be bound; bridge
     * still points at the first Page's object.
     */
    private Page page = new Page(true);
    private final SunmiPrinterJsBridge bridge = (SunmiPrinterJsBridge) page.web.getJavascriptInterface("SunmiBridge");

    @After
    public void close() {
        page.close();
    }

    @Test
    public void printTicketReachesThePaperAndResolves() throws Exception {
        // Expected paper: the total right-aligned, the two columns at widths 20 and 12 on one
        // line, and the feed as an empty line.
        bridge.printTicket("{\"lines\":[{\"text\":\"Total 9.50\",\"align\":2},"
            + "{\"columns\":[\"Tea\",\"2\"],\"widths\":[20,12],\"aligns\":[0,2]},{\"feed\":1}]}", "t1");
        String out = page.settle();
        assertTrue(out, out.contains("paper|                       Total 9.50\npaper| Tea                            2\npaper| \n"));
        assertTrue(out, out.contains("_resolve(\"t1\",'ok')"));

        // Without lines, the payload is rejected with JSONException's own message; text that isn't
        // JSON rejects with whatever the parser says.
        bridge.printTicket("{\"kind\":\"ticket\"}", "t2");
        assertTrue(page.settle().contains("_reject(\"t2\",\"No value for lines\")"));
        bridge.printTicket("not json", "t3");
        assertTrue(page.settle().contains("_reject(\"t3\","));
    }

    @Test
    public void printReportPrintsNoLogoAndRefusesANewerVersion() throws Exception {
        // A report skips the logo even when logoBase64 is given.
        bridge.printReport("{\"logoBase64\":\"" + PNG + "\",\"lines\":[{\"text\":\"Z REPORT\"}]}", "r1");
        String out = page.settle();
        assertTrue(out, out.contains("paper| Z REPORT\n"));
        assertFalse(out, out.contains("[bitmap"));
        assertTrue(out, out.contains("_resolve(\"r1\",'ok')"));

        bridge.printReport("{\"version\":4,\"lines\":[]}", "r2");
        assertTrue(page.settle().contains("_reject(\"r2\",\"Unsupported payload version 4\")"));
    }

    @Test
    public void aWarmedLogoIsDownloadedOnceAndPrintedCentred() throws Exception {
        AtomicInteger downloads = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back for the URL; the counter
        // shows how often the logo was fetched.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", exchange -> {
            downloads.incrementAndGet();
            byte[] png = Base64.decode(PNG, Base64.DEFAULT);
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png";
            // A null base64 argument falls through to the URL.
            bridge.warmLogo(null, url);
            page.settle();
            assertEquals(1, downloads.get());
            bridge.printTicket("{\"logoUrl\":\"" + url + "\",\"lines\":[{\"text\":\"Hi\"}]}", "t1");
            String out = page.settle();
            assertTrue(out, out.contains("paper|           [bitmap 3x2]\npaper| Hi\n"));
            // Still 1, so the print reused the warmed bitmap instead of downloading again.
            assertEquals(1, downloads.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void nativeExecReachesThePrinterAndRejectsWhatItCannotRun() throws Exception {
        // nativeExec takes a method name and a JSON array of arguments; a void call resolves with
        // the id alone, not 'ok'.
        bridge.nativeExec("printString", "[\"hello\\n\"]", "n1");
        String out = page.settle();
        assertTrue(out, out.contains("paper| hello\n"));
        assertTrue(out, out.contains("_resolve(\"n1\")"));

        // A data-URI string argument reaches printBitmap as a decoded bitmap.
        bridge.nativeExec("printBitmap", "[\"data:image/png;base64," + PNG + "\"]", "n5");
        assertTrue(page.settle().contains("paper| [bitmap 3x2]\n"));
        // Inside the buffer, calls resolve at once yet print nothing until commitPrinterBuffer.
        bridge.nativeExec("enterPrinterBuffer", "[true]", "b1");
        bridge.nativeExec("printString", "[\"held\\n\"]", "b2");
        out = page.settle();
        assertFalse(out, out.contains("held"));
        assertTrue(out, out.contains("_resolve(\"b1\")") && out.contains("_resolve(\"b2\")"));
        bridge.nativeExec("commitPrinterBuffer", "[]", "b3");
        assertTrue(page.settle().contains("paper| held\n"));

        bridge.nativeExec("bogus", "[]", "n2");
        assertTrue(page.settle().contains("_reject(\"n2\",\"Unknown printer method: bogus\")"));
        // lineWrap with no argument rejects, and alignment 7 comes back from the printer as code
        // -1 in the reject message.
        bridge.nativeExec("lineWrap", "[]", "n3");
        assertTrue(page.settle().contains("_reject(\"n3\","));
        bridge.nativeExec("setAlignment", "[7]", "n4");
        assertTrue(page.settle().contains("_reject(\"n4\",\"Sunmi printer error in setAlignment: code=-1"));
    }

    @Test
    public void statusFollowsTheBinding() throws Exception {
        SunmiDeviceInfo device = (SunmiDeviceInfo) page.web.getJavascriptInterface("SunmiDevice");
        assertTrue(bridge.isPrinterReady());
        assertTrue(device.isSunmi());
        assertTrue(device.getPlatform().startsWith("Sunmi-"));
        // The diagnostics string holds semicolon-separated entries, including printerReady and the
        // Android SDK level the test runs at.
        assertTrue(device.getDiagnostics().contains(";printerReady=true;androidSdk=35"));
        page.close();
        page = new Page(false);
        // settle lets the refused bind be handled before readiness is read.
        page.settle();
        assertFalse(((SunmiDeviceInfo) page.web.getJavascriptInterface("SunmiDevice")).isPrinterReady());
    }
}
