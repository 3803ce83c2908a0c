package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.RefundResponse

/**
 * Default empty implementation for [RefundResponse].
 */
internal object RefundResponseNoOp22 : (RefundResponse) -> Unit {
    /**
     * Behaves the same as RefundResponseNoOp19; both ignore the response and hold no state.
     */
    override fun invoke(it: RefundResponse) {
        // no action
    }
}
