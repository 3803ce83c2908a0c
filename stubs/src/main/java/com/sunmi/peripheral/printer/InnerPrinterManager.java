// Stand-in of the Sunmi printer library's InnerPrinterManager for the build and tests: binding connects
// at once to the stand-in printer service of this terminal.
package com.sunmi.peripheral.printer;

import android.content.Context;

public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();
    private final SunmiPrinterService service = new SunmiPrinterService();

    public static InnerPrinterManager getInstance() { return INSTANCE; }

    /** The printer device behind the service, for host runs and tests. */
    public SunmiPrinterService service() { return service; }

    public boolean bindService(Context context, InnerPrinterCallback callback) {
        callback.onConnected(service);
        return true;
    }
}
