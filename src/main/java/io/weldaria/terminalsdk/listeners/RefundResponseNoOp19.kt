package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.RefundResponse

/**
 * Default empty implementation for [RefundResponse].
 */
internal object RefundResponseNoOp19 : (RefundResponse) -> Unit {
    /**
     * Behaves the same as RefundResponseNoOp22; the refund response is simply ignored.
     */
    override fun invoke(it: RefundResponse) {
        // no action
    }
}
