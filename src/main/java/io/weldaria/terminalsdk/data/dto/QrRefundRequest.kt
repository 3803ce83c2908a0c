/*
 * Serializable QR refund body naming the original and new intents by their snake_case JSON keys;
 * the transaction ID and amount may be left null.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QrRefundRequest(
    @SerialName("original_intent_id") val originalIntentID: String,
    @SerialName("intent_id") val intentID: String,
    @SerialName("transaction_id") val internalID: String? = null,
    val amount: String? = null
)
