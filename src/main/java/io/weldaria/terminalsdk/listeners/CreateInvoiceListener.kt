package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.CreateInvoiceResponse
import io.weldaria.terminalsdk.listeners.failures.CreateInvoiceFailure

/**
 * Reports the invoice creation outcome. The WeldariaExceptionCallback members must also be
 * implemented alongside these two callbacks.
 */
interface CreateInvoiceListener : WeldariaExceptionCallback {
    /**
     * Called when the invoice is successfully created.
     * @param invoice [CreateInvoiceResponse] containing the created invoice.
     */
    fun onCreateInvoiceSuccess(invoice: CreateInvoiceResponse)

    /**
     * Called when invoice creation fails.
     * @param error [CreateInvoiceFailure] indicating the reason for the failure.
     */
    fun onCreateInvoiceFailure(error: CreateInvoiceFailure)
}
