/*
 * Kotlinx-serializable tip transaction record; SerialName maps snake_case serialized keys onto the
 * properties, so internalID comes from transaction_id.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TipTransactionDto2(
    val amount: Long,
    @SerialName("original_intent_id") val originalIntentID: String,
    @SerialName("intent_id") val intentID: String,
    @SerialName("transaction_id") val internalID: String,
)
