/*
 * Callable that reports routing on an unsupported platform. The listener receives a transaction
 * failure with the supplied message, then a RoutingUnsupportedPlatformException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException
import io.weldaria.terminalsdk.utils.RoutingUnsupportedPlatformException

internal class RoutingUnsupportedPlatformFailure(
    private val sendTransactionListener: SendTransactionListener,
    private val message: String
) : () -> Unit {
    override fun invoke() {
        reportRoutingFailure()
    }
    private fun reportRoutingFailure() {
        // The exception is constructed with no arguments, so only the failure callback carries the
        // caller's message.
        val exception: WeldariaException = RoutingUnsupportedPlatformException()
        sendTransactionListener.onSendTransactionFailure(
            SendTransactionFailure.TransactionFailure(message))
        sendTransactionListener.onWeldariaException(exception)
    }
}
