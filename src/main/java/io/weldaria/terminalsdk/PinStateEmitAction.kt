/*
 * Emits the PIN transaction state to the reader UI; tryEmit never suspends.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.reader_ui.UIStateManager

internal object PinStateEmitAction : () -> Unit {
    override fun invoke() {
        UIStateManager.transactionState.tryEmit(UIStateManager.TransactionState.Pin)
    }
}
