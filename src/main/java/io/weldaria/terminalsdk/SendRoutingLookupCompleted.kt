/*
 * Delivers a successful routing lookup to a RoutingLookupListener, passing the response items
 * together with the RoutingSession given at construction.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.RoutingResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.listeners.RoutingLookupListener

internal class SendRoutingLookupCompleted(
    private val routingLookupListener: RoutingLookupListener,
    private val result: ApiResponse<RoutingResponse>,
    private val session: RoutingSession
) : () -> Unit {

    override fun invoke() {
        // result must be an ApiResponse.Success; any other subtype makes the cast throw before the
        // listener is called.
        routingLookupListener.onRoutingLookupCompleted(
            (result as ApiResponse.Success<RoutingResponse>).items,
            session
        )
    }
}
