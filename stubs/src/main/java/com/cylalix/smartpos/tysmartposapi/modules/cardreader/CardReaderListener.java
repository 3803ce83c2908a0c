// Stand-in of the Tianyu smart-POS SDK's card reading listener for the build and tests.
package com.cylalix.smartpos.tysmartposapi.modules.cardreader;

public interface CardReaderListener {
    void onReadCardType(CardInfo cardInfo);

    void onReadCard(CardInfo cardInfo);
}
