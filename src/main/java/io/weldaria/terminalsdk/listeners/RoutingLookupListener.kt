package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.RoutingSession
import io.weldaria.terminalsdk.data.dto.RoutingResponse
import io.weldaria.terminalsdk.listeners.failures.RoutingLookupFailure

/** Outcome of a routing lookup: the backend's answer and the session to execute on. */
interface RoutingLookupListener : WeldariaExceptionCallback {
    fun onRoutingLookupCompleted(response: RoutingResponse, session: RoutingSession)
    fun onRoutingLookupFailure(routingLookupFailure: RoutingLookupFailure)
}
