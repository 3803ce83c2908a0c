/*
 * Holds a generated QR code and its amount, mapped from snake_case JSON keys.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent ids decode as null, but an absent qr_code or amount fails decoding.
 */
@Serializable
data class GeneratedQRCode(
    @SerialName("qr_code") val qrCode: String,
    @SerialName("transaction_id") val transactionId: String? = null,
    @SerialName("intent_id") val intentId: String? = null,
    val amount: String,
)
