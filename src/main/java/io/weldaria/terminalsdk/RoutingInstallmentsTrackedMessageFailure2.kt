package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.WeldariaExceptionCallback
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingInstallmentsTrackedMessageFailure2(
        private val trackedSendTransactionListener: SendTransactionListener,
        private val message: String
) : () -> Unit {
    /**
     * The message reaches the tracked listener twice, failure first. A listener that is not a
     * WeldariaExceptionCallback throws at the cast before any delivery.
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
