package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class IntentResponseTurkey(
    val details: IntentDetailsTurkey,
    val status: String,
) {
    fun getLastTransaction(): TransactionResponseTurkey? {
        return this.details.transactions.lastOrNull()
    }

    fun getLastReceipt(): TransactionResponseTurkey.Event.Receipt? {
        // Reads the first event of the last transaction; an empty events list returns null.
        return this.details.transactions.lastOrNull()?.events?.firstOrNull()?.receipt
    }
}
