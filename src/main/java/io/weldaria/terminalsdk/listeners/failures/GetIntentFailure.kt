/*
 * Sealed failure with one case; callers must supply a non-null message.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class GetIntentFailure {
    data class GeneralFailure(val message: String): GetIntentFailure()
}
