// Stand-in of the Newland NSDK's card reader listener for the build and tests.
package com.newland.nsdk.core.api.common.cardreader;

import com.newland.nsdk.core.api.common.card.contactless.ContactlessCardInfo;
import com.newland.nsdk.core.api.common.card.contactless.ContactlessCardType;
import com.newland.nsdk.core.api.common.card.magcard.MagCardInfo;

public interface CardReaderListener {
    void onTimeout();

    void onCancel();

    void onFindMagCard(MagCardInfo magCardInfo);

    void onFindContactCard();

    void onFindContactlessCard(ContactlessCardType type, ContactlessCardInfo info);

    void onError(int code, String message);
}
