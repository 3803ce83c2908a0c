// Stand-in of the Newland NSDK's card reader card type enum for the build and tests.
package com.newland.nsdk.core.api.common.cardreader;

public enum CardType {
    CONTACT_CARD, CONTACTLESS_CARD
}
