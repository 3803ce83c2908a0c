// Stand-in of the Newland NSDK's contactless CPU card interface for the build and tests.
package com.newland.nsdk.core.api.internal.card.contactless;

import com.newland.nsdk.core.api.common.exception.NSDKException;

public interface CPUContactlessCard {
    void activate() throws NSDKException;

    void deactivate() throws NSDKException;

    byte[] performAPDU(byte[] apdu) throws NSDKException;
}
