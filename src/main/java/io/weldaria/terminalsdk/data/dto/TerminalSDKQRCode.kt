/*
 * Carries a QR code payment payload that kotlinx.serialization maps to and from snake_case JSON
 * keys.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If the location or customer reference keys are missing, they decode as null.
 */
@Serializable
data class TerminalSDKQRCode(
    @SerialName("intent_id") val intentId: String,
    @SerialName("transaction_id") val transactionId: String,
    @SerialName("amount") val amount: String,
    @SerialName("location") val location: Location? = null,
    @SerialName("customer_reference_number") val customerReferenceNumber: String? = null
)
