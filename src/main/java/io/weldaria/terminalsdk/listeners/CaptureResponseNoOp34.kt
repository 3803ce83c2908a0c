package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.CaptureResponse

/**
 * Default empty implementation for [CaptureResponse].
 */
internal object CaptureResponseNoOp34 : (CaptureResponse) -> Unit {
    /**
     * Behaves the same as CaptureResponseNoOp37; the capture response is simply ignored.
     */
    override fun invoke(it: CaptureResponse) {
        // no action
    }
}
