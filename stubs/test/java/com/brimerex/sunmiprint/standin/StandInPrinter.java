/*
 * Stand-in for the Sunmi terminal's printer service (a device, not rebuilt here). It does plainly
 * what a printer does with each call and keeps the paper as readable text, 32 characters wide:
 * text with its alignment, columns side by side, [bitmap WxH], a blank line per fed line and raw
 * data as its byte count. Output is held back between enterPrinterBuffer and commitPrinterBuffer.
 */
package com.brimerex.sunmiprint.standin;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class StandInPrinter extends IWoyouService.Stub {
    static final int WIDTH = 32;

    private final List<String> paper = new ArrayList<>();
    private final StringBuilder pending = new StringBuilder();
    private List<String> held;
    private int alignment;

    /** Every line printed so far, top to bottom. */
    public synchronized List<String> paper() {
        return new ArrayList<>(paper);
    }

    @Override public synchronized void printerInit(ICallback callback) throws RemoteException {
        pending.setLength(0);
        alignment = 0;
        done(callback);
    }

    @Override public synchronized void setAlignment(int alignment, ICallback callback) throws RemoteException {
        if (alignment < 0 || alignment > 2) {
            if (callback != null) callback.onRaiseException(-1, "alignment must be 0, 1 or 2, not " + alignment);
            return;
        }
        this.alignment = alignment;
        done(callback);
    }

    @Override public void printText(String text, ICallback callback) throws RemoteException {
        text(text, callback);
    }

    @Override public void printTextWithFont(String text, String typeface, float fontSize, ICallback callback)
            throws RemoteException {
        // Unlike the Sunmi service, this ignores typeface and fontSize, so the text comes out
        // exactly as with printText.
        text(text, callback);
    }

    @Override public void printOriginalText(String text, ICallback callback) throws RemoteException {
        text(text, callback);
    }

    @Override public synchronized void printColumnsText(String[] texts, int[] widths, int[] aligns, ICallback callback)
            throws RemoteException {
        if (widths.length != texts.length || aligns.length != texts.length) {
            if (callback != null) callback.onRaiseException(-1, "columns, widths and aligns differ in length");
            return;
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < texts.length; i++) {
            String cell = texts[i].length() > widths[i] ? texts[i].substring(0, widths[i]) : texts[i];
            line.append(pad(cell, widths[i], aligns[i]));
        }
        flush();
        out(line.toString().stripTrailing());
        done(callback);
    }

    @Override public void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
        bitmap(bitmap, callback);
    }

    @Override public void printBitmapCustom(Bitmap bitmap, int type, ICallback callback) throws RemoteException {
        // The type argument is ignored, so the bitmap is recorded the same way as with
        // printBitmap.
        bitmap(bitmap, callback);
    }

    @Override public synchronized void lineWrap(int lines, ICallback callback) throws RemoteException {
        flush();
        for (int i = 0; i < lines; i++) out("");
        done(callback);
    }

    @Override public synchronized void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
        flush();
        // The real service runs these bytes as ESC/POS commands, but here only their count is
        // kept, so nothing sent this way changes alignment or prints.
        out("[raw " + data.length + " bytes]");
        done(callback);
    }

    @Override public synchronized void enterPrinterBuffer(boolean clean) {
        if (held == null || clean) held = new ArrayList<>();
    }

    @Override public synchronized void commitPrinterBuffer() {
        if (held == null) return;
        paper.addAll(held);
        held = null;
    }

    private synchronized void text(String text, ICallback callback) throws RemoteException {
        for (char c : text.toCharArray()) {
            if (c == '\n') {
                aligned(pending.toString());
                pending.setLength(0);
            } else {
                pending.append(c);
            }
        }
        done(callback);
    }

    private synchronized void bitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
        flush();
        // Only the bitmap's size is kept on the paper, not its image.
        aligned("[bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
        done(callback);
    }

    /** Text left on the current line goes out before anything that takes a line of its own. */
    private void flush() {
        if (pending.length() > 0) {
            aligned(pending.toString());
            pending.setLength(0);
        }
    }

    private void aligned(String text) {
        out(pad(text, WIDTH, alignment).stripTrailing());
    }

    private void out(String line) {
        (held != null ? held : paper).add(line);
    }

    private static String pad(String text, int width, int align) {
        int room = Math.max(0, width - text.length());
        int left = align == 2 ? room : align == 1 ? room / 2 : 0;
        return " ".repeat(left) + text + " ".repeat(room - left);
    }

    private static void done(ICallback callback) throws RemoteException {
        if (callback != null) callback.onRunResult(true);
    }
}
