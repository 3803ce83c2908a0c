/*
 * Clears a stall by first releasing every in-flight purchase UUID from the terminal. The reader UI
 * then gets an Error state carrying terminal.stalledTransactionMessage.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.reader_ui.UIStateManager

internal class TerminalizeStalledTransactionAction(
    private val inFlight: List<String>,
    private val terminal: Terminal,
) : () -> Unit {
    override fun invoke() {
        for (uuid in inFlight) {
            terminal.releasePurchase(uuid)
        }
        // An empty list goes straight to this emit, and the Boolean that tryEmit returns is
        // ignored.
        UIStateManager.transactionState.tryEmit(
            UIStateManager.TransactionState.Error(
                Throwable(terminal.stalledTransactionMessage)
            )
        )
    }
}
