// Stand-in of the Newland NSDK's card reader parameters for the build and tests.
package com.newland.nsdk.core.api.common.cardreader;

import com.newland.nsdk.core.api.common.card.contact.ContactCardSlot;
import com.newland.nsdk.core.api.common.card.contactless.ContactlessCardType;

public class CardReaderParameters {
    private ContactlessCardType[] contactlessCardTypes = new ContactlessCardType[0];
    private ContactCardSlot[] cardSlots = new ContactCardSlot[0];

    public void setContactlessCardTypes(ContactlessCardType[] types) { contactlessCardTypes = types; }

    public ContactlessCardType[] getContactlessCardTypes() { return contactlessCardTypes; }

    public void setCardSlots(ContactCardSlot[] slots) { cardSlots = slots; }

    public ContactCardSlot[] getCardSlots() { return cardSlots; }
}
