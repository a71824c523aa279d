/*
 * Turns a JSON payload into printer-service calls: it checks the version, resets the printer,
 * prints a centred logo for anything but a report, then sends one call per line and a final feed.
 * All calls of one print share a single callback. The logo lives in two static fields that only
 * the synchronized loadLogo touches. So warmLogo can fetch it early, and a print naming the same
 * base64 string or URL gets the bitmap back without decoding or downloading again.
 */
package com.brimerex.sunmiprint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Prints a ticket or report payload (its format is in the README) on the Sunmi printer. The logo
 * is kept with its source, so a later print naming the same logo reuses the decoded bitmap.
 */
final class SunmiReceiptPrinter {
    private static final String TAG = "SunmiReceiptPrinter";
    /**
     * A payload without a version counts as this one, and lower versions pass too.
     */
    private static final int PAYLOAD_VERSION = 3;
    private static final float DEFAULT_TEXT_SIZE = 24f;

    private static String logoSource;
    private static Bitmap logo;

    private SunmiReceiptPrinter() {}

    static void print(IWoyouService service, JSONObject payload) throws RemoteException, JSONException {
        int version = payload.optInt("version", PAYLOAD_VERSION);
        // Refused before the printer is touched; for example, version 4 throws 'Unsupported
        // payload version 4'.
        if (version > PAYLOAD_VERSION) {
            throw new JSONException("Unsupported payload version " + version);
        }
        // Read before printerInit, so a payload without lines throws 'No value for lines' and
        // nothing is sent.
        JSONArray lines = payload.getJSONArray("lines");
        ICallback cb = SunmiPrinterService.getInstance().emptyCallback();
        service.printerInit(cb);
        // A missing kind counts as a ticket and gets the logo.
        if (!"report".equals(payload.optString("kind", "ticket"))) {
            Bitmap bitmap = loadLogo(payload.optString("logoBase64", null), payload.optString("logoUrl", null));
            if (bitmap != null) {
                service.setAlignment(1, cb);
                service.printBitmap(bitmap, cb);
            }
        }
        for (int index = 0; index < lines.length(); index += 1) {
            JSONObject line = lines.getJSONObject(index);
            // Keys are checked in this order, so a line with columns ignores feed and text. A bad
            // line throws after the earlier lines were already sent.
            if (line.has("columns")) {
                service.printColumnsText(SunmiPrinterJsBridge.jsonToStringArray(line.getJSONArray("columns")),
                    SunmiPrinterJsBridge.jsonToIntArray(line.getJSONArray("widths")),
                    SunmiPrinterJsBridge.jsonToIntArray(line.getJSONArray("aligns")), cb);
            } else if (line.has("feed")) {
                service.lineWrap(line.getInt("feed"), cb);
            } else {
                // Each text line sets its own alignment, 0 when absent, so the logo's centring
                // never carries into text.
                service.setAlignment(line.optInt("align", 0), cb);
                service.printTextWithFont(line.getString("text") + "\n", "gh",
                    (float) line.optDouble("size", DEFAULT_TEXT_SIZE), cb);
            }
        }
        // Feed the printed part out past the tear bar.
        service.lineWrap(4, cb);
    }

    static void warmLogo(String logoBase64, String logoUrl) {
        loadLogo(logoBase64, logoUrl);
    }

    /** The base64 logo wins over the URL; null when neither is given or the logo can't be read. */
    private static synchronized Bitmap loadLogo(String logoBase64, String logoUrl) {
        // A blank base64 string counts as absent, and the URL is used instead.
        boolean inline = logoBase64 != null && !logoBase64.trim().isEmpty();
        String source = inline ? logoBase64 : logoUrl;
        if (source == null || source.trim().isEmpty()) return null;
        // Reuse needs the identical source string and an unrecycled bitmap; another string for the
        // same image loads again.
        if (source.equals(logoSource) && !logo.isRecycled()) return logo;
        Bitmap bitmap = inline ? SunmiPrinterJsBridge.decodeBitmapArg(source) : download(source);
        // A failed load leaves the cache as it was.
        if (bitmap != null) {
            logoSource = source;
            logo = bitmap;
        }
        return bitmap;
    }

    /**
     * Gives null when connecting or reading fails within 8 s, or on an HTTP error status, which
     * makes getInputStream throw. BitmapFactory gives null for a body that isn't an image.
     */
    private static Bitmap download(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            Log.w(TAG, "Logo download failed: " + url, e);
            return null;
        }
    }
}
