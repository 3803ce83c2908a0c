package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/*
 * Response of a Turkey transaction: its main fields, their defaults, and the nested Event type.
 */
@Serializable
data class TransactionResponseTurkey(
    val id: String,
    val performance: List<Performance>? = null,
    val cancelReason: String? = null,
    val status: String? = null,
    val currency: Currency? = null,
    val createdAt: String? = null,
    val completedAt: String? = null,
    val referenceId: String? = null,
    val orderId: String? = null,
    val pinRequired: Boolean? = null,
    val card: Map<String, JsonElement> = emptyMap(),
    val events: List<Event> ,
    val amountOther: String? = null,
) {
    /**
     * receipt and rrn have no defaults, so decoding fails if either key is missing from an event;
     * status may be absent and becomes null.
     */
    @Serializable
    data class Event(
        val receipt: Receipt,
        val rrn: String,
        val status: String? = null,
    )

    /**
     * Every field defaults to null, so an empty JSON object still decodes into a Receipt.
     */
    @Serializable
    data class Receipt(
        val customerCopy: EncodedImage? = null,
        val merchantCopy: EncodedImage? = null,
        val canvasWidth: Int? = null,
        val encodingFormat: String? = null,
        val canvasHeight: Int? = null,
        val encodedImage: String? = null,
        val link: String? = null
    )
}
