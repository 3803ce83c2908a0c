/*
 * Decodes one invoice payment, mapping the JSON keys payment_type and created_at to camelCase
 * properties, and keeps createdAt as an unparsed string.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GetInvoicePaymentResponse(
    val id: String,
    val amount: Double,
    @SerialName("payment_type") val paymentType: String,
    @SerialName("created_at") val createdAt: String
)
