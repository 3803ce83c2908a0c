// Stand-in of the Melvelia base SDK's swipe listener for the build and tests (result 1 = card swiped).
package com.melvelia.basesdk.device.msr;

public abstract class OnMSRCardHandlerListener {
    public abstract void handleCardReaderResult(int result, MSRTrackData trackData);
}
