// Stand-in of the Newland NSDK's contactless CPU card for the build and tests: works on the stand-in
// terminal's field (CardReader.terminal()); fails when no card is in the field.
package com.newland.nsdk.core.internal.card.contactless;

import com.newland.nsdk.core.api.common.exception.NSDKException;
import com.newland.nsdk.core.api.internal.card.contactless.CPUContactlessCard;
import com.newland.nsdk.core.api.internal.cardreader.CardReader;

public class CPUContactlessCardImpl implements CPUContactlessCard {
    private boolean active;

    @Override
    public void activate() throws NSDKException {
        if (!CardReader.terminal().isContactlessCardInField()) throw new NSDKException(-1, "no card in field");
        active = true;
    }

    @Override
    public void deactivate() { active = false; }

    @Override
    public byte[] performAPDU(byte[] apdu) throws NSDKException {
        if (!active) throw new NSDKException(-1, "card not active");
        byte[] answer = CardReader.terminal().exchange(apdu);
        if (answer == null) throw new NSDKException(-1, "no answer from card");
        return answer;
    }
}
