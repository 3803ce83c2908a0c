package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.WeldariaExceptionCallback
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingInstallmentsTrackedMessageFailure1(
        private val trackedSendTransactionListener: SendTransactionListener,
        private val message: String
) : () -> Unit {
    /**
     * The tracked listener gets the message as a TransactionFailure, then as a local
     * WeldariaException. It must also implement WeldariaExceptionCallback, or the cast throws.
     */
    override fun invoke() {
        val callback = trackedSendTransactionListener as WeldariaExceptionCallback
        val exception = WeldariaException.local(message)
        trackedSendTransactionListener.onSendTransactionFailure(
                SendTransactionFailure.TransactionFailure(message)
        )
        callback.onWeldariaException(exception)
    }
}
