/*
 * Turns a caught exception into the two failure callbacks of a send-transaction listener, with the
 * failure first and the exception second.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalPurchaseWithTokenizationErrorAction(
    private val sendTransactionListener: SendTransactionListener,
    private val e: Exception,
) : () -> Unit {
    override fun invoke() {
        // A null exception message falls back to "Purchase failed", so the failure always carries
        // text.
        sendTransactionListener.onSendTransactionFailure(
            SendTransactionFailure.TransactionFailure(e.message ?: "Purchase failed"),
        )
        sendTransactionListener.onWeldariaException(
            WeldariaException.fromThrowable(e),
        )
    }
}
