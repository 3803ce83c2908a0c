// Stand-in of the Melvelia base SDK's contact search result for the build and tests.
package com.melvelia.basesdk.device.icc;

public class ICCCardSearchResult {
}
