package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.utils.WeldariaException

private class TerminalNotReadyAction(
    private val readCardListener: ReadCardListener,
) : () -> Unit {
    /**
     * Reports the failure twice: a plain message through onReaderError, then a local
     * WeldariaException with the same text.
     */
    override fun invoke() {
        val message = "Terminal not ready"
        val cause = WeldariaException.local(message)
        readCardListener.onReaderError(message)
        readCardListener.onWeldariaException(cause)
    }
}
