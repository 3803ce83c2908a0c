package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.RoutingSession
import io.weldaria.terminalsdk.data.dto.RoutingResponse

/**
 * Default empty implementation for [RoutingResponse] and [RoutingSession].
 */
internal object RoutingResponseSessionNoOp : (RoutingResponse, RoutingSession) -> Unit {
    /**
     * Neither the response nor the session is read or kept by this call.
     */
    override fun invoke(response: RoutingResponse, session: RoutingSession) {
        // no action
    }
}
