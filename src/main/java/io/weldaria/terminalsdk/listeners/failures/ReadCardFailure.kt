package io.weldaria.terminalsdk.listeners.failures

/**
 * Failure for reading a card.
 *
 * - [GeneralFailure]: general failure with an optional message.
 * - [DuplicateInFlightIntent]: a card-read intent is already in flight.
 */
sealed class ReadCardFailure {
    /**
     * An omitted message is empty, not null, and two instances with equal messages compare equal.
     */
    data class GeneralFailure(val message: String? ="") : ReadCardFailure()

    /**
     * [intentId] identifies the intent already in flight; null when unknown.
     */
    data class DuplicateInFlightIntent(
        val message: String? = "",
        val intentId: String? = null
    ) : ReadCardFailure()
}
