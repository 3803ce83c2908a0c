package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One line of an invoice (GET terminals/v1/invoices/{id}). */
@Serializable
data class GetInvoiceItemResponse(
    @SerialName("item_name") val itemName: String,
    @SerialName("unit_price") val unitPrice: Double,
    val quantity: Double,
    @SerialName("total_price") val totalPrice: Double,
    val vat: Double,
    @SerialName("net_total") val netTotal: Double,
)
