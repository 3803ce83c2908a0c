/*
 * Sealed failure with one case whose nullable message defaults to empty.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class VoidFailure {
    data class Failure(val message: String? = "") : VoidFailure()
}
