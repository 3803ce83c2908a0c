// Stand-in of the Dorvovan smart-POS SDK's DeviceEngine for the build and tests: one card reader and one
// CPU card handler per slot.
package com.dorvovan.oaf.apiv3;

import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;

import java.util.EnumMap;
import java.util.Map;

public class DeviceEngine {
    private final CardReader cardReader = new CardReader();
    private final Map<CardSlotTypeEnum, CPUCardHandler> handlers = new EnumMap<>(CardSlotTypeEnum.class);

    public CardReader getCardReader() { return cardReader; }

    public synchronized CPUCardHandler getCPUCardHandler(CardSlotTypeEnum slot) {
        if (slot == CardSlotTypeEnum.SWIPE) return null;
        return handlers.computeIfAbsent(slot, s -> new CPUCardHandler());
    }
}
