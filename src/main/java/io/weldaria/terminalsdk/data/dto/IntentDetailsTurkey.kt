/*
 * Maps a JSON intent record, including its nested TransactionResponseTurkey list, onto Kotlin
 * properties through kotlinx.serialization, renaming snake_case keys with SerialName.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under default Json settings, only pinRequired may be missing from input, where it becomes false;
 * the other properties, including nullable ones, have no default, so the key must be present.
 */
@Serializable
data class IntentDetailsTurkey(

    @SerialName("intenet_id")
    val intentId: String,
    @SerialName("reference_id")
    val referenceId: String?,
    val type: String,
    val status: String?,
    val amount: String?,
    @SerialName("pin_required")
    val pinRequired: Boolean = false,
    @SerialName("created_at")
    val createdAt: String?,
    @SerialName("completed_at")
    val completedAt: String?,
    @SerialName("group_receipts_url")
    val receiptsUrl: String?,
    val transactions: List<TransactionResponseTurkey>
)
