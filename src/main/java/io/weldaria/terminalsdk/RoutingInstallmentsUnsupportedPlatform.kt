/*
 * Reports an unsupported platform to a SendTransactionListener: a TransactionFailure with the
 * caller's text, then a RoutingUnsupportedPlatformException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.RoutingUnsupportedPlatformException

internal class RoutingInstallmentsUnsupportedPlatform(
        private val sendTransactionListener: SendTransactionListener,
        private val message: String
) : () -> Unit {
    /**
     * Only the listener sees the caller's message, because RoutingUnsupportedPlatformException is
     * built without it.
     */
    override fun invoke() {
        val exception = RoutingUnsupportedPlatformException()
        // The failure is the generic TransactionFailure; only the second callback carries a type
        // specific to this case, and a throw here means that callback is never sent.
        sendTransactionListener.onSendTransactionFailure(
                SendTransactionFailure.TransactionFailure(message)
        )
        sendTransactionListener.onWeldariaException(exception)
    }
}
