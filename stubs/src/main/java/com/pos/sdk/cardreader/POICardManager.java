// Stand-in of the Kozen POS SDK's POICardManager for the build and tests: one terminal with one
// contact and one contactless reader.
package com.pos.sdk.cardreader;

import android.content.Context;

public class POICardManager {
    private static POICardManager instance;
    private final PosIccCardReader iccCardReader = new PosIccCardReader();
    private final PosPiccCardReader piccCardReader = new PosPiccCardReader();

    public static synchronized POICardManager getDefault(Context context) {
        if (instance == null) instance = new POICardManager();
        return instance;
    }

    public PosIccCardReader getIccCardReader() { return iccCardReader; }

    public PosPiccCardReader getPiccCardReader() { return piccCardReader; }
}
