/*
 * Handles a PIN read error during a routed send. It first pushes an error state to the reader UI,
 * then reports a transaction failure and a local exception to the send listener. The stored state
 * must be a PinJobState.Pin.Error: each access casts it, so any other state throws
 * ClassCastException when invoked.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.PinJobState
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class RoutingPinReadErrorHandler(
    private val state: PinJobState,
    private val sendTransactionListener: SendTransactionListener
) : () -> Unit {
    override fun invoke() {
        // tryEmit does not suspend, so this works inside the plain invoke(). Its Boolean result is
        // ignored, and the UI error is attempted before any listener callback runs.
        io.weldaria.softpos.reader_ui.UIStateManager.transactionState.tryEmit(
            io.weldaria.softpos.reader_ui.UIStateManager.TransactionState.Error(
                Throwable((this.state as PinJobState.Pin.Error).value.message)
            )
        )
        // The reader message is prefixed; for example, "timeout" becomes "Pin Read Error:
        // timeout".
        val exception = WeldariaException.local(
            "Pin Read Error: " + (this.state as PinJobState.Pin.Error).value.message
        )
        // The TransactionFailure callback fires before onWeldariaException. Both carry the same
        // "Pin Read Error" text.
        this.sendTransactionListener.onSendTransactionFailure(
            SendTransactionFailure.TransactionFailure(
                "Pin Read Error: " + (this.state as PinJobState.Pin.Error).value.message
            )
        )
        this.sendTransactionListener.onWeldariaException(exception)
    }
}
