/*
 * Serializable message carrying Arabic and English text plus a color; all three fields are
 * required.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageErrorSource(
    val arabic: String,
    val english: String,
    val color: String
)
