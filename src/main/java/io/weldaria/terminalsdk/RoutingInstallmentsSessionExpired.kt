/*
 * Reports an expired routing session to a SendTransactionListener: a TransactionFailure with the
 * caller's text, then a RoutingSessionExpiredException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.RoutingSessionExpiredException

internal class RoutingInstallmentsSessionExpired(
        private val sendTransactionListener: SendTransactionListener,
        private val message: String
) : () -> Unit {
    /**
     * The listener gets the caller's message, but RoutingSessionExpiredException is built without
     * it.
     */
    override fun invoke() {
        // Built before either callback, so a constructor that throws sends nothing; the failure
        // sent first is the generic TransactionFailure, not a type specific to expiry.
        val exception = RoutingSessionExpiredException()
        sendTransactionListener.onSendTransactionFailure(
                SendTransactionFailure.TransactionFailure(message)
        )
        sendTransactionListener.onWeldariaException(exception)
    }
}
