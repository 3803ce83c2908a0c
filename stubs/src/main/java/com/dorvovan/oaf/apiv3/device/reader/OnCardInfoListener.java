// Stand-in of the Dorvovan smart-POS SDK's card search listener for the build and tests.
package com.dorvovan.oaf.apiv3.device.reader;

public interface OnCardInfoListener {
    void onCardInfo(int resultCode, CardInfoEntity cardInfo);

    void onSwipeIncorrect();

    void onMultipleCards();
}
