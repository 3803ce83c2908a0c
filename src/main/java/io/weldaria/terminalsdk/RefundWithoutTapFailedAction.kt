/*
 * Callable that reports a failed refund. It wraps the stored exception, then sends the listener a
 * general failure followed by the wrapped exception.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RefundTransactionListener
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RefundWithoutTapFailedAction(
    private val refundTransactionListener: RefundTransactionListener,
    private val e: Exception
) : () -> Unit {
    override fun invoke() {
        reportRefundFailure()
    }
    private fun reportRefundFailure() {
        val exception = WeldariaException.fromThrowable(e)
        refundTransactionListener.onRefundTransactionFailure(
            RefundTransactionFailure.GeneralFailure(e.message ?: "Refund failed"))
        refundTransactionListener.onWeldariaException(exception)
    }
}
