/*
 * Serializable increment request tying a new intent to its original intent, carrying an amount and
 * a Location, with snake_case JSON keys.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IncrementAuthorization2(
    val amount: Long,
    @SerialName("original_intent_id") val originalIntentID: String,
    @SerialName("intent_id") val intentID: String,
    @SerialName("transaction_id") val internalID: String? = null,
    @SerialName("customer_reference_number") val customerReferenceNumber: String? = null,
    val location: Location,
)
