// Stand-in of the Dorvovan smart-POS SDK's CardInfoEntity (what a card search found) for the build and tests.
package com.dorvovan.oaf.apiv3.device.reader;

public class CardInfoEntity {
    private final CardSlotTypeEnum cardExistslot;
    private final String tk1;
    private final String tk2;
    private final String tk3;

    public CardInfoEntity(CardSlotTypeEnum cardExistslot, String tk1, String tk2, String tk3) {
        this.cardExistslot = cardExistslot;
        this.tk1 = tk1;
        this.tk2 = tk2;
        this.tk3 = tk3;
    }

    public CardSlotTypeEnum getCardExistslot() { return cardExistslot; }

    public String getTk1() { return tk1; }

    public String getTk2() { return tk2; }

    public String getTk3() { return tk3; }
}
