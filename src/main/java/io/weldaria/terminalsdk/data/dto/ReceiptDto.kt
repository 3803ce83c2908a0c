/*
 * Receipt record for kotlinx.serialization whose payload reuses the Turkey receipt type; since no
 * field has a default, every key must be present when decoding.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReceiptDto(
    val id: String,
    val standard: String,
    @SerialName("operation_type") val operationType: String,
    val data:TransactionResponseTurkey.Event.ReceiptDataTurkey,
    @SerialName("transaction_uuid") val transactionUuid: String
)
