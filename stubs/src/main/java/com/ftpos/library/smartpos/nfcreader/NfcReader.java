// Stand-in of the Feitian smart-POS library's contactless reader for the build and tests. A plain
// device: it records every APDU it was sent and answers with the responses queued on it (0 = ok,
// 1 when nothing answers).
package com.ftpos.library.smartpos.nfcreader;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class NfcReader {
    private static NfcReader instance;
    public final List<byte[]> sent = new ArrayList<>();
    public final Deque<byte[]> responses = new ArrayDeque<>();

    public static synchronized NfcReader getInstance(Context context) {
        if (instance == null) instance = new NfcReader();
        return instance;
    }

    public synchronized int sendApduCustomer(byte[] apdu, int length, byte[] response, int[] responseLength) {
        sent.add(java.util.Arrays.copyOf(apdu, length));
        byte[] answer = responses.poll();
        if (answer == null) return 1;
        System.arraycopy(answer, 0, response, 0, answer.length);
        responseLength[0] = answer.length;
        return 0;
    }

    public void close() {
    }
}
