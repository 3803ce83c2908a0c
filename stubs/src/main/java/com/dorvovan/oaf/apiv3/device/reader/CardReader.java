// Stand-in of the Dorvovan smart-POS SDK's card reader for the build and tests. A card is brought to a
// slot with presentCard(): if that slot is open and a search is running, the search listener gets
// result 0 and the card's entity, and the search ends.
package com.dorvovan.oaf.apiv3.device.reader;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class CardReader {
    private final Set<CardSlotTypeEnum> open = EnumSet.noneOf(CardSlotTypeEnum.class);
    private Set<CardSlotTypeEnum> searching = EnumSet.noneOf(CardSlotTypeEnum.class);
    private OnCardInfoListener listener;

    public synchronized void open(CardSlotTypeEnum slot) { open.add(slot); }

    public synchronized void close(CardSlotTypeEnum slot) { open.remove(slot); }

    public synchronized void searchCard(HashSet<CardSlotTypeEnum> slots, int timeoutSeconds, OnCardInfoListener listener) {
        this.searching = EnumSet.copyOf(slots);
        this.listener = listener;
    }

    public synchronized void stopSearch() {
        searching = EnumSet.noneOf(CardSlotTypeEnum.class);
        listener = null;
    }

    public void presentCard(CardInfoEntity card) {
        OnCardInfoListener target;
        synchronized (this) {
            CardSlotTypeEnum slot = card.getCardExistslot();
            if (listener == null || !searching.contains(slot) || !open.contains(slot)) return;
            target = listener;
            stopSearch();
        }
        target.onCardInfo(0, card);
    }
}
