/*
 * Reports a duplicate in-flight intent to a RoutingLookupListener when invoked as a no-argument
 * function. A typed DuplicateInFlightIntent failure goes out first, then a
 * DuplicateInFlightIntentException; both carry the same intentUUID.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.RoutingLookupListener
import io.weldaria.terminalsdk.listeners.failures.RoutingLookupFailure
import io.weldaria.terminalsdk.utils.DuplicateInFlightIntentException

internal class RoutingLookupDuplicateIntent(
    private val routingLookupListener: RoutingLookupListener,
    private val intentUUID: String
) : () -> Unit {

    override fun invoke() {
        val e = DuplicateInFlightIntentException(intentUUID)
        routingLookupListener.run {
            routingLookupListener.onRoutingLookupFailure(
                RoutingLookupFailure.DuplicateInFlightIntent(
                    "Duplicate request for an in-flight transaction",
                    intentUUID
                )
            )
            // Runs after the typed failure callback, with the listener as the receiver of run.
            onWeldariaException(e)
        }
    }
}
