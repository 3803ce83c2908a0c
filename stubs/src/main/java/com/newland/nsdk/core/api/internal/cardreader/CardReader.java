// Stand-in of the Newland NSDK's card reader module for the build and tests. The terminal's card field:
// presentContactCard()/presentContactlessCard() report a card to the listener of an open reader and
// fill the slot; the CPU card classes answer the APDUs from the slot's queued responses and record
// what they were sent.
package com.newland.nsdk.core.api.internal.cardreader;

import com.newland.nsdk.core.api.common.card.contact.ContactCardSlot;
import com.newland.nsdk.core.api.common.card.contactless.ContactlessCardInfo;
import com.newland.nsdk.core.api.common.card.contactless.ContactlessCardType;
import com.newland.nsdk.core.api.common.cardreader.CardReaderListener;
import com.newland.nsdk.core.api.common.cardreader.CardReaderParameters;
import com.newland.nsdk.core.api.common.cardreader.CardType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class CardReader {
    private static final CardReader INSTANCE = new CardReader();

    public final List<byte[]> sent = new ArrayList<>();
    public final Deque<byte[]> responses = new ArrayDeque<>();
    private volatile boolean contactCardInSlot;
    private volatile boolean contactlessCardInField;
    private List<CardType> openTypes = new ArrayList<>();
    private CardReaderListener listener;

    public static CardReader terminal() { return INSTANCE; }

    public synchronized void openCardReader(CardType[] types, int timeoutSeconds, CardReaderParameters parameters,
                                            CardReaderListener listener) {
        this.openTypes = new ArrayList<>(Arrays.asList(types));
        this.listener = listener;
    }

    public void cancelCardReader() {
        CardReaderListener target;
        synchronized (this) {
            target = listener;
            listener = null;
            openTypes = new ArrayList<>();
        }
        if (target != null) target.onCancel();
    }

    public boolean checkCardSlotStatus(ContactCardSlot slot) { return contactCardInSlot; }

    public void presentContactCard(boolean present) {
        contactCardInSlot = present;
        CardReaderListener target = present ? take(CardType.CONTACT_CARD) : null;
        if (target != null) target.onFindContactCard();
    }

    public void presentContactlessCard(boolean present) {
        contactlessCardInField = present;
        CardReaderListener target = present ? take(CardType.CONTACTLESS_CARD) : null;
        if (target != null) target.onFindContactlessCard(ContactlessCardType.TYPE_A, new ContactlessCardInfo());
    }

    public boolean isContactCardInSlot() { return contactCardInSlot; }

    public boolean isContactlessCardInField() { return contactlessCardInField; }

    /** One APDU to the card: recorded; the next queued answer, or null when nothing answers. */
    public synchronized byte[] exchange(byte[] apdu) {
        sent.add(apdu.clone());
        return responses.poll();
    }

    private synchronized CardReaderListener take(CardType type) {
        if (listener == null || !openTypes.contains(type)) return null;
        CardReaderListener target = listener;
        listener = null;
        openTypes = new ArrayList<>();
        return target;
    }
}
