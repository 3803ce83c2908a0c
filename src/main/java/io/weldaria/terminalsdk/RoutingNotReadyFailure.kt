/*
 * Callable that reports a send attempted while the terminal was not ready. The listener gets a
 * transaction failure, then a local exception.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingNotReadyFailure(
    private val sendTransactionListener: SendTransactionListener
) : () -> Unit {
    override fun invoke() {
        reportTerminalNotReady()
    }
    private fun reportTerminalNotReady() {
        // The text "Terminal not ready" is fixed here, so this class takes no message parameter.
        val exception = WeldariaException.local("Terminal not ready")
        sendTransactionListener.onSendTransactionFailure(
            SendTransactionFailure.TransactionFailure("Terminal not ready"))
        sendTransactionListener.onWeldariaException(exception)
    }
}
