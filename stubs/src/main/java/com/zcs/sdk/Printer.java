// Stand-in of the ZCS smart-POS SDK's Printer for the build and tests. A plain thermal printer: appended
// bitmaps and texts wait in its buffer until setPrintStart() prints them (recorded in printedBitmaps /
// printedTexts); field d is its head width in dots and a the value kept with it; status -1403 while
// the paper is out.
package com.zcs.sdk;

import android.graphics.Bitmap;
import android.text.Layout;

import com.zcs.sdk.print.PrnStrFormat;

import java.util.ArrayList;
import java.util.List;

public class Printer {
    public static final int PAPER_OUT = -1403;
    public final List<Bitmap> printedBitmaps = new ArrayList<>();
    public final List<String> printedTexts = new ArrayList<>();
    public boolean paperOut;
    private final List<Object> buffer = new ArrayList<>();
    private int d = 576;
    private int a;

    public int headWidth() { return d; }

    public int getPrinterStatus() { return paperOut ? PAPER_OUT : 0; }

    public synchronized int setPrintAppendBitmap(Bitmap bitmap, Layout.Alignment alignment) {
        buffer.add(bitmap);
        return 0;
    }

    public synchronized int setPrintAppendString(String text, PrnStrFormat format) {
        buffer.add(text);
        return 0;
    }

    public synchronized int setPrintStart() {
        if (paperOut) return PAPER_OUT;
        for (Object item : buffer) {
            if (item instanceof Bitmap) printedBitmaps.add((Bitmap) item);
            else printedTexts.add((String) item);
        }
        buffer.clear();
        return 0;
    }
}
