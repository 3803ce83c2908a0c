/*
 * A callback that reports a card read rejected because a transaction is already in progress.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.listeners.failures.ReadCardFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class PerformCardReadAlreadyInProgress(private val readCardListener: ReadCardListener) : () -> Unit {
    override fun invoke() = readCardListener.run {
        val message = "Transaction already in progress"
        // The order is fixed: onReaderError, then a GeneralFailure with the same text, then the
        // exception built from it, and all three fire on every invoke.
        WeldariaException.local(message).also {
            onReaderError(message)
            onReadCardFailure(ReadCardFailure.GeneralFailure(message))
            onWeldariaException(it)
        }
        Unit
    }
}
