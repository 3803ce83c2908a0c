/*
 * Reports a caller-supplied message to the listener held as trackedSendTransactionListener, as a
 * TransactionFailure and then as a local WeldariaException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingInstallmentsTrackedMessageFailure1(
        private val trackedSendTransactionListener: SendTransactionListener,
        private val message: String
) : () -> Unit {
    /**
     * The tracked listener gets the message as a TransactionFailure, then as a local
     * WeldariaException.
     */
    override fun invoke() {
        // Built first, so if WeldariaException.local throws, the listener gets neither call; each
        // invoke repeats both reports.
        val exception = WeldariaException.local(message)
        trackedSendTransactionListener.onSendTransactionFailure(
                SendTransactionFailure.TransactionFailure(message)
        )
        trackedSendTransactionListener.onWeldariaException(exception)
    }
}
