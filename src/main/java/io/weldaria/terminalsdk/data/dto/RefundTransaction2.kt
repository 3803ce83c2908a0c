/*
 * Serializable refund payload that pairs a reader envelope and optional location with the original
 * and new intent IDs, plus optional transaction, customer reference and PIN fields.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName gives the JSON keys in snake_case. The last three fields default to null, so decoded
 * input may leave them out, but location has no default.
 */
@Serializable
data class RefundTransaction2(
    val envelope: ReaderEnvelope,
    val location: Location?,
    @SerialName("original_intent_id") val originalIntentID: String,
    @SerialName("intent_id") val intentID: String,
    @SerialName("transaction_id") val internalID : String? = null,
    @SerialName("customer_reference_number") val customerReferenceNumber : String? = null,
    @SerialName("pin_requested") val pinRequested: Boolean? = null
)
