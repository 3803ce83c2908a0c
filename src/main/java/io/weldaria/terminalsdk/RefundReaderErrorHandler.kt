/*
 * Reports a reader error raised during the refund PIN flow. The listener first gets a general
 * refund failure, then a WeldariaException built from the same error.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.utils.WeldaRiaError
import io.weldaria.terminalsdk.listeners.RefundTransactionListener
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RefundReaderErrorHandler(
    private val refundTransactionListener: RefundTransactionListener,
    private val error: WeldaRiaError
) : () -> Unit {
    override fun invoke() {
        val exception = WeldariaException.fromReaderError(this.error)
        // When the error has no message, the failure text falls back to a fixed reader-error
        // string, while the exception is still derived from the error itself.
        this.refundTransactionListener.onRefundTransactionFailure(
            RefundTransactionFailure.GeneralFailure(
                this.error.message ?: "Reader error during PIN flow"
            )
        )
        this.refundTransactionListener.onWeldariaException(exception)
    }
}
