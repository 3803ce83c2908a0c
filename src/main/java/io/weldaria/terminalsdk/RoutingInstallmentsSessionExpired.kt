package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.WeldariaExceptionCallback
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.RoutingSessionExpiredException

internal class RoutingInstallmentsSessionExpired(
        private val sendTransactionListener: SendTransactionListener,
        private val message: String
) : () -> Unit {
    /**
     * The listener gets the caller's message, but RoutingSessionExpiredException is built without
     * it. The cast throws for a listener lacking WeldariaExceptionCallback.
     */
    override fun invoke() {
        val callback = sendTransactionListener as WeldariaExceptionCallback
        val exception = RoutingSessionExpiredException()
        sendTransactionListener.onSendTransactionFailure(
                SendTransactionFailure.TransactionFailure(message)
        )
        callback.onWeldariaException(exception)
    }
}
