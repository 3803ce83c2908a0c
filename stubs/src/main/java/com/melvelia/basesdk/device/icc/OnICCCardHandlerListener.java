// Stand-in of the Melvelia base SDK's contact search listener for the build and tests (result 1 = card found).
package com.melvelia.basesdk.device.icc;

public abstract class OnICCCardHandlerListener {
    public abstract void handleCardReaderResult(int result, ICCCardSearchResult cardSearchResult);
}
