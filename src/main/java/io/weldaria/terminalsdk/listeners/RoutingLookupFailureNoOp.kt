package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.listeners.failures.RoutingLookupFailure

/**
 * Default empty implementation for [RoutingLookupFailure].
 */
internal object RoutingLookupFailureNoOp : (RoutingLookupFailure) -> Unit {
    /**
     * Routing lookup failures are dropped here, so nothing records or reports them.
     */
    override fun invoke(it: RoutingLookupFailure) {
        // no action
    }
}
