// Stand-in of the Tianyu smart-POS SDK's card reader helper for the build and tests. A plain device: it
// opens/closes the reader channels on the DeviceApi, records every command it was sent (name and data)
// and answers each with the next queued CommandResponseData, or null when nothing answers. A card
// brought into the open RF field (presentRfCard) is reported to the search listener as status 18.
package com.cylalix.smartpos.tysmartposapi.inner.helper;

import com.cylalix.smartpos.tysmartposapi.base.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.base.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;
import com.cylalix.smartpos.tysmartposapi.inner.model.CardInfo;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class CardReaderHelper {
    public static final int RF_CARD_FOUND = 18;
    public final List<String> sent = new ArrayList<>();
    public final Deque<CommandResponseData> responses = new ArrayDeque<>();
    /** Magnetic stripe data of the last swipe, null when none. */
    public CardInfo mscData;
    public TYCardSearchedListener cardSearchedListener;
    private static CardReaderHelper terminalReader;
    private final DeviceApi deviceApi;

    public CardReaderHelper(DeviceApi deviceApi, TerminalApi terminalApi) {
        this.deviceApi = deviceApi;
        terminalReader = this;
    }

    /** The reader of this terminal (the last one the SDK built). */
    public static CardReaderHelper terminalReader() { return terminalReader; }

    public boolean openReader(boolean msr, boolean ic, boolean rf) {
        if (msr) deviceApi.mscOpen = true;
        if (ic) deviceApi.icOpen = true;
        if (rf) deviceApi.nfcOpen = true;
        return true;
    }

    public boolean closeReader(boolean msr, boolean ic, boolean rf) {
        if (msr) deviceApi.closeMsc();
        if (ic) deviceApi.closeIC();
        if (rf) deviceApi.closeNFC();
        return true;
    }

    public void setCardSearchedListener(TYCardSearchedListener listener) { cardSearchedListener = listener; }

    public void presentRfCard() {
        if (deviceApi.nfcOpen && cardSearchedListener != null) cardSearchedListener.onRFCardSearched(RF_CARD_FOUND);
    }

    public CommandResponseData powerOn() { return command("powerOn"); }

    public CommandResponseData powerOff() { return command("powerOff"); }

    public CommandResponseData halt() { return command("halt"); }

    public CommandResponseData active() { return command("active"); }

    public CommandResponseData isCardExists() { return command("isCardExists"); }

    public CommandResponseData getRfCardATR() { return command("getRfCardATR"); }

    public CommandResponseData transmitIC(byte[] apdu) { return command("transmitIC", apdu); }

    public CommandResponseData transmitRF(byte[] apdu) { return command("transmitRF", apdu); }

    public CommandResponseData openPSAMCard(int slot) { return command("openPSAMCard", slot); }

    public CommandResponseData closePSAMCard(int slot) { return command("closePSAMCard", slot); }

    public CommandResponseData transmitPSAM(int slot, byte[] apdu) { return command("transmitPSAM", slot, apdu); }

    public CommandResponseData verifyKey(int block, byte[] key, int keyType) { return command("verifyKey", block, key, keyType); }

    public CommandResponseData readBlock(int block, int blockNum) { return command("readBlock", block, blockNum); }

    public CommandResponseData writeBlock(int block, int blockNum, byte[] data) { return command("writeBlock", block, blockNum, data); }

    public CommandResponseData writeValue(int block, int blockNum, byte[] data) { return command("writeValue", block, blockNum, data); }

    public CommandResponseData readValue(int block, int blockNum) { return command("readValue", block, blockNum); }

    public CommandResponseData increaseValue(int block, int blockNum, int value) { return command("increaseValue", block, blockNum, value); }

    public CommandResponseData decreaseValue(int block, int blockNum, int value) { return command("decreaseValue", block, blockNum, value); }

    public CommandResponseData readMifareUltralightCard(int block) { return command("readMifareUltralightCard", block); }

    public CommandResponseData writeMifareUltralightCard(int block, byte[] data) { return command("writeMifareUltralightCard", block, data); }

    public CommandResponseData subCommonEncTrack2Data(String keyIndex, String track2) { return command("subCommonEncTrack2Data", keyIndex, track2); }

    public CardInfo subCommonGetMscData(String keyIndex, byte mode) {
        sent.add("subCommonGetMscData " + keyIndex);
        return mscData;
    }

    private synchronized CommandResponseData command(String name, Object... args) {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args) line.append(' ').append(arg instanceof byte[] ? Arrays.toString((byte[]) arg) : arg);
        sent.add(line.toString());
        return responses.poll();
    }
}
