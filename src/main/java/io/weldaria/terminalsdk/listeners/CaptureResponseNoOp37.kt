package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.CaptureResponse

/**
 * Default empty implementation for [CaptureResponse].
 */
internal object CaptureResponseNoOp37 : (CaptureResponse) -> Unit {
    /**
     * Behaves the same as CaptureResponseNoOp34; both ignore the response and hold no state.
     */
    override fun invoke(it: CaptureResponse) {
        // no action
    }
}
