/*
 * Kotlinx-serializable tip transaction record pairing a string id with a Long amount.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class TipTransactionDto(
    val id: String,
    val amount: Long
)
