/*
 * Reports one message to a SendTransactionListener as a TransactionFailure and as a local
 * WeldariaException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingInstallmentsMessageFailure5(
        private val sendTransactionListener: SendTransactionListener,
        private val message: String
) : () -> Unit {
    /**
     * The message is reported as a TransactionFailure, then wrapped by WeldariaException.local.
     */
    override fun invoke() {
        val exception = WeldariaException.local(message)
        // The failure goes out before onWeldariaException, so if this callback throws, the
        // exception report is never sent.
        sendTransactionListener.onSendTransactionFailure(
                SendTransactionFailure.TransactionFailure(message)
        )
        sendTransactionListener.onWeldariaException(exception)
    }
}
