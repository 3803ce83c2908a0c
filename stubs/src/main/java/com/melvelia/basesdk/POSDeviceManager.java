// Stand-in of the Melvelia base SDK's POSDeviceManager for the build and tests: one terminal with a
// contactless, a contact and a magnetic stripe reader.
package com.melvelia.basesdk;

import com.melvelia.basesdk.device.icc.ICCCardDevice;
import com.melvelia.basesdk.device.msr.MSRDevice;
import com.melvelia.basesdk.device.picc.PICCCardDevice;

public class POSDeviceManager {
    private static POSDeviceManager instance;
    private final PICCCardDevice piccCardDevice = new PICCCardDevice();
    private final ICCCardDevice iccCardDevice = new ICCCardDevice();
    private final MSRDevice msrDevice = new MSRDevice();

    public static synchronized POSDeviceManager getInstance() {
        if (instance == null) instance = new POSDeviceManager();
        return instance;
    }

    public PICCCardDevice getPiccCardDevice() { return piccCardDevice; }

    public ICCCardDevice getIccCardDevice() { return iccCardDevice; }

    public MSRDevice getMsrDevice() { return msrDevice; }
}
