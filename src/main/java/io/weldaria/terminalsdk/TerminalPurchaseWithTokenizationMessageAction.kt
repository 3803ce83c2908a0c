/*
 * Delivers a caller-supplied message to a send-transaction listener as a no-argument action: a
 * transaction failure, then a local WeldariaException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class TerminalPurchaseWithTokenizationMessageAction(
    private val listener: SendTransactionListener,
    private val message: String,
) : () -> Unit {
    /**
     * Both callbacks share the message.
     */
    override fun invoke() {
        listener.onSendTransactionFailure(
            SendTransactionFailure.TransactionFailure(message),
        )
        // No throwable exists here, so the exception is built with local from the text alone.
        listener.onWeldariaException(
            WeldariaException.local(message),
        )
    }
}
