// Stand-in of the Melvelia base SDK's CPU card channel (behind the PICC and ICC devices) for the build
// and tests. A plain device: it records every APDU it was sent and answers with the responses queued
// on it; empty answer when nothing answers.
package com.melvelia.basesdk.device.cpu;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class CPUCard {
    public final List<byte[]> sent = new ArrayList<>();
    public final Deque<byte[]> responses = new ArrayDeque<>();
    private boolean connected;

    public void connect() { connected = true; }

    public void disconnect() { connected = false; }

    public boolean isConnected() { return connected; }

    public synchronized byte[] transmit(byte[] apdu) {
        sent.add(apdu.clone());
        byte[] answer = connected ? responses.poll() : null;
        return answer == null ? new byte[0] : answer;
    }
}
