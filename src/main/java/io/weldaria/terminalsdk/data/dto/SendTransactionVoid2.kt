/*
 * Serializable payload pairing a reader envelope and nullable location with an intent ID and
 * original intent ID, under snake_case JSON keys.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The customer reference number defaults to null, so input without that key still decodes.
 */
@Serializable
data class SendTransactionVoid2(
    val envelope: ReaderEnvelope,
    val location: Location?,
    @SerialName("intent_id")
    val id: String,
    @SerialName("original_intent_id")
    val originalIntentID: String,
    @SerialName("customer_reference_number") val customerReferenceNumber: String? = null
)
