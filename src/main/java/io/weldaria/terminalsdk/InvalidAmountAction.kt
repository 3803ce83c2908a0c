/*
 * Reports an invalid payment amount to a SendTransactionListener when invoked as a no-argument
 * function. It raises two callbacks that share one message: a TransactionFailure, and then a
 * locally built WeldariaException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.INVALID_PAYMENT_AMOUNT_MESSAGE
import io.weldaria.terminalsdk.utils.WeldariaException

internal class InvalidAmountAction(
    private val sendTransactionListener: SendTransactionListener,
) : () -> Unit {
    override fun invoke() {
        // The message is the shared INVALID_PAYMENT_AMOUNT_MESSAGE constant, so both callbacks
        // carry identical text.
        val msg = INVALID_PAYMENT_AMOUNT_MESSAGE
        // The failure is reported before the exception.
        val exception = WeldariaException.local(msg)
        sendTransactionListener.onSendTransactionFailure(
            SendTransactionFailure.TransactionFailure(msg),
        )
        sendTransactionListener.onWeldariaException(exception)
    }
}
