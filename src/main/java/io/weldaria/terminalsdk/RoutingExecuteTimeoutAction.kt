/*
 * Runs when a routing execute window expires: it emits an Error transaction state for the reader
 * UI, then releases the purchase held for that intent.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.reader_ui.UIStateManager

internal class RoutingExecuteTimeoutAction(
    private val terminal: Terminal,
    private val intentId: String
) : () -> Unit {
    override fun invoke() {
        UIStateManager.transactionState.tryEmit(
            UIStateManager.TransactionState.Error(Exception("Routing execute timed out"))
        )
        terminal.releasePurchase(intentId)
    }
}
