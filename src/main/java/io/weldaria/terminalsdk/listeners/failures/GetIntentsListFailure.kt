/*
 * Sealed failure with one case holding a required, non-null message string.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class GetIntentsListFailure {
    data class GeneralFailure(val message: String): GetIntentsListFailure()
}
