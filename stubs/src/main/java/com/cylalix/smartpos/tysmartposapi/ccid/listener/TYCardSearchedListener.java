// Stand-in of the Tianyu smart-POS SDK's card-search listener for the build and tests.
package com.cylalix.smartpos.tysmartposapi.ccid.listener;

public interface TYCardSearchedListener {
    void onICCardSearched(int status);

    void onRFCardSearched(int status);

    void onMAGCardSearched(byte[] track);
}
