// Stand-in of the Melvelia base SDK's contactless card device for the build and tests: presentCard()
// reports result 1 to the listener of a running search.
package com.melvelia.basesdk.device.picc;

import com.melvelia.basesdk.device.cpu.CPUCard;

public class PICCCardDevice {
    private final CPUCard cpuCard = new CPUCard();
    private OnPICCCardHandleListener listener;

    public CPUCard getCpuCard() { return cpuCard; }

    public synchronized void listenForCard(OnPICCCardHandleListener listener, int timeoutMs) { this.listener = listener; }

    public synchronized void cancel() { listener = null; }

    public void presentCard() {
        OnPICCCardHandleListener target;
        synchronized (this) {
            target = listener;
            listener = null;
        }
        if (target != null) target.handleCardReaderResult(1, new PICCCardSearchResult());
    }
}
