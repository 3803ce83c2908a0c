package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.PurchaseResponse

/**
 * Default empty implementation for [PurchaseResponse].
 */
internal object PurchaseResponseNoOp10 : (PurchaseResponse) -> Unit {
    /**
     * Behaves the same as PurchaseResponseNoOp13; the response is ignored and nothing returned.
     */
    override fun invoke(it: PurchaseResponse) {
        // no action
    }
}
