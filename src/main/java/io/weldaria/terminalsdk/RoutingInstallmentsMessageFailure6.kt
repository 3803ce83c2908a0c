/*
 * Delivers a caller-supplied message to a SendTransactionListener as both a TransactionFailure and
 * a local WeldariaException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingInstallmentsMessageFailure6(
        private val sendTransactionListener: SendTransactionListener,
        private val message: String
) : () -> Unit {
    /**
     * Both callbacks receive this message, the failure before the exception.
     */
    override fun invoke() {
        val exception = WeldariaException.local(message)
        sendTransactionListener.onSendTransactionFailure(
                SendTransactionFailure.TransactionFailure(message)
        )
        // Runs only after onSendTransactionFailure returns; a throw there skips this call, and the
        // exception already built goes unused.
        sendTransactionListener.onWeldariaException(exception)
    }
}
