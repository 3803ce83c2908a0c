/*
 * Pairs a new intent with its original intent for a refund, serialized with snake_case JSON keys.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent from JSON, but location has no default, so its key must
 * appear even when null.
 */
@Serializable
data class RefundWithoutTap(
    val location: Location?,
    @SerialName("original_intent_id")
    val originalIntentID:String,
    @SerialName("intent_id")
    val intentID:String,
    @SerialName("transaction_id")
    val internalID: String? = null,
    val amount:Long? =null,
    @SerialName("customer_reference_number")
    val customerReferenceNumber:String?=null,
)
