package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.GetInvoiceResponse
import io.weldaria.terminalsdk.listeners.failures.GetInvoiceFailure

/**
 * Fetches a single invoice. Failures use GetInvoiceFailure, a different type from the list
 * listener's GetInvoiceListFailure.
 */
interface GetInvoiceListener : WeldariaExceptionCallback {
    /**
     * Called when invoice details are successfully retrieved.
     * @param invoice [GetInvoiceResponse] containing invoice details.
     */
    fun onGetInvoiceSuccess(invoice:GetInvoiceResponse)

    /**
     * Called when retrieving invoice details fails.
     * @param error [GetInvoiceFailure] indicating the reason for the failure.
     */
    fun onGetInvoiceFailure(error: GetInvoiceFailure)
}
