/*
 * Holds a deserialized capture result, made of intent details plus a status string, with accessors
 * that read the newest entry of details.transactions.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class CaptureResponse(
    val details: IntentDetails,
    val status: String
) {
    // Receipt of the first event of the last transaction
    fun getLastReceipt(): TransactionResponse.Event.Receipt? {
        // Returns null if there are no transactions, the last one has no events, or its first
        // event has no receipt.
        return details.transactions.lastOrNull()
            ?.events?.firstOrNull()?.receipt
    }

    fun getLastTransaction(): TransactionResponse? {
        return details.transactions.lastOrNull()
    }

    internal fun getLastEmvData(): String? {
        return details.lastEmvData
    }
}
