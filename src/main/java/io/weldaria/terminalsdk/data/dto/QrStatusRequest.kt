package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body carrying an intent id, serialized as JSON field `intent_id`.
 */
@Serializable
data class QrStatusRequest(
    @SerialName("intent_id") val intentId: String
)
