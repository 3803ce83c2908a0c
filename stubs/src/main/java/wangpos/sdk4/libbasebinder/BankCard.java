// Stand-in of the Wiseasy (wangpos sdk4) BankCard card-reader binder for the build and tests. A plain
// device: it records every APDU it was sent and answers with the responses queued on it; a card is
// put on the reader with presentCard(), and cardReaderDetact() then reports 7 (card present).
package wangpos.sdk4.libbasebinder;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class BankCard {
    public static final int CARD_PRESENT = 7;
    public static final int NO_CARD = 1;
    private static final List<byte[]> SENT = new ArrayList<>();
    private static final Deque<byte[]> RESPONSES = new ArrayDeque<>();
    private static volatile boolean cardPresent;
    private static volatile boolean readerOpen;

    public BankCard(Context context) {
    }

    public static List<byte[]> sent() { return SENT; }

    public static Deque<byte[]> responses() { return RESPONSES; }

    public static void presentCard(boolean present) { cardPresent = present; }

    /** mode 1 opens the reader, 2 closes it. */
    public int openCloseCardReader(int cardType, int mode) {
        readerOpen = mode == 1;
        return 0;
    }

    public int cardReaderDetact(int mode, int cardType, int flag, byte[] response, int[] responseLength, String tag) {
        return readerOpen && cardPresent ? CARD_PRESENT : NO_CARD;
    }

    public int piccDetect() {
        return cardPresent ? 0 : NO_CARD;
    }

    public synchronized int sendAPDU(int cardType, byte[] apdu, int length, byte[] response, int[] responseLength) {
        byte[] command = new byte[length];
        System.arraycopy(apdu, 0, command, 0, length);
        SENT.add(command);
        byte[] answer = cardPresent ? RESPONSES.poll() : null;
        if (answer == null) {
            responseLength[0] = 0;
            return -1;
        }
        System.arraycopy(answer, 0, response, 0, answer.length);
        responseLength[0] = answer.length;
        return 0;
    }
}
