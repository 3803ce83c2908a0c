/*
 * Single-case sealed failure; the message is required and cannot be null.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class ShareReceiptFailure {
    data class GeneralFailure(
        val message: String,
    ) : ShareReceiptFailure()
}
