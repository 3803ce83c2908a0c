/*
 * Reports a reader error raised during the routing PIN flow. The send listener first gets a
 * transaction failure, then a WeldariaException built from the same error.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.utils.WeldaRiaError
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingReaderErrorHandler(
    private val sendTransactionListener: SendTransactionListener,
    private val error: WeldaRiaError
) : () -> Unit {
    override fun invoke() {
        val exception = WeldariaException.fromReaderError(this.error)
        // A null error message falls back to a fixed reader-error text for the failure, while the
        // exception is still derived from the error itself.
        this.sendTransactionListener.onSendTransactionFailure(
            SendTransactionFailure.TransactionFailure(
                this.error.message ?: "Reader error during PIN flow"
            )
        )
        this.sendTransactionListener.onWeldariaException(exception)
    }
}
