// Stand-in of the Melvelia base SDK's contactless search listener for the build and tests (result 1 = card found).
package com.melvelia.basesdk.device.picc;

public abstract class OnPICCCardHandleListener {
    public abstract void handleCardReaderResult(int result, PICCCardSearchResult cardSearchResult);
}
