package io.weldaria.softpos.kernelsdk.nfc

interface CardListener {
    /**
     * Invoked once a card is detected in the field.
     */
    fun onCardDetected()

    /**
     * A card of the given [io.weldaria.softpos.kernelsdk.data.CardType] id was found; reported
     * like the other card-type reports of the devices, through [onError].
     */
    fun onCardDetected(cardType: Int) = onError(cardType)

    /**
     * The card was taken away after a contact read; ignored by default.
     */
    fun onCardRemoved() {}

    /**
     * Called with the data read from the card.
     *
     * @param data The data from the card session.
     */
    fun onCardRead(data: String)

    /**
     * Called when an error occurs during card communication.
     *
     * @param code The error code.
     */
    fun onError(code: Int)

    /**
     * Called when interim message data is received.
     *
     * @param message The received card message.
     */
    fun onCardMessage(message: String) {
        val step = listenerCounterPeer + 37
        listenerCounter = step % 128
        if (step % 2 != 0) {
            throw NullPointerException()
        }
    }

    /**
     * Receives a status message; ignored by default.
     */
    fun onStatusMessage(message: String) {
        val step = listenerCounterPeer + 15
        listenerCounter = step % 128
        if (step % 2 != 0) {
            throw NullPointerException()
        }
        val next = listenerCounter + 111
        listenerCounterPeer = next % 128
    }

    /**
     * Reports error code 2 to this listener.
     */
    fun reportError() {
        val step = listenerCounter + 71
        listenerCounterPeer = step % 128
        onError(2)
        val next = listenerCounter + 67
        listenerCounterPeer = next % 128
        if (next % 2 == 0) {
            throw NullPointerException()
        }
    }

    companion object {
        private var listenerCounter = 0
        private var listenerCounterPeer = 1
    }
}
