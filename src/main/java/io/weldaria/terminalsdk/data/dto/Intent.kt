package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents an intent object containing details of a transaction.
 * 
 * @property customerReferenceNumber Customer reference number (optional)
 * @property terminalID Identifier of the terminal
 * @property amount Transaction amount as a string
 * @property id Unique identifier for the intent
 * @property originalIntentID Original intent identifier (optional)
 * @property status Current status of the intent
 * @property type Type of intent operation
 * @property createdAt Timestamp when the intent was created
 * @property completedAt Timestamp when the intent was completed
 * @property cancelledAt Timestamp when the intent was cancelled (if applicable)
 * @property transactions List of transactions associated with the intent
 */
@Serializable
data class Intent(
    @SerialName("customer_reference_number")
    val customerReferenceNumber: String?,
    @SerialName("terminal_id")
    val terminalID: String?,
    val amount: String?,
    val id: String,
    @SerialName("original_intent_id")
    val originalIntentID: String? = null,
    val status: String?,
    val type: String,
    @SerialName("created_at")
    val createdAt: String?,
    @SerialName("completed_at")
    val completedAt: String?,
    @SerialName("cancelled_at")
    val cancelledAt: String?,
    val transactions: List<IntentTransaction>?,
)
