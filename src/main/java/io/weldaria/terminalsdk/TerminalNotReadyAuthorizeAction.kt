package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Invoked by [Terminal]'s authorize path when the terminal is not ready.
 * Notifies the listener and fires weldariaException.
 */
internal class TerminalNotReadyAuthorizeAction(private val readCardListener: ReadCardListener) : () -> Unit {
    override fun invoke() {
        // The same message goes to both callbacks, so the reader error and the exception match.
        val ex = WeldariaException.local("Terminal not ready")
        // The reader error is reported before the exception.
        readCardListener.onReaderError("Terminal not ready")
        readCardListener.onWeldariaException(ex)
    }
}
