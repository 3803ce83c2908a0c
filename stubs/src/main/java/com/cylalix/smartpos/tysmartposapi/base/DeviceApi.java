// Stand-in of the Tianyu smart-POS SDK's low-level device channel API for the build and tests: which
// reader channels are open.
package com.cylalix.smartpos.tysmartposapi.base;

public class DeviceApi {
    public boolean icOpen;
    public boolean nfcOpen;
    public boolean mscOpen;

    public void closeIC() { icOpen = false; }

    public void closeNFC() { nfcOpen = false; }

    public void closeMsc() { mscOpen = false; }
}
