package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.WeldariaExceptionCallback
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
        // The listener must also implement WeldariaExceptionCallback, or this cast throws
        // ClassCastException before either callback runs.
        val listener = refundTransactionListener as WeldariaExceptionCallback
        val exception = WeldariaException.local("Terminal not ready")
        // The typed failure is reported before the exception callback.
        refundTransactionListener.onRefundTransactionFailure(
            RefundTransactionFailure.GeneralFailure("Terminal not ready"))
        listener.onWeldariaException(exception)
    }
}
