/*
 * Reports a card read refused as a duplicate of an in-flight intent, and carries that intent's
 * UUID to the listener.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.listeners.failures.ReadCardFailure
import io.weldaria.terminalsdk.utils.DuplicateInFlightIntentException

internal class PerformCardReadDuplicateIntent(
    private val readCardListener: ReadCardListener,
    private val intentUUID: String
) : () -> Unit {
    override fun invoke() = readCardListener.run {
        val message = "Duplicate request for an in-flight transaction"
        // The exception is built from the UUID, and the typed failure carries both the message and
        // the UUID; onReaderError, onReadCardFailure and onWeldariaException then run in this
        // order.
        DuplicateInFlightIntentException(intentUUID).also {
            onReaderError(message)
            onReadCardFailure(ReadCardFailure.DuplicateInFlightIntent(message, intentUUID))
            onWeldariaException(it)
        }
        Unit
    }
}
