/*
 * Serializable body carrying one ID, written under the JSON key authorization_uuid.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SendVoid(
    @SerialName("authorization_uuid")
    val id: String,
)
