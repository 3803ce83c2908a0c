// Stand-in of the Feitian smart-POS library's card search callback for the build and tests.
package com.ftpos.library.smartpos.emv;

public interface OnSearchCardCallback {
    void onSuccess(int cardType, TrackData trackData);

    void onError(int code);
}
