/*
 * Holds an invoice record decoded from JSON by kotlinx.serialization: amounts, merchant and
 * terminal details, nested item and payment lists, and creation and update timestamps kept as
 * plain strings.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property reads the snake_case key named in its SerialName. Only vatPercentage has a
 * default, so it alone may be absent or null; any other missing key makes decoding fail.
 */
@Serializable
data class CreateInvoiceResponse(
    @SerialName("id") val id: String,
    @SerialName("sub_total") val subTotal: Double,
    @SerialName("vat") val vat: Double,
    @SerialName("vat_percentage") val vatPercentage: Double? = null,
    @SerialName("net_total") val netTotal: Double,
    @SerialName("discount") val discount: Double,
    @SerialName("discount_percentage") val discountPercentage: Double,
    @SerialName("total_paid") val totalPaid: Double,
    @SerialName("invoice_number") val invoiceNumber: Int,
    @SerialName("merchant_name") val merchantName: String,
    @SerialName("merchant_address") val merchantAddress: String,
    @SerialName("mcc") val mcc: String,
    @SerialName("merchant_phone_number") val merchantPhoneNumber: String,
    @SerialName("tid") val tid: String,
    @SerialName("items") val items: List<CreateInvoiceResponseItem>,
    @SerialName("payments") val payments: List<CreateInvoiceResponsePayment>,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String
)
