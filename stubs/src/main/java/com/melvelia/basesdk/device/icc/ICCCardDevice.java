// Stand-in of the Melvelia base SDK's contact card device for the build and tests: presentCard()
// reports result 1 to the listener of a running search.
package com.melvelia.basesdk.device.icc;

import com.melvelia.basesdk.device.cpu.CPUCard;

public class ICCCardDevice {
    private final CPUCard cpuCardHandler = new CPUCard();
    private OnICCCardHandlerListener listener;

    public CPUCard getCpuCardHandler() { return cpuCardHandler; }

    public synchronized void listenForCard(OnICCCardHandlerListener listener, int timeoutMs) { this.listener = listener; }

    public void presentCard() {
        OnICCCardHandlerListener target;
        synchronized (this) {
            target = listener;
            listener = null;
        }
        if (target != null) target.handleCardReaderResult(1, new ICCCardSearchResult());
    }
}
