/*
 * Sealed failure with one case; message may be null despite its default.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class VerifyEmailFailure {
    data class GeneralFailure(val message: String? = "") : VerifyEmailFailure()
}
