/*
 * Sealed failure with one case; the nullable message defaults to empty, and data-class equality
 * treats null and empty as different.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class IncrementAuthorizationFailure {
    data class Failure(val message: String? = ""): IncrementAuthorizationFailure()
}
