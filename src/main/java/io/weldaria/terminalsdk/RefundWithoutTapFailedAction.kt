package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.WeldariaExceptionCallback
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
        // The listener must also implement WeldariaExceptionCallback, or this cast throws
        // ClassCastException and nothing is reported.
        val listener = refundTransactionListener as WeldariaExceptionCallback
        val exception = WeldariaException.fromThrowable(e)
        refundTransactionListener.onRefundTransactionFailure(
            RefundTransactionFailure.GeneralFailure(e.message ?: "Refund failed"))
        listener.onWeldariaException(exception)
    }
}
