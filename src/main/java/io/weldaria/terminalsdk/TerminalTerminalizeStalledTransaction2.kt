/*
 * Finishes a stalled transaction in three steps: it runs the given failure notifier, releases the
 * purchase held under transactionUUID, then emits an Error UI state wrapping the stalled message.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.reader_ui.UIStateManager

internal class TerminalTerminalizeStalledTransaction2(
    private val notifyFailure: () -> kotlin.Unit,
    private val terminal: Terminal,
    private val transactionUUID: String
) : () -> kotlin.Unit {
    override fun invoke() {
        notifyFailure();
        terminal.releasePurchase(transactionUUID);
        // tryEmit does not suspend.
        UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Error(Throwable(terminal.stalledTransactionMessage)))
    }
}
