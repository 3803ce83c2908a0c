/*
 * Kotlinx-serializable data holders for a transaction response, nesting an event with receipt
 * lines, merchant details, bilingual text and a transaction type.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class TransactionResponseTurkey (
    private val id: String
) {
    @Serializable
    data class Event(
        val receipt: Receipt,
        val rrn: String,
        val status: String
    ) {

        @Serializable
        data class ReceiptDataTurkey(
            val semboslumetin: List<Pair<String, String?>>?,
            val bildiri: List<Pair<String, String?>>?,
            val dekont: List<Pair<String, String?>>
        )

        @Serializable
        data class Merchant(
            val id: String, val name: String,
            val address: String
        )

        @Serializable
        data class LocalizedText(val english: String, val turkish: String)

        @Serializable
        data class TransactionType(val id: String, val name: LocalizedText)

    }
}
