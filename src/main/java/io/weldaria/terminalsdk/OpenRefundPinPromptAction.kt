/*
 * Moves the shared UI transaction state to the PIN entry screen and notifies no listener.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.reader_ui.UIStateManager

internal object OpenRefundPinPromptAction : () -> Unit {
    override fun invoke() {
        UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Pin)
    }
}
