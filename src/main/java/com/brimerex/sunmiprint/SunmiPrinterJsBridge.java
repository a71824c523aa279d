/*
 * Exposes the Sunmi printer to JavaScript running in a WebView and reports each job's outcome back
 * into the page. Page code calls the @JavascriptInterface methods, which queue work on one
 * background thread. That thread gets the AIDL binder from SunmiPrinterService and prints, either
 * through SunmiReceiptPrinter or through a single service call in invoke. It then posts a resolve
 * or reject script to the UI thread, keyed by the caller's id. injectionScript defines the
 * page-side _pending table, _resolve and _reject that those scripts settle.
 */
package com.brimerex.sunmiprint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class SunmiPrinterJsBridge {
    private static final String TAG = "SunmiPrinterJsBridge";

    private final WebView webView;
    /**
     * One worker thread runs every print, report, logo warm-up and raw command one at a time, in
     * submission order. A job that waits up to 60 s for the service bind delays everything queued
     * behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public SunmiPrinterJsBridge(WebView webView) {
        this.webView = webView;
    }

    /**
     * Non-blocking snapshot: this is true while the AIDL binder is connected at this moment.
     * Unlike the print methods, it does not wait for a bind in progress.
     */
    @JavascriptInterface
    public boolean isPrinterReady() {
        return SunmiPrinterService.getInstance().getService() != null;
    }

    /**
     * Runs the job on the worker and settles the page promise for callbackId with 'ok' or with the
     * failure message. A null or empty callbackId means the outcome is only logged. Any Throwable,
     * including a JSON parse error in payloadJson, becomes a reject instead of escaping the
     * thread.
     */
    @JavascriptInterface
    public void printTicket(String payloadJson, String callbackId) {
        executor.execute(() -> {
            boolean success = false;
            String message = "ok";
            try {
                IWoyouService service = SunmiPrinterService.getInstance().getService();
                int attempts = 0;
                // Wait up to 60 s (120 x 500 ms) for the AIDL service to bind.
                while (service == null && attempts < 120) {
                    // An interrupt ends the wait while the service is still null, so the job then
                    // reports the not-bound message.
                    try { Thread.sleep(500); } catch (InterruptedException ie) { break; }
                    service = SunmiPrinterService.getInstance().getService();
                    attempts++;
                }
                if (service == null) {
                    message = "Sunmi AIDL service did not bind after 60s. The woyou.aidlservice.jiuiv5 service may not be installed or enabled on this device. Run: adb shell pm list packages | grep woyou";
                    Log.w(TAG, message);
                } else {
                    // Parsing happens only after the bind, so malformed JSON fails the same way as
                    // a print error, through the catch below.
                    JSONObject payload = new JSONObject(payloadJson);
                    printReceipt(service, payload);
                    success = true;
                }
            } catch (Throwable t) {
                success = false;
                // An exception without a message falls back to its class's simple name; for
                // example, a bare NullPointerException rejects with "NullPointerException".
                message = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
                Log.e(TAG, "printTicket failed", t);
            }

            final boolean didSucceed = success;
            // quote turns the message into a JavaScript string literal, with its own quotes and
            // escapes, so it can be spliced straight into the script text.
            final String errorMessage = JSONObject.quote(message);
            final String resolveId = callbackId == null ? "" : callbackId;
            // evaluateJavascript has to run on the UI thread, hence the hop from the worker
            // through post.
            webView.post(() -> {
                // Without an id there is no _pending entry to settle, as with the window.android
                // shim, which passes null.
                if (resolveId.isEmpty()) return;
                if (didSucceed) {
                    webView.evaluateJavascript(
                        "window.SunmiBridge && window.SunmiBridge._resolve(" + JSONObject.quote(resolveId) + ",'ok')",
                        null
                    );
                } else {
                    webView.evaluateJavascript(
                        "window.SunmiBridge && window.SunmiBridge._reject(" + JSONObject.quote(resolveId) + "," + errorMessage + ")",
                        null
                    );
                }
            });
        });
    }

    /**
     * Same flow as printTicket, with three differences. It fills in kind="report" and version=3
     * only when the payload lacks them. It rejects when the service is not bound. It uses "print
     * failed" for a failure that has no message.
     */
    @JavascriptInterface
    public void printReport(String payloadJson, String callbackId) {
        executor.execute(() -> {
            boolean success = false;
            String message = "ok";
            try {
                IWoyouService service = SunmiPrinterService.getInstance().getService();
                int attempts = 0;
                while (service == null && attempts < 120) {
                    // Restores the interrupt flag before giving up, so later code on this worker
                    // can see it.
                    try { Thread.sleep(500); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                    service = SunmiPrinterService.getInstance().getService();
                    attempts++;
                }
                if (service == null) {
                    // Thrown rather than set, so the shared catch below builds the reject.
                    throw new IllegalStateException("Sunmi printer service not ready");
                }
                JSONObject payload = new JSONObject(payloadJson);
                if (!payload.has("kind")) payload.put("kind", "report");
                if (!payload.has("version")) payload.put("version", 3);
                SunmiReceiptPrinter.print(service, payload);
                success = true;
            } catch (Throwable t) {
                success = false;
                message = t.getMessage() == null ? "print failed" : t.getMessage();
                Log.e(TAG, "printReport failed", t);
            }

            final boolean didSucceed = success;
            final String errorMessage = JSONObject.quote(message);
            final String resolveId = callbackId == null ? "" : callbackId;
            webView.post(() -> {
                if (resolveId.isEmpty()) return;
                if (didSucceed) {
                    webView.evaluateJavascript(
                        "window.SunmiBridge && window.SunmiBridge._resolve(" + JSONObject.quote(resolveId) + ",'ok')",
                        null
                    );
                } else {
                    webView.evaluateJavascript(
                        "window.SunmiBridge && window.SunmiBridge._reject(" + JSONObject.quote(resolveId) + "," + errorMessage + ")",
                        null
                    );
                }
            });
        });
    }

    /**
     * Fire-and-forget. It is queued on the same worker, so a warm-up requested before a print
     * finishes first. Failures are only logged and no promise is settled.
     */
    @JavascriptInterface
    public void warmLogo(String logoBase64, String logoUrl) {
        executor.execute(() -> {
            try { SunmiReceiptPrinter.warmLogo(logoBase64, logoUrl); }
            catch (Throwable t) { Log.w(TAG, "warmLogo failed", t); }
        });
    }

    /**
     * Backs B.exec in the page. It runs one raw service call through invoke, then resolves the
     * promise with no value or rejects it with the exception message. Unlike printTicket, it
     * settles even a null id, which String.valueOf turns into the id "null".
     */
    @JavascriptInterface
    public void nativeExec(String method, String argsJson, String callbackId) {
        executor.execute(() -> {
            boolean ok = true;
            String err = "";
            try {
                invoke(method, argsJson);
            } catch (Exception e) {
                ok = false;
                // The reject message defaults to "print failed" when the exception has none.
                err = e.getMessage() == null ? "print failed" : e.getMessage();
            }
            final boolean success = ok;
            final String errorMessage = JSONObject.quote(err);
            final String quotedId = JSONObject.quote(String.valueOf(callbackId));
            webView.post(() -> {
                if (success) {
                    webView.evaluateJavascript(
                        "window.SunmiBridge && window.SunmiBridge._resolve(" + quotedId + ")",
                        null
                    );
                } else {
                    webView.evaluateJavascript(
                        "window.SunmiBridge && window.SunmiBridge._reject(" + quotedId + "," + errorMessage + ")",
                        null
                    );
                }
            });
        });
    }

    /**
     * Maps a method name and a JSON array of positional arguments onto one IWoyouService call,
     * then blocks this worker until the printer answers through the callback. It fails at once,
     * without waiting for a bind, when the service is not connected. Missing or wrongly typed
     * arguments make getInt or getString throw JSONException, which nativeExec reports as a
     * reject.
     */
    private void invoke(String method, String argsJson) throws RemoteException, JSONException {
        IWoyouService service = SunmiPrinterService.getInstance().getService();
        if (service == null) {
            throw new IllegalStateException("Sunmi printer service not ready");
        }

        // Null or empty argsJson is treated as no arguments, so zero-argument methods such as
        // printerInit can be sent with nothing.
        JSONArray args = new JSONArray(argsJson == null || argsJson.isEmpty() ? "[]" : argsJson);
        // Each call gets a fresh one-shot callback with a 3 s limit; the first callback the
        // service fires releases it.
        SunmiPrinterService.BlockingCallback callback = SunmiPrinterService.getInstance().blockingCallback(3000L);
        ICallback cb = callback.asCallback();

        switch (method) {
            case "printerInit":
                service.printerInit(cb);
                break;
            case "setAlignment":
                service.setAlignment(args.getInt(0), cb);
                break;
            case "printTextWithFont": {
                // Arguments are [text, font, size]. A missing or blank font name falls back to
                // "gh", while a missing size makes getDouble throw.
                String fontName = args.optString(1, "gh");
                if (fontName == null || fontName.trim().isEmpty()) fontName = "gh";
                service.printTextWithFont(args.getString(0), fontName, (float) args.getDouble(2), cb);
                break;
            }
            case "printOriginalText":
                service.printOriginalText(args.getString(0), cb);
                break;
            case "printString":
                service.printText(args.getString(0), cb);
                break;
            case "printColumnsText": {
                // Arguments are three parallel arrays: column texts, column widths and alignments,
                // with one entry per column.
                JSONArray cols = args.getJSONArray(0);
                JSONArray widths = args.getJSONArray(1);
                JSONArray aligns = args.getJSONArray(2);
                String[] colTexts = jsonToStringArray(cols);
                int[] widthInts = jsonToIntArray(widths);
                int[] alignInts = jsonToIntArray(aligns);
                service.printColumnsText(colTexts, widthInts, alignInts, cb);
                break;
            }
            case "lineWrap":
                service.lineWrap(args.getInt(0), cb);
                break;
            case "sendRAWData": {
                // args[0] is base64-encoded bytes.
                byte[] bytes = Base64.decode(args.getString(0), Base64.DEFAULT);
                service.sendRAWData(bytes, cb);
                break;
            }
            case "cutPaper": {
                // Only feeds four lines; no cutter command is sent.
                service.lineWrap(4, cb);
                break;
            }
            case "enterPrinterBuffer":
                // These two calls take no callback, so they return here and skip the wait below;
                // the flag defaults to true when absent.
                service.enterPrinterBuffer(args.optBoolean(0, true));
                return;
            case "commitPrinterBuffer":
                service.commitPrinterBuffer();
                return;
            case "printBitmap": {
                // Argument 0 is base64 image bytes, optionally with a data-URL prefix that
                // decodeBitmapArg strips.
                Bitmap b = decodeBitmapArg(args.optString(0, ""));
                if (b == null) {
                    throw new IllegalArgumentException("Invalid bitmap payload");
                }
                try {
                    service.printBitmap(b, cb);
                } finally {
                    // This method owns the decoded bitmap, so it recycles it even when the service
                    // call throws.
                    if (!b.isRecycled()) b.recycle();
                }
                break;
            }
            case "printBitmapCustom": {
                Bitmap b = decodeBitmapArg(args.optString(0, ""));
                if (b == null) {
                    throw new IllegalArgumentException("Invalid bitmap payload");
                }
                // type defaults to 0 when omitted.
                int type = args.optInt(1, 0);
                try {
                    service.printBitmapCustom(b, type, cb);
                } finally {
                    if (!b.isRecycled()) b.recycle();
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown printer method: " + method);
        }

        // false means that no callback arrived within 3 s or that the wait was interrupted.
        if (!callback.await()) {
            throw new IllegalStateException("Sunmi printer timed out waiting for: " + method);
        }

        // A callback can release the latch yet carry a failure, such as onRunResult(false) or a
        // nonzero print result code, so both checks are needed.
        if (callback.error() != null) {
            throw new IllegalStateException("Sunmi printer error in " + method + ": " + callback.error());
        }
    }

    static String[] jsonToStringArray(JSONArray array) throws JSONException {
        String[] out = new String[array.length()];
        for (int index = 0; index < array.length(); index += 1) {
            out[index] = array.getString(index);
        }
        return out;
    }

    /**
     * getInt throws for any entry it cannot read as an int, so one bad width or alignment rejects
     * the whole call.
     */
    static int[] jsonToIntArray(JSONArray array) throws JSONException {
        int[] out = new int[array.length()];
        for (int index = 0; index < array.length(); index += 1) {
            out[index] = array.getInt(index);
        }
        return out;
    }

    /**
     * Returns null for blank input, bad base64, or bytes BitmapFactory cannot decode, and callers
     * turn null into an "Invalid bitmap payload" error. Everything up to the first comma is
     * dropped, so "data:image/png;base64,<data>" keeps only "<data>".
     */
    static Bitmap decodeBitmapArg(String encoded) {
        if (encoded == null || encoded.trim().isEmpty()) return null;
        String normalized = encoded.trim();
        int comma = normalized.indexOf(',');
        if (comma >= 0) {
            normalized = normalized.substring(comma + 1);
        }
        try {
            byte[] bytes = Base64.decode(normalized, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Invalid bitmap base64 payload", e);
            return null;
        }
    }

    private void printReceipt(IWoyouService service, JSONObject payload) throws RemoteException, JSONException {
        SunmiReceiptPrinter.print(service, payload);
    }

    /**
     * The caller must evaluate the returned string in the page. Running it again leaves existing
     * window.android and sunmiInnerPrinter objects in place, because each alias is created only
     * when absent.
     */
    public static String injectionScript() {
        // Builds the window.SunmiBridge helpers around this object's methods, plus the
        // window.android and sunmiInnerPrinter aliases. The _pending check keeps a second
        // injection from replacing the helpers and dropping promises still waiting for a reply.
        // Each exec id joins the time and a random suffix so concurrent calls stay apart.
        // sunmiInnerPrinter sends its arguments as a JSON array in the order invoke reads them.
        // The window.android shim passes a null callback id, so its true return only means the job
        // was queued.
        return "(function(){"
            + "try{window.__SUNMI_DEVICE__=window.SunmiDevice?!!window.SunmiDevice.isSunmi():false;"
            + "window.__SUNMI_PLATFORM__=window.SunmiDevice?window.SunmiDevice.getPlatform():'unknown';}"
            + "catch(e){window.__SUNMI_DEVICE__=false;}"
            + "var B=window.SunmiBridge=window.SunmiBridge||{};"
            + "if(!B._pending){B._pending={};"
            + "B._resolve=function(id,val){var p=this._pending[id];if(p){p.resolve(val);delete this._pending[id];}};"
            + "B._reject=function(id,msg){var p=this._pending[id];if(p){p.reject(new Error(msg||'print failed'));delete this._pending[id];}};"
            + "B.exec=function(method,args){return new Promise(function(resolve,reject){"
            + "if(typeof B.nativeExec!=='function'){reject(new Error('SunmiBridge.nativeExec unavailable'));return;}"
            + "var id='cb_'+Date.now()+'_'+Math.random().toString(36).slice(2);"
            + "B._pending[id]={resolve:resolve,reject:reject};"
            + "try{B.nativeExec(method,args,id);}catch(e){delete B._pending[id];reject(e);}"
            + "});};}"
            + "if(!window.android||typeof window.android.printTicket!=='function'){"
            + "window.android={printTicket:function(payload){if(typeof B.printTicket==='function'){B.printTicket(payload,null);return true;}return false;},"
            + "printReceipt:function(payload){if(typeof B.printTicket==='function'){B.printTicket(payload,null);return true;}return false;},"
            + "printReport:function(payload){if(typeof B.printReport==='function'){B.printReport(payload,null);return true;}return false;}};}"
            + "if(typeof B.exec==='function'&&!window.sunmiInnerPrinter){"
            + "function m(name){return function(){var a=Array.prototype.slice.call(arguments);return B.exec(name,JSON.stringify(a));};}"
            + "window.sunmiInnerPrinter={printerInit:m('printerInit'),setAlignment:m('setAlignment'),"
            + "printTextWithFont:m('printTextWithFont'),printOriginalText:m('printOriginalText'),"
            + "printString:m('printString'),printColumnsText:m('printColumnsText'),"
            + "printBitmap:m('printBitmap'),printBitmapCustom:m('printBitmapCustom'),"
            + "lineWrap:m('lineWrap'),sendRAWData:m('sendRAWData'),cutPaper:m('cutPaper'),"
            + "enterPrinterBuffer:m('enterPrinterBuffer'),commitPrinterBuffer:m('commitPrinterBuffer')};"
            + "window.SunmiInnerPrinter=window.sunmiInnerPrinter;}"
            + "window.__SUNMI_INJECTED__=true;"
            + "try{console.log('[SunmiBridge] injected:',"
            + "{device:window.__SUNMI_DEVICE__,platform:window.__SUNMI_PLATFORM__,"
            + "hasSunmiBridge:!!window.SunmiBridge,"
            + "hasPrintTicket:typeof B.printTicket==='function',"
            + "hasPrintReport:typeof B.printReport==='function',"
            + "hasNativeExec:typeof B.nativeExec==='function',"
            + "hasInnerPrinter:!!window.sunmiInnerPrinter});}catch(e){}"
            + "})();";
    }
}
