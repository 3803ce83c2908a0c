package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.ReadCardListener
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Sends a fixed "Terminal not ready" error to onReaderError, then as a local WeldariaException.
 */
internal class OpenRefundNotReadyAction(
    private val readCardListener: ReadCardListener
) : () -> Unit {
    override fun invoke() {
        val weldariaException = WeldariaException.local("Terminal not ready")
        readCardListener.onReaderError("Terminal not ready")
        readCardListener.onWeldariaException(weldariaException)
    }
}
