/*
 * Decodes one page of invoices: pagination details plus the invoice entries.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class GetInvoiceListResponse(
    val pagination: Pagination,
    val data: List<GetInvoiceResponse>
)
