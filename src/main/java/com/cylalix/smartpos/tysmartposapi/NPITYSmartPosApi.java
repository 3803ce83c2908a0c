// Stand-in of the Tianyu smart-POS SDK's device API entry (card reader part) for the build and tests.
// Its card reader calls are those of the SDK's NPCardReaderDevice in this folder, whose reader helper
// is the device stand-in (stubs: inner.helper.CardReaderHelper).
package com.cylalix.smartpos.tysmartposapi;

import android.content.Context;

import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;

public class NPITYSmartPosApi {
    private static NPITYSmartPosApi instance;
    private final NPCardReaderDevice cardReader;

    private NPITYSmartPosApi(Context context) {
        BasePos.setContext(context);
        cardReader = NPCardReaderDevice.getInstance();
    }

    public static synchronized NPITYSmartPosApi get(Context context) {
        if (instance == null) instance = new NPITYSmartPosApi(context);
        return instance;
    }

    public void setOnCardSearchListener(TYCardSearchedListener listener) {
        cardReader.setOnCardSearchListener(listener);
    }

    public void openNFC() {
        cardReader.openNFC();
    }

    public void closeNFC() {
        cardReader.closeNFC();
    }

    public OperationResult transmitRF(byte[] apdu) {
        return cardReader.transmitRF(apdu);
    }
}
