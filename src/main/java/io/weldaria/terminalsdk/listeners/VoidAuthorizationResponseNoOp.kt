package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.VoidAuthorizationResponse

/**
 * Default empty implementation for [VoidAuthorizationResponse].
 */
internal object VoidAuthorizationResponseNoOp : (VoidAuthorizationResponse) -> Unit {
    /**
     * The void authorization response is ignored and never stored by this object.
     */
    override fun invoke(it: VoidAuthorizationResponse) {
        // no action
    }
}
