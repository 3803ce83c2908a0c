/*
 * Serializable QR code void payload that pairs its own intent id with the original intent id.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Location may be left out of the JSON and then stays null.
 */
@Serializable
data class TerminalSDKQRCodeVoid(
    @SerialName("intent_id") val intentId: String,
    @SerialName("original_intent_id") val originalIntentId: String,
    @SerialName("location") val location: Location? = null
)
