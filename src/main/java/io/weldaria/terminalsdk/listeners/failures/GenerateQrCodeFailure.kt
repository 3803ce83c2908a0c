/*
 * Sealed failure with one case; its message may be null and defaults to empty.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class GenerateQrCodeFailure {
    data class GeneralFailure(val message: String? = ""): GenerateQrCodeFailure()
}
