package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.RoutingResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.listeners.RoutingLookupListener
import io.weldaria.terminalsdk.listeners.failures.RoutingLookupFailure

internal class SendRoutingLookupApiError(
    private val routingLookupListener: RoutingLookupListener,
    private val result: ApiResponse<RoutingResponse>,
    private val failureMessage: String
) : () -> Unit {

    override fun invoke() {
        // Only valid for an ApiResponse.Error; any other result makes the cast throw. The listener
        // sees failureMessage, while onWeldariaException gets the request's own exception.
        val requestException = (result as ApiResponse.Error).requestException
        routingLookupListener.run {
            routingLookupListener.onRoutingLookupFailure(
                RoutingLookupFailure.Failure(failureMessage)
            )
            onWeldariaException(requestException)
        }
    }
}
