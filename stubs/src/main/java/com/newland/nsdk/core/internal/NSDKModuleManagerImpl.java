// Stand-in of the Newland NSDK's module manager for the build and tests. The stand-in terminal has one
// module, its card reader, which it hands out for any module name once init() has run.
package com.newland.nsdk.core.internal;

import android.content.Context;

import com.newland.nsdk.core.api.internal.NSDKModuleManager;
import com.newland.nsdk.core.api.internal.cardreader.CardReader;

public class NSDKModuleManagerImpl implements NSDKModuleManager {
    private static final NSDKModuleManagerImpl INSTANCE = new NSDKModuleManagerImpl();
    private volatile boolean initialised;

    public static NSDKModuleManagerImpl getInstance() { return INSTANCE; }

    @Override
    public void init(Context context) { initialised = true; }

    public boolean isInitialised() { return initialised; }

    @Override
    public Object getModule(String name) {
        if (!initialised) throw new IllegalStateException("NSDK module manager not initialised");
        return CardReader.terminal();
    }
}
