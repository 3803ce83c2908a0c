/*
 * Handles a PIN read error during a refund. It first pushes an error state to the reader UI, then
 * reports a general refund failure and a local exception to the refund listener. The stored state
 * must be a PinJobState.Pin.Error: every access casts it, so any other state throws
 * ClassCastException when invoked.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.PinJobState
import io.weldaria.terminalsdk.listeners.RefundTransactionListener
import io.weldaria.terminalsdk.listeners.failures.RefundTransactionFailure

internal class RefundPinReadErrorHandler(
    private val state: PinJobState,
    private val refundTransactionListener: RefundTransactionListener
) : () -> Unit {
    override fun invoke() {
        // tryEmit does not suspend, so this can run from the plain invoke(). Its Boolean result is
        // ignored, and the UI update is attempted before the listener hears of the failure.
        io.weldaria.softpos.reader_ui.UIStateManager.transactionState.tryEmit(
            io.weldaria.softpos.reader_ui.UIStateManager.TransactionState.Error(
                Throwable((this.state as PinJobState.Pin.Error).value.message)
            )
        )
        // The reader message gets a fixed prefix; for example, "timeout" becomes "Pin Read Error:
        // timeout".
        val exception = io.weldaria.terminalsdk.utils.WeldariaException.local(
            "Pin Read Error: " + (this.state as PinJobState.Pin.Error).value.message
        )
        // The failure callback fires before onWeldariaException. Both carry the same "Pin Read
        // Error" text.
        this.refundTransactionListener.onRefundTransactionFailure(
            RefundTransactionFailure.GeneralFailure(
                "Pin Read Error: " + (this.state as PinJobState.Pin.Error).value.message
            )
        )
        this.refundTransactionListener.onWeldariaException(exception)
    }
}
