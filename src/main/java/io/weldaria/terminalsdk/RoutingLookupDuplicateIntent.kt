package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.WeldariaExceptionCallback
import io.weldaria.terminalsdk.listeners.RoutingLookupListener
import io.weldaria.terminalsdk.listeners.failures.RoutingLookupFailure
import io.weldaria.terminalsdk.utils.DuplicateInFlightIntentException

internal class RoutingLookupDuplicateIntent(
    private val routingLookupListener: RoutingLookupListener,
    private val intentUUID: String
) : () -> Unit {

    /**
     * The listener must also implement WeldariaExceptionCallback, or the cast throws
     * ClassCastException before any callback runs.
     */
    override fun invoke() {
        val e = DuplicateInFlightIntentException(intentUUID)
        (routingLookupListener as WeldariaExceptionCallback).run {
            // The typed failure goes out first, then the exception; both carry the same intent
            // UUID.
            routingLookupListener.onRoutingLookupFailure(
                RoutingLookupFailure.DuplicateInFlightIntent(
                    "Duplicate request for an in-flight transaction",
                    intentUUID
                )
            )
            onWeldariaException(e)
        }
    }
}
