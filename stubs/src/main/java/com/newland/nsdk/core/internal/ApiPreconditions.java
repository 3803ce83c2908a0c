// Stand-in of the Newland NSDK's shared API precondition for the build and tests: an API call needs the
// SDK initialised (NSDKModuleManager.init).
package com.newland.nsdk.core.internal;

import com.newland.nsdk.core.api.common.exception.NSDKException;

public class ApiPreconditions {
    public static void check() throws NSDKException {
        if (!NSDKModuleManagerImpl.getInstance().isInitialised()) throw new NSDKException("NSDK not initialised");
    }
}
