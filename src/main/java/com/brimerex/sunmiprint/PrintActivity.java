/*
 * Prints one receipt from a deep link: the data query parameter is base64-decoded to UTF-8 JSON
 * and handed with the printer service to SunmiReceiptPrinter, then the activity finishes. onCreate
 * binds the service and schedules a first attempt, and tryPrint polls on the main thread until the
 * service appears. The printed flag lets handlePrint run at most once, on the single worker
 * thread. Every path through handlePrint posts finish, and a 20-second timer finishes the activity
 * regardless.
 */
package com.brimerex.sunmiprint;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Print sink for native receipt printing.
 *
 * Receives receipt data via a deep link carrying
 * {@code ?data=&lt;base64(JSON)&gt;}, prints it through the Sunmi
 * printer service and finishes.
 *
 * If the printer service isn't connected yet, we poll until it is; the
 * activity finishes after 20 seconds at the latest.
 */
public class PrintActivity extends Activity {

    /**
     * Flips to true only when a print job is queued, never back.
     */
    private final AtomicBoolean printed = new AtomicBoolean(false);
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SunmiPrinterService.getInstance().bind(this);
        // First try after 300 ms; with 250 ms retries that allows roughly 79 polls before the
        // 20-second finish.
        mainHandler.postDelayed(this::tryPrint, 300);
        mainHandler.postDelayed(this::finish, 20_000);
    }

    @Override
    protected void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
        // shutdownNow interrupts a print still running when the activity is destroyed.
        executor.shutdownNow();
        SunmiPrinterService.getInstance().unbind(this);
        super.onDestroy();
    }

    private void tryPrint() {
        if (printed.get()) return;
        IWoyouService svc = service();
        if (svc == null) {
            mainHandler.postDelayed(this::tryPrint, 250);
            return;
        }
        // compareAndSet lets only the first caller that sees the service queue the job.
        if (!printed.compareAndSet(false, true)) return;
        executor.execute(this::handlePrint);
    }

    private IWoyouService service() {
        return SunmiPrinterService.getInstance().getService();
    }

    private void handlePrint() {
        try {
            Uri uri = getIntent() != null ? getIntent().getData() : null;
            if (uri == null) return;
            // The service is read again here on the worker thread, and the job stops if it has
            // gone; the finally block still finishes the activity.
            if (service() == null) return;
            String encoded = uri.getQueryParameter("data");
            if (encoded == null || encoded.isEmpty()) return;
            byte[] jsonBytes = Base64.decode(encoded, Base64.DEFAULT);
            String json = new String(jsonBytes, StandardCharsets.UTF_8);
            JSONObject receipt = new JSONObject(json);
            SunmiReceiptPrinter.print(service(), receipt);
        } catch (Exception e) {
            Log.w("PrintActivity", "handlePrint failed", e);
        } finally {
            // Runs for success, early returns and failures alike, posting finish back to the main
            // thread.
            mainHandler.post(this::finish);
        }
    }
}
