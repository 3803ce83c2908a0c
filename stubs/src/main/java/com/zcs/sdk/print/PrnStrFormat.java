// Stand-in of the ZCS smart-POS SDK's text format for the printer, for the build and tests.
package com.zcs.sdk.print;

import android.text.Layout;

public class PrnStrFormat {
    private int textSize;
    private Layout.Alignment ali = Layout.Alignment.ALIGN_NORMAL;

    public void setTextSize(int textSize) { this.textSize = textSize; }

    public int getTextSize() { return textSize; }

    public void setAli(Layout.Alignment ali) { this.ali = ali; }

    public Layout.Alignment getAli() { return ali; }
}
