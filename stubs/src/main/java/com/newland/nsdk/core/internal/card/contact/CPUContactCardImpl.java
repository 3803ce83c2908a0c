// Stand-in of the Newland NSDK's contact CPU card for the build and tests: works on the stand-in
// terminal's card slot (CardReader.terminal()).
package com.newland.nsdk.core.internal.card.contact;

import com.newland.nsdk.core.api.common.card.contact.ContactCardSlot;
import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.internal.card.contact.CPUContactCard;
import com.newland.nsdk.core.api.internal.cardreader.CardReader;

public class CPUContactCardImpl implements CPUContactCard {
    private final ContactCardSlot slot;
    private boolean powered;

    public CPUContactCardImpl(ContactCardSlot slot) {
        this.slot = slot;
    }

    @Override
    public byte[] powerUp() throws NSDKException {
        if (!CardReader.terminal().isContactCardInSlot()) throw new NSDKException(-1, "no card in " + slot);
        powered = true;
        // Every power-up in this stub returns the same two bytes, whatever card was presented; a
        // real reader returns the answer-to-reset the card itself sends.
        return new byte[]{0x3B, 0x00};
    }

    @Override
    public void powerDown() { powered = false; }

    @Override
    public byte[] performAPDU(byte[] apdu) throws NSDKException {
        if (!powered) throw new NSDKException(-1, "card not powered");
        byte[] answer = CardReader.terminal().exchange(apdu);
        if (answer == null) throw new NSDKException(-1, "no answer from card");
        return answer;
    }
}
