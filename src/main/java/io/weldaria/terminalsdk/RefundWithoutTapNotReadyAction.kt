/*
 * Callable that reports a refund attempted while the terminal was not ready. The listener gets a
 * general failure, then a local exception.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RefundTransactionListener
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RefundWithoutTapNotReadyAction(
    private val refundTransactionListener: RefundTransactionListener
) : () -> Unit {
    override fun invoke() {
        reportTerminalNotReady()
    }
    private fun reportTerminalNotReady() {
        // Both callbacks carry the same fixed text, and the exception is built from that text
        // rather than from a thrown cause.
        val exception = WeldariaException.local("Terminal not ready")
        refundTransactionListener.onRefundTransactionFailure(
            RefundTransactionFailure.GeneralFailure("Terminal not ready"))
        refundTransactionListener.onWeldariaException(exception)
    }
}
