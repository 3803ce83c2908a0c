// Stand-in of the Sunmi printer service (the InnerPrinter AIDL service) for the build and tests. A plain
// thermal printer: it records every bitmap and text it printed, the lines fed and the cuts; paper 1 is
// the 58 mm roll, 2 the 80 mm roll; state 1 is ready. Each command answers its callback, if one is given.
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class SunmiPrinterService {
    public final List<Bitmap> printedBitmaps = new ArrayList<>();
    public final List<String> printedTexts = new ArrayList<>();
    public int linesFed;
    public int cuts;
    public int alignment;
    public int paper = 1;
    public int state = 1;

    public int getPrinterPaper() { return paper; }

    public int updatePrinterState() { return state; }

    public void setAlignment(int alignment, InnerResultCallback callback) {
        this.alignment = alignment;
        done(callback);
    }

    public void printBitmap(Bitmap bitmap, InnerResultCallback callback) {
        printedBitmaps.add(bitmap);
        done(callback);
    }

    public void printTextWithFont(String text, String typeface, float fontSize, InnerResultCallback callback) {
        printedTexts.add(text);
        done(callback);
    }

    public void lineWrap(int lines, InnerResultCallback callback) {
        linesFed += lines;
        done(callback);
    }

    public void cutPaper(InnerResultCallback callback) {
        cuts++;
        done(callback);
    }

    private void done(InnerResultCallback callback) {
        if (callback != null) callback.onRunResult(true);
    }
}
