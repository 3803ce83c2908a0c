/*
 * Sealed failure with one case; the message has no default and cannot be null.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class GetInvoiceFailure {
    data class GeneralFailure(val message: String): GetInvoiceFailure()
}
