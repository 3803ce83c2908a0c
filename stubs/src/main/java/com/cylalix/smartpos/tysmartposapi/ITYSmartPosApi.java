// Stand-in of the Tianyu smart-POS SDK's ITYSmartPosApi (printer part) for the build and tests. A plain
// thermal printer: initPrinter() reports ready to its listener; it records every bitmap and text it
// printed and the dots of paper fed; printing answers 0, or -2 while the paper is out.
package com.cylalix.smartpos.tysmartposapi;

import android.content.Context;
import android.graphics.Bitmap;

import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterInitListener;

import java.util.ArrayList;
import java.util.List;

public class ITYSmartPosApi {
    public static final int PAPER_OUT = -2;
    private static ITYSmartPosApi instance;

    public final List<Bitmap> printedBitmaps = new ArrayList<>();
    public final List<String> printedTexts = new ArrayList<>();
    public int dotsFed;
    public boolean paperOut;
    private boolean printerReady;

    public static synchronized ITYSmartPosApi get(Context context) {
        if (instance == null) instance = new ITYSmartPosApi();
        return instance;
    }

    public boolean initPrinter(PrinterInitListener listener) {
        printerReady = true;
        listener.onPrinterInit(true);
        return true;
    }

    public synchronized int printBitmap(Bitmap bitmap) {
        if (!printerReady) return -1;
        if (paperOut) return PAPER_OUT;
        printedBitmaps.add(bitmap);
        return 0;
    }

    public synchronized int printText(String text) {
        if (!printerReady) return -1;
        if (paperOut) return PAPER_OUT;
        printedTexts.add(text);
        return 0;
    }

    public synchronized void feedPaper(int dots) { dotsFed += dots; }
}
