/*
 * Holds an invoice decoded with kotlinx.serialization, mapping snake_case JSON keys to camelCase
 * properties through SerialName.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only item count, items and payments have null defaults, so JSON without those keys still
 * decodes; any other missing field makes decoding fail.
 */
@Serializable
data class GetInvoiceResponse(
    val id: String,
    @SerialName("merchant_id") val merchantId: String,
    @SerialName("terminal_id") val terminalId: String,
    @SerialName("sub_total") val subTotal: Double,
    val vat: Double,
    @SerialName("vat_amount") val vatAmount: Double,
    @SerialName("items_count") val itemsCount: Int? = null,
    val total: Double,
    @SerialName("net_total") val netTotal: Double,
    val items: List<GetInvoiceItemResponse>? = null,
    val payments: List<GetInvoicePaymentResponse>? = null,
)
