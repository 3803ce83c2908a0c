// Stand-in of the ZCS smart-POS SDK's DriverManager for the build and tests: one terminal with its
// system device and printer.
package com.zcs.sdk;

public class DriverManager {
    private static final DriverManager INSTANCE = new DriverManager();
    private final BaseSysDevice baseSysDevice = new BaseSysDevice();
    private final Printer printer = new Printer();

    public static DriverManager getInstance() { return INSTANCE; }

    public BaseSysDevice getBaseSysDevice() { return baseSysDevice; }

    public Printer getPrinter() { return printer; }
}
