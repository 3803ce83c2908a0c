/*
 * Serializable response holding intent details and a status, with shortcuts to the newest
 * transaction, its first event's receipt, and the intent's last EMV data.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class IncrementResponse(val details: IntentDetails, val status: String){
    val lastTransaction: TransactionResponse? get() {
        // Returns null when the transactions list is empty.
        return details.transactions.lastOrNull()
    }
    // Receipt of the first event of the last transaction
    fun getLastReceipt(): TransactionResponse.Event.Receipt? {
        // Yields null if there are no transactions or no events.
        return details.transactions.lastOrNull()?.events?.firstOrNull()?.receipt
    }
    internal fun getLastEmvData(): String? {
        return details.lastEmvData
    }
}
