// Stand-in of the Urovo ROM's android.device.IccManager (contact card slot) for the build and tests. A
// plain device: activate() succeeds while a card is inserted (presentCard), apduTransmit() records every
// APDU it was sent and answers with the responses queued on it (-1 when nothing answers).
package android.device;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class IccManager {
    private static final List<byte[]> SENT = new ArrayList<>();
    private static final Deque<byte[]> RESPONSES = new ArrayDeque<>();
    private static volatile boolean cardInserted;
    private boolean open;
    private boolean active;

    public static List<byte[]> sent() { return SENT; }

    public static Deque<byte[]> responses() { return RESPONSES; }

    public static void presentCard(boolean inserted) { cardInserted = inserted; }

    public int open(byte slot, byte cardType, byte voltage) {
        open = true;
        return 0;
    }

    /** ATR length into atr, or -1 while no card is inserted. */
    public int activate(byte[] atr) {
        if (!open || !cardInserted) return -1;
        active = true;
        atr[0] = 0x3B;
        atr[1] = 0x00;
        return 2;
    }

    public int apduTransmit(byte[] apdu, int length, byte[] response, byte[] sw) {
        byte[] command = new byte[length];
        System.arraycopy(apdu, 0, command, 0, length);
        synchronized (SENT) {
            SENT.add(command);
        }
        byte[] answer = active ? RESPONSES.poll() : null;
        if (answer == null || answer.length < 2) return -1;
        System.arraycopy(answer, 0, response, 0, answer.length);
        sw[0] = answer[answer.length - 2];
        sw[1] = answer[answer.length - 1];
        return answer.length;
    }

    public int deactivate() {
        active = false;
        return 0;
    }

    public int IccClose() {
        active = false;
        return 0;
    }

    public int close() {
        open = false;
        return 0;
    }
}
