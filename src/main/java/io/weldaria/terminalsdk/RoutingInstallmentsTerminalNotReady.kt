/*
 * Tells a SendTransactionListener the terminal is not ready, as a TransactionFailure and as a
 * local WeldariaException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Takes no message, so every instance reports the same text; the literal appears twice, and both
 * copies must change together to keep the reports matching.
 */
internal class RoutingInstallmentsTerminalNotReady(
        private val sendTransactionListener: SendTransactionListener
) : () -> Unit {
    /**
     * The fixed text "Terminal not ready" goes to both callbacks, with the failure first.
     */
    override fun invoke() {
        val exception = WeldariaException.local("Terminal not ready")
        sendTransactionListener.onSendTransactionFailure(
                SendTransactionFailure.TransactionFailure("Terminal not ready")
        )
        sendTransactionListener.onWeldariaException(exception)
    }
}
