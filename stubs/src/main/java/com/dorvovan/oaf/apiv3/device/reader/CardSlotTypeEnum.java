// Stand-in of the Dorvovan smart-POS SDK's card slot enum for the build and tests.
package com.dorvovan.oaf.apiv3.device.reader;

public enum CardSlotTypeEnum {
    RF, ICC1, SWIPE
}
