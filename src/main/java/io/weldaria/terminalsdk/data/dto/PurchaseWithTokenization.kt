/*
 * Serializable purchase payload tied to a tokenization, mapping Kotlin property names to
 * snake_case JSON keys, with the trailing optional fields defaulting to null.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The internalID property travels under the "transaction_id" key. The location argument may be
 * null but has no default, so callers must pass it explicitly.
 */
@Serializable
data class PurchaseWithTokenization(
    @SerialName("intent_id")
    val intentID: String,
    @SerialName("transaction_id")
    val internalID: String,
    @SerialName("tokenization_id")
    val tokenizationID: String,
    val amount: String,
    val location: Location?,
    @SerialName("customer_reference_number")
    val customerReferenceNumber: String? = null,
    @SerialName("surcharge_amount")
    val surchargeAmount: Long? = null,
    @SerialName("tax_percentage")
    val taxPercentage: Long? = null,
)
