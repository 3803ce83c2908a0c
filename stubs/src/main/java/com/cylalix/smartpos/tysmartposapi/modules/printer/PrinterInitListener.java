// Stand-in of the Tianyu smart-POS SDK's printer init listener for the build and tests.
package com.cylalix.smartpos.tysmartposapi.modules.printer;

public interface PrinterInitListener {
    void onPrinterInit(boolean success);
}
