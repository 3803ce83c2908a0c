// Stand-in of the ZCS smart-POS SDK's system device for the build and tests.
package com.zcs.sdk;

public class BaseSysDevice {
    private boolean initialised;

    public int sdkInit() {
        initialised = true;
        return 0;
    }

    public boolean isInitialised() { return initialised; }
}
