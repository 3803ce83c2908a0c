/*
 * Holds optional intent, original intent and transaction ids plus a Location under snake_case
 * keys; every field defaults to null, so absent keys decode as null.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ID2(
    @SerialName("intent_id")
    val intentId: String? = null,

    @SerialName("original_intent_id")
    val originalIntentID: String? = null,

    @SerialName("transaction_id")
    val transactionID: String? = null,
    val location: Location? = null
)
