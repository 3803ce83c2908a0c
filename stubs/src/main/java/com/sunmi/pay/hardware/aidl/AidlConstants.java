// Stand-in of the Sunmi pay hardware SDK's AidlConstants for the build and tests: card types are bit
// flags that callers OR together.
package com.sunmi.pay.hardware.aidl;

public class AidlConstants {
    public enum CardType {
        MAGNETIC(1), IC(2), NFC(4);

        private final int value;

        CardType(int value) { this.value = value; }

        public int getValue() { return value; }
    }
}
