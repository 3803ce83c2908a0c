// Stand-in of the Dorvovan smart-POS SDK's APIProxy for the build and tests.
package com.dorvovan.oaf.apiv3;

import android.content.Context;

public class APIProxy {
    private static DeviceEngine engine;

    public static synchronized DeviceEngine getDeviceEngine(Context context) {
        if (engine == null) engine = new DeviceEngine();
        return engine;
    }
}
