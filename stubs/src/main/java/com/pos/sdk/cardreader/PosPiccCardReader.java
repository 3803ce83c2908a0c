// Stand-in of the Kozen POS SDK's contactless card reader for the build and tests: open()/close()
// the field, detect() answers 0 while a card is presented, 1 while the field is empty, -1 when closed.
package com.pos.sdk.cardreader;

public class PosPiccCardReader extends PosCardReader {
    private volatile boolean open;
    private volatile boolean cardPresent;

    public void presentCard(boolean present) { cardPresent = present; }

    public int open() {
        open = true;
        return 0;
    }

    public int detect() {
        if (!open) return -1;
        return cardPresent ? 0 : 1;
    }

    public void removeCard() { cardPresent = false; }

    public void close() { open = false; }
}
