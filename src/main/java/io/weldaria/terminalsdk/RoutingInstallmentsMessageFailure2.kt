/*
 * Reports a caller-supplied message to a SendTransactionListener as a failure and as an exception.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingInstallmentsMessageFailure2(
        private val sendTransactionListener: SendTransactionListener,
        private val message: String
) : () -> Unit {
    /**
     * The message is sent as a TransactionFailure, then as a local WeldariaException.
     */
    override fun invoke() {
        // Built up front, so if WeldariaException.local throws, neither callback runs; the class
        // holds no flag, so every invoke repeats both reports.
        val exception = WeldariaException.local(message)
        sendTransactionListener.onSendTransactionFailure(
                SendTransactionFailure.TransactionFailure(message)
        )
        sendTransactionListener.onWeldariaException(exception)
    }
}
