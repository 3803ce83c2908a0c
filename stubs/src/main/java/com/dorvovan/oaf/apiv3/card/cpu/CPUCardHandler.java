// Stand-in of the Dorvovan smart-POS SDK's CPU card handler (one per slot) for the build and tests. A
// plain device: it records every APDU it was sent and answers with the responses queued on it; null
// when nothing answers or the card is not powered.
package com.dorvovan.oaf.apiv3.card.cpu;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class CPUCardHandler {
    public final List<byte[]> sent = new ArrayList<>();
    public final Deque<byte[]> responses = new ArrayDeque<>();
    private boolean powered;

    public boolean powerOn(byte[] atr) {
        powered = true;
        return true;
    }

    public boolean powerOff() {
        powered = false;
        return true;
    }

    public synchronized byte[] exchangeAPDUCmd(byte[] apdu) {
        sent.add(apdu.clone());
        return responses.poll();
    }

    public boolean isPowered() { return powered; }
}
