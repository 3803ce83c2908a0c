package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.GetInvoiceListResponse
import io.weldaria.terminalsdk.listeners.failures.GetInvoiceListFailure

/**
 * Listing counterpart of GetInvoiceListener. The whole list arrives as one GetInvoiceListResponse,
 * and failures use GetInvoiceListFailure rather than GetInvoiceFailure.
 */
interface GetInvoiceListListener : WeldariaExceptionCallback {
    /**
     * Called when the invoice list is retrieved successfully.
     * @param invoiceList [GetInvoiceListResponse] containing the list of invoices.
     */
    fun onGetInvoiceListSuccess(invoiceList: GetInvoiceListResponse)

    /**
     * Called when retrieving the invoice list fails.
     * @param error [GetInvoiceListFailure] indicating the reason for the failure.
     */
    fun onGetInvoiceListFailure(error: GetInvoiceListFailure)
}
