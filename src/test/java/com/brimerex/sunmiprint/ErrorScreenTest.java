/*
 * Drives MainActivity through Page steps to check that each kind of load failure shows the error
 * panel with its own message, the current URL and the app version. It also checks that Retry hides
 * the panel and reloads, and that back walks the WebView history before moving the task to the
 * back. Each step returns the text of what changed, which the assertions search.
 */
package com.brimerex.sunmiprint;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brimerex.sunmiprint.standin.Page;
import com.brimerex.sunmiprint.standin.RecordingWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The error screen, its Retry button and the back key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ErrorScreenTest {
    private final Page page = new Page(true);

    @After
    public void close() {
        page.close();
    }

    private String steps(String... steps) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String step : steps) out.append(page.step(step));
        return out.toString();
    }

    /**
     * Page indents each line of the panel after the first by two spaces, so the URL and version
     * lines follow the message that way.
     */
    private void assertPanel(String out, String message) {
        assertTrue(out, out.contains("error screen: " + message));
        assertTrue(out, out.contains("\n  url: " + page.webView.getUrl() + "\n  app v" + BuildConfig.VERSION_NAME));
    }

    @Test
    public void eachFailureShowsThePanelAndRetryReloadsTheStartUrl() throws Exception {
        String start = page.webView.getUrl();
        page.step("page started");
        // A failed subframe request (mainFrame false) must leave the panel hidden.
        page.web.getWebViewClient().onReceivedError(page.webView, Page.request(start, false), null);
        assertFalse(page.settle().contains("error screen"));
        assertPanel(page.step("page error"), "Couldn't reach BrimeRex POS. Check your connection and try again.");
        assertFalse(page.step("page finished").contains("error screen hidden"));
        // The v= value counts seconds (StartTest checks it against the clock), so this wait makes
        // the reloaded URL differ from start.
        Thread.sleep(1000);
        String out = page.step("tap Retry");
        assertTrue(out, out.contains("error screen hidden"));
        String reloaded = page.web.getLastLoadedUrl();
        assertTrue(reloaded, reloaded.matches("https://tenant\\.example/login\\?v=\\d+") && !reloaded.equals(start));

        assertPanel(steps("page started", "page http 503"), "Server error (503). Try again.");
        // A load that starts but never finishes times out within 15 s of looper time.
        assertPanel(steps("tap Retry", "page started", "wait 15000"), "Taking too long to load. Check your connection.");
        // 'render 0' answers the render probe with 0, which counts as a blank page 6 s after
        // finishing.
        assertPanel(steps("tap Retry", "page started", "page finished", "wait 6000", "render 0"),
            "The app loaded but didn't render. Tap Retry.");
        // Console lines and errors that come before the load finishes show the load-error panel
        // and are listed in arrival order.
        out = steps("tap Retry", "page started", "call AndroidDiag.logConsole [warn]_slow", "call AndroidDiag.reportError boom");
        assertPanel(out, "The app hit an error while loading. Tap Retry.");
        assertTrue(out, out.contains("\n  recent console:\n  - [warn]_slow\n  - boom\n"));
        // After the load an error only joins the recent lines; the render check still catches a blank page.
        out = steps("tap Retry", "page started", "page finished", "call AndroidDiag.reportError late");
        assertTrue(out, out.contains("error screen hidden") && !out.contains("error screen: "));
        out = steps("wait 6000", "render 0");
        assertTrue(out, out.contains("\n  recent console:\n  - late\n"));
    }

    @Test
    public void backGoesBackInTheHistoryThenMovesTheTaskToTheBack() throws Exception {
        String start = page.webView.getUrl();
        // The second page's start pushes it onto the history, so the first back has an entry to
        // return to.
        String out = steps("page started", "open https://tenant.example/orders", "page started", "back");
        assertTrue(out, out.contains("went back to " + start + "\n"));
        assertFalse(out, out.contains("task moved to back"));
        assertTrue(page.step("back").contains("task moved to back"));
    }
}
