// Stand-in of the Tianyu smart-POS SDK's device API (NFC part) for the build and tests. A plain
// device: it records every APDU it was sent and answers with the responses queued on it; a card is
// brought into the field with presentCard(), which reports RF status 18 (card found) while NFC is open.
package com.cylalix.smartpos.tysmartposapi;

import android.content.Context;

import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class NPITYSmartPosApi {
    public static final int RF_CARD_FOUND = 18;
    private static NPITYSmartPosApi instance;

    /** APDUs sent to the card, in order. */
    public final List<byte[]> sent = new ArrayList<>();
    /** Answers of the card in the field (data and status word), taken in order. */
    public final Deque<byte[]> responses = new ArrayDeque<>();
    private TYCardSearchedListener listener;
    private boolean nfcOpen;

    public static synchronized NPITYSmartPosApi get(Context context) {
        if (instance == null) instance = new NPITYSmartPosApi();
        return instance;
    }

    public void setOnCardSearchListener(TYCardSearchedListener listener) { this.listener = listener; }

    public void openNFC() { nfcOpen = true; }

    public void closeNFC() { nfcOpen = false; }

    public boolean isNfcOpen() { return nfcOpen; }

    public void presentCard() {
        if (nfcOpen && listener != null) listener.onRFCardSearched(RF_CARD_FOUND);
    }

    /** Status 0 with the hex answer, 2 for an empty command, 1 when nothing answers. */
    public OperationResult transmitRF(byte[] apdu) {
        OperationResult result = new OperationResult();
        if (apdu == null || apdu.length == 0) {
            result.setStatusCode(2);
            return result;
        }
        sent.add(apdu.clone());
        byte[] answer = nfcOpen ? responses.poll() : null;
        if (answer == null) {
            result.setStatusCode(1);
            return result;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : answer) hex.append(String.format("%02X", b));
        result.setStatusCode(0);
        result.setData(hex.toString());
        return result;
    }
}
