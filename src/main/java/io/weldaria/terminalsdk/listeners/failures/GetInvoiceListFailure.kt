/*
 * Sealed failure with one case carrying a mandatory, non-null message.
 */
package io.weldaria.terminalsdk.listeners.failures

sealed class GetInvoiceListFailure {
    data class GeneralFailure(val message: String): GetInvoiceListFailure()
}
