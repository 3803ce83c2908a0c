// Stand-in of the Newland NSDK's module manager interface for the build and tests.
package com.newland.nsdk.core.api.internal;

import android.content.Context;

public interface NSDKModuleManager {
    void init(Context context);

    Object getModule(String name);
}
