/*
 * Sealed hierarchy whose only case holds a non-null message string.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class ShareInvoiceFailure {
    data class GeneralFailure(
        val message: String,
    ) : ShareInvoiceFailure()
}
