package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Transaction response model for Turkey, with its card data and the list of transaction events.
 */
@Serializable
class TransactionResponseTurkey (
    val id: String,
    val performance: List<Performance>? = null,
    @SerialName("cancel_reason")
    val cancelReason: String? = null,
    val status: String? = null,
    val currency: Currency? = null,
    @SerialName("created_at")
    val createdAt: String? = null,
    @SerialName("completed_at")
    val completedAt: String? = null,
    @SerialName("reference_id")
    val referenceId: String? = null,
    @SerialName("order_id")
    val orderId: String? = null,
    @SerialName("pin_required")
    val pinRequired: Boolean? = null,
    // Raw card fields, kept as JSON
    val card: Map<String, JsonElement> = emptyMap(),
    val events: List<Event>,
    @SerialName("amount_other")
    val amountOther: String? = null,
) {

    /**
     * A transaction event with its receipt, RRN and optional status.
     */
    @Serializable
    data class Event (
        val receipt: Receipt,
        val rrn: String,
        val status: String? = null,
    ){
        /**
         * Authorized amount entry: a localized label paired with a value.
         */
        @Serializable
        data class AmountAuthorized (
            @SerialName("label")
            val label: LocalizedText,
            @SerialName("value")
            val value: String
        )
    }
}
