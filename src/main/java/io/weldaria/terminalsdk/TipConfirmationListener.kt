/*
 * Confirms a tip's transaction when its PurchaseResponse arrives by passing the last transaction
 * id, which is null when lastTransaction is absent.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.PurchaseResponse

internal class TipConfirmationListener(private val terminal: Terminal) : (PurchaseResponse) -> kotlin.Unit {
    override fun invoke(it: PurchaseResponse) {
        terminal.confirmTransactionIfPossible(it.lastTransaction?.id)
    }
}
