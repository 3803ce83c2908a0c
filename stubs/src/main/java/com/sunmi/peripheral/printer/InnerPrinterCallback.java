// Stand-in of the Sunmi printer library's InnerPrinterCallback (service connection) for the build and tests.
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    public abstract void onConnected(SunmiPrinterService service);

    public abstract void onDisconnected();
}
