// Stand-in of the Kozen POS SDK's card readers for the build and tests (shared part of the contact and
// contactless reader). A plain device: it records every APDU it was sent and answers with the
// responses queued on it (data and status word, split into the two out-buffers).
package com.pos.sdk.cardreader;

import com.pos.sdk.utils.PosByteArray;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public abstract class PosCardReader {
    public final List<byte[]> sent = new ArrayList<>();
    public final Deque<byte[]> responses = new ArrayDeque<>();

    /** 0 with the answer split into data and SW, -1 when nothing answers. */
    public synchronized int transmitApdu(byte[] apdu, PosByteArray response, PosByteArray sw) {
        sent.add(apdu.clone());
        byte[] answer = responses.poll();
        if (answer == null || answer.length < 2) return -1;
        response.buffer = answer.length == 2 ? null : java.util.Arrays.copyOf(answer, answer.length - 2);
        sw.buffer = java.util.Arrays.copyOfRange(answer, answer.length - 2, answer.length);
        return 0;
    }
}
