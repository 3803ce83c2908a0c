/*
 * Sends a caller-supplied message to a SendTransactionListener, as a TransactionFailure and then
 * as a local WeldariaException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * Stores the listener and message at construction; invoke can run any number of times and reports
 * both each time.
 */
internal class RoutingInstallmentsMessageFailure7(
        private val sendTransactionListener: SendTransactionListener,
        private val message: String
) : () -> Unit {
    /**
     * The failure goes out first, then a local WeldariaException with identical text.
     */
    override fun invoke() {
        val exception = WeldariaException.local(message)
        sendTransactionListener.onSendTransactionFailure(
                SendTransactionFailure.TransactionFailure(message)
        )
        sendTransactionListener.onWeldariaException(exception)
    }
}
