/*
 * Reports a routing lookup refused on an unsupported platform. The listener receives a
 * RoutingLookupFailure.Failure, followed by onWeldariaException with a
 * RoutingUnsupportedPlatformException.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RoutingLookupListener
import io.weldaria.terminalsdk.listeners.failures.RoutingLookupFailure
import io.weldaria.terminalsdk.utils.RoutingUnsupportedPlatformException

internal class SendRoutingLookupUnsupportedPlatform(
    private val routingLookupListener: RoutingLookupListener,
    private val message: String
) : () -> Unit {

    /**
     * The listener gets the caller's message, while onWeldariaException receives a
     * RoutingUnsupportedPlatformException built without it.
     */
    override fun invoke() {
        val e = RoutingUnsupportedPlatformException()
        routingLookupListener.run {
            routingLookupListener.onRoutingLookupFailure(
                RoutingLookupFailure.Failure(
                    message
                )
            )
            // Runs second, after onRoutingLookupFailure, with the listener as the receiver of run.
            onWeldariaException(e)
        }
    }
}
