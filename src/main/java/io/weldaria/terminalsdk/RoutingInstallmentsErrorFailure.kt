/*
 * Reports an installments-flow exception to a SendTransactionListener as a TransactionFailure with
 * its message, then as the WeldariaException converted from it.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingInstallmentsErrorFailure(
        private val sendTransactionListener: SendTransactionListener,
        private val exception: Exception
) : () -> Unit {
    /**
     * The failure is sent before the exception.
     */
    override fun invoke() {
        val weldariaException = WeldariaException.fromThrowable(exception)
        // With a null message the failure reads "Unknown routing execute with UI error"; the
        // converted exception is built from the original exception either way.
        sendTransactionListener.onSendTransactionFailure(
                SendTransactionFailure.TransactionFailure(
                        exception.message
                                ?: "Unknown routing execute with UI error"
                )
        )
        sendTransactionListener.onWeldariaException(weldariaException)
    }
}
