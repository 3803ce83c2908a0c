package io.weldaria.softpos.kernelsdk.data

/** The interface a card was presented on; ids are the ones the device adapters report. */
enum class CardType(val id: Int) {
    UNDETERMINED(0),
    CONTACT(1),
    CONTACTLESS(2),
    MAGNETIC(3);

    companion object {
        @JvmStatic
        fun getType(id: Int): CardType = entries.firstOrNull { it.id == id } ?: UNDETERMINED
    }
}
