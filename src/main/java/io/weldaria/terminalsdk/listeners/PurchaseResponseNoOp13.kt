package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.PurchaseResponse

/**
 * Default empty implementation for [PurchaseResponse].
 */
internal object PurchaseResponseNoOp13 : (PurchaseResponse) -> Unit {
    /**
     * Behaves the same as PurchaseResponseNoOp10; either fits a (PurchaseResponse) -> Unit slot.
     */
    override fun invoke(it: PurchaseResponse) {
        // no action
    }
}
