package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Reports the exception on both channels of the same listener.
 */
internal class TerminalPurchaseVoidErrorAction(
    private val readCardListener: ReadCardListener,
    private val e: Exception,
) : () -> Unit {
    override fun invoke() {
        // The message may be null here; the second call gets the whole exception.
        readCardListener.onReaderError(e.message)
        readCardListener.onWeldariaException(WeldariaException.fromThrowable(e))
    }
}
