// Stand-in of the Tianyu smart-POS SDK's BasePos (shared handles of every module) for the build and
// tests: one device channel API, terminal API and EMV data store per terminal; the context is the one
// given to setContext.
package com.cylalix.smartpos.tysmartposapi.base;

import android.content.Context;

import com.cylalix.smartpos.tysmartposapi.modules.emv.EmvDevice;

public class BasePos {
    private static final DeviceApi DEVICE_API = new DeviceApi();
    private static final TerminalApi TERMINAL_API = new TerminalApi();
    private static final EmvDevice EMV_DEVICE = new EmvDevice();
    private static Context context;

    public static void setContext(Context appContext) { context = appContext; }

    protected DeviceApi getDeviceApi() { return DEVICE_API; }

    protected TerminalApi getTerminalApi() { return TERMINAL_API; }

    protected Context getContext() { return context; }

    protected EmvDevice getEMVDevice() { return EMV_DEVICE; }
}
