/*
 * Reports an exception from routing execute to a SendTransactionListener, first as a
 * TransactionFailure holding only its message, then as the exception converted by
 * WeldariaException.fromThrowable.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingExecuteErrorFailure(
        private val sendTransactionListener: SendTransactionListener,
        private val exception: Exception
) : () -> Unit {
    /**
     * The typed failure is sent before the exception.
     */
    override fun invoke() {
        val weldariaException = WeldariaException.fromThrowable(exception)
        // A null message falls back to "Unknown routing execute error"; fromThrowable still
        // receives the original exception either way.
        sendTransactionListener.onSendTransactionFailure(
                SendTransactionFailure.TransactionFailure(
                        exception.message
                                ?: "Unknown routing execute error"
                )
        )
        sendTransactionListener.onWeldariaException(weldariaException)
    }
}
