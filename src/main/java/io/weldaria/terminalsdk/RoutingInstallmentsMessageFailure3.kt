/*
 * Sends one caller-supplied message to a SendTransactionListener twice, as a TransactionFailure
 * and as a local WeldariaException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

/**
 * As a () -> Unit it does nothing until invoked, and each invoke sends both reports again.
 */
internal class RoutingInstallmentsMessageFailure3(
        private val sendTransactionListener: SendTransactionListener,
        private val message: String
) : () -> Unit {
    /**
     * The message is delivered twice, failure first and exception second.
     */
    override fun invoke() {
        val exception = WeldariaException.local(message)
        sendTransactionListener.onSendTransactionFailure(
                SendTransactionFailure.TransactionFailure(message)
        )
        sendTransactionListener.onWeldariaException(exception)
    }
}
