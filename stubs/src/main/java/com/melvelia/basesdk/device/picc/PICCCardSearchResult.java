// Stand-in of the Melvelia base SDK's contactless search result for the build and tests.
package com.melvelia.basesdk.device.picc;

public class PICCCardSearchResult {
}
