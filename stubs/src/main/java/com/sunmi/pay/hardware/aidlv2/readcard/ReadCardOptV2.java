// Stand-in of the Sunmi pay hardware SDK's ReadCardOptV2 (card reader service) for the build and tests.
// A plain device: checkCard() waits for a card of the asked types; presentCard(type) reports it to the
// waiting callback; transmitApdu() records every APDU it was sent and answers with the responses
// queued on it (-1 when nothing answers).
package com.sunmi.pay.hardware.aidlv2.readcard;

import android.os.Bundle;

import com.sunmi.pay.hardware.aidl.AidlConstants;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class ReadCardOptV2 {
    public final List<byte[]> sent = new ArrayList<>();
    public final Deque<byte[]> responses = new ArrayDeque<>();
    private int checkTypes;
    private CheckCardCallbackV2 callback;
    private int cardsPresent;
    private int cardsPowered;

    public synchronized void checkCard(int cardTypes, CheckCardCallbackV2 callback, int timeoutSeconds) {
        this.checkTypes = cardTypes;
        this.callback = callback;
    }

    public synchronized void cancelCheckCard() {
        checkTypes = 0;
        callback = null;
    }

    public synchronized void cardOff(int cardTypes) { cardsPowered &= ~cardTypes; }

    /** 2 while a card of the type is present, 1 while it is absent. */
    public synchronized int getCardExistStatus(int cardType) { return (cardsPresent & cardType) != 0 ? 2 : 1; }

    public void presentCard(AidlConstants.CardType type) {
        CheckCardCallbackV2 target;
        synchronized (this) {
            cardsPresent |= type.getValue();
            if (callback == null || (checkTypes & type.getValue()) == 0) return;
            target = callback;
            cardsPowered |= type.getValue();
            cancelCheckCard();
        }
        Bundle info = new Bundle();
        if (type == AidlConstants.CardType.NFC) target.findRFCardEx(info);
        else if (type == AidlConstants.CardType.IC) target.findICCardEx(info);
        else target.findMagCard(info);
    }

    public synchronized void removeCard(AidlConstants.CardType type) {
        cardsPresent &= ~type.getValue();
        cardsPowered &= ~type.getValue();
    }

    public synchronized int transmitApdu(int cardType, byte[] apdu, byte[] response) {
        sent.add(apdu.clone());
        byte[] answer = (cardsPowered & cardType) != 0 ? responses.poll() : null;
        if (answer == null) return -1;
        System.arraycopy(answer, 0, response, 0, answer.length);
        return answer.length;
    }
}
