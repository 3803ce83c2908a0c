/*
 * Serializable summary entry whose type, count and amount are all kept as strings.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class EndOfDaySummaryDto(
    val type: String,
    val count: String,
    val amount: String,
)
