/*
 * Callable that reports a routing failure for the given text. A transaction failure is sent first,
 * then a local exception wrapping the same text.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingMessageFailure3(
    private val sendTransactionListener: SendTransactionListener,
    private val message: String
) : () -> Unit {
    override fun invoke() {
        reportRoutingFailure()
    }
    private fun reportRoutingFailure() {
        // The exception is created from the message string and has no underlying thrown cause.
        val exception = WeldariaException.local(message)
        sendTransactionListener.onSendTransactionFailure(
            SendTransactionFailure.TransactionFailure(message))
        sendTransactionListener.onWeldariaException(exception)
    }
}
