/*
 * Deserialized proxy room reply that maps the JSON keys room_id and paring_code_is_used onto
 * camelCase properties.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProxyRoomResponse(
    @SerialName("room_id")
    val roomId: String,
    val token: String,
    @SerialName("paring_code_is_used")
    val pairingCodeIsUsed: Boolean
)
