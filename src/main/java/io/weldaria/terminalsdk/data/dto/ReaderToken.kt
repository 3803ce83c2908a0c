/*
 * Serializable wrapper holding one string, serialized under the name token.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReaderToken(
    @SerialName("token")
    val token: String
)
