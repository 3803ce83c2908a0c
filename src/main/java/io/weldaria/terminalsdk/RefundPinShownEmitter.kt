/*
 * A stateless singleton callback that, when invoked, sets the reader UI transaction state to Pin
 * for the refund PIN step.
 */
package io.weldaria.terminalsdk

internal object RefundPinShownEmitter : () -> Unit {
    override fun invoke() {
        io.weldaria.softpos.reader_ui.UIStateManager.transactionState.tryEmit(
            io.weldaria.softpos.reader_ui.UIStateManager.TransactionState.Pin
        )
    }
}
