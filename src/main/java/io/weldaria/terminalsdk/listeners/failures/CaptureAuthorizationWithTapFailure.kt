/*
 * Sealed tap-capture failure type; Failure's message may be null and has a default.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class CaptureAuthorizationWithTapFailure {
    data class Failure(
        val message: String? = ""
    ) : CaptureAuthorizationWithTapFailure()
}
