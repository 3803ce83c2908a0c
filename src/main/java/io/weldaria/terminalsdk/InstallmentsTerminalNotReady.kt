package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Terminal not ready: report a reader error to the card listener.
 */
internal class InstallmentsTerminalNotReady(
    private val readCardListener: ReadCardListener,
) : Function0<Unit> {
    override fun invoke() {
        // Reported as a reader error on the card listener, not as an installments failure.
        val exception = WeldariaException.local("Terminal not ready")
        readCardListener.onReaderError("Terminal not ready")
        readCardListener.onWeldariaException(exception)
    }
}
