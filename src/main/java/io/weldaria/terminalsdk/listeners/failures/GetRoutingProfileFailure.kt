/*
 * Sealed failure with one case requiring a non-null message.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class GetRoutingProfileFailure {
    data class GeneralFailure(val message: String): GetRoutingProfileFailure()
}
