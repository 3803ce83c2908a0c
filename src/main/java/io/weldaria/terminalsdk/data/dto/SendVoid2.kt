/*
 * Serializable payload carrying two intent identifiers, written under snake_case JSON keys, plus a
 * Location.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SendVoid2(
    @SerialName("intent_id")
    val id: String,
    @SerialName("original_intent_id")
    val originalIntentID: String,
    val location: Location,
)
