/*
 * Maps a payment's amount and payment_type JSON keys onto Kotlin properties via
 * kotlinx.serialization.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateInvoiceResponsePayment(
    @SerialName("amount")       val amount: Double,
    @SerialName("payment_type") val paymentType: String,
)
