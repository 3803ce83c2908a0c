/*
 * Sealed failure with two cases, a plain message or a duplicate that may carry an intent id.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class RoutingLookupFailure {
    data class Failure(val message: String) : RoutingLookupFailure()
    data class DuplicateInFlightIntent(
        val message: String,
        val intentId: String? = null,
    ) : RoutingLookupFailure()
}
