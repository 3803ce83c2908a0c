/*
 * Serializable pairing details, all nullable and null by default; code and roomId map to
 * snake_case JSON keys.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairingData(

    @SerialName("pairing_code") var code: String? = null,

    var token: String? = null,

    @SerialName("room_id") var roomId: String? = null,

    ) {
    companion object
}
