/*
 * Sealed failure with one fetching case; the message may be null and defaults to empty.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class GetTerminalsFailure {
    data class FetchingFailure(val message: String? = ""): GetTerminalsFailure()
}
