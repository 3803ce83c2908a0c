// Stand-in of the Newland NSDK's contact CPU card interface for the build and tests.
package com.newland.nsdk.core.api.internal.card.contact;

import com.newland.nsdk.core.api.common.exception.NSDKException;

public interface CPUContactCard {
    byte[] powerUp() throws NSDKException;

    void powerDown() throws NSDKException;

    byte[] performAPDU(byte[] apdu) throws NSDKException;
}
