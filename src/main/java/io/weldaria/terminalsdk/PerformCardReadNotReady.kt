/*
 * Reports a card read refused because the terminal is not ready: onReaderError, a GeneralFailure
 * and a local WeldariaException all receive the same message, in that order.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.listeners.failures.ReadCardFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class PerformCardReadNotReady(private val readCardListener: ReadCardListener) : () -> Unit {
    override fun invoke() = readCardListener.run {
        val message = "Terminal not ready"
        WeldariaException.local(message).also {
            onReaderError(message)
            onReadCardFailure(ReadCardFailure.GeneralFailure(message))
            onWeldariaException(it)
        }
        Unit
    }
}
