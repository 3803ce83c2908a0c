// Stand-in of the Tianyu smart-POS SDK's card reader device interface for the build and tests.
package com.cylalix.smartpos.tysmartposapi.modules.cardreader;

import com.cylalix.smartpos.tysmartposapi.OperationResult;

public interface CardReaderDevice {
    void setReadCardConfig(boolean allowMsr, boolean allowIc, boolean allowRf);

    CardInfo readCard(String strMoney, String strTime, byte cardInfoEntryMode, byte nTimeOut,
                      CardReaderListener cardReaderListener, Object... object);

    boolean cancelReadCard();

    int startSearchCard(boolean allowMsr, boolean allowIc, boolean allowRf, int timeouts);

    int stopSearchCard();

    CardInfo getMagCardData(Object... object);

    OperationResult powerOn();

    int powerOff();

    int halt();

    int active();

    int isCardExists();

    int isRfCardExists();

    OperationResult transmitIC(byte[] apdu);

    OperationResult transmitRF(byte[] apdu);

    int openPSAMCard(int slot);

    int closePSAMCard(int slot);

    OperationResult transmitPSAM(int slot, byte[] apdu);

    int verifyKeyA(int block, byte[] key);

    int verifyKeyB(int block, byte[] key);

    OperationResult readBlock(int block, int blockNum);

    int writeBlock(int block, int blockNum, byte[] data);

    int writeValue(int block, int blockNum, byte[] data);

    OperationResult readValue(int block, int blockNum);

    int increaseValue(int block, int blockNum, int value);

    int decreaseValue(int block, int blockNum, int value);

    OperationResult readMifareUltralightCard(int block);

    int writeMifareUltralightCard(int block, byte[] data);
}
