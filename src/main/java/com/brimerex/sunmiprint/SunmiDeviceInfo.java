/*
 * Answers page script's questions about the device: isSunmi always returns true, printer readiness
 * mirrors whether SunmiPrinterService currently holds a service, and getDiagnostics combines the
 * model, readiness and SDK level.
 */
package com.brimerex.sunmiprint;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

/**
 * Exposes {@code window.SunmiDevice} to the WebView so JS can detect this
 * is running on a Sunmi device.
 */
public class SunmiDeviceInfo {

    private final Context context;

    public SunmiDeviceInfo(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public boolean isSunmi() {
        return true;
    }

    @JavascriptInterface
    public boolean isPrinterReady() {
        return SunmiPrinterService.getInstance().getService() != null;
    }

    @JavascriptInterface
    public String getPlatform() {
        return "Sunmi-" + Build.MODEL;
    }

    @JavascriptInterface
    public String getDiagnostics() {
        boolean ready = SunmiPrinterService.getInstance().getService() != null;
        // Example: "platform=Sunmi-<model>;printerReady=true;androidSdk=<level>",
        // semicolon-separated key=value pairs.
        return "platform=Sunmi-" + Build.MODEL
            + ";printerReady=" + ready
            + ";androidSdk=" + Build.VERSION.SDK_INT;
    }
}
