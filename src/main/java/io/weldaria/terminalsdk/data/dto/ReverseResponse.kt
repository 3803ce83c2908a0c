/*
 * Serializable result of a reverse call, with helpers that read the newest entry of
 * details.transactions, taking the last list element as the latest.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReverseResponse(
    val details: ReverseDetails,
    val status: String
) {

    internal fun getLastEmvData(): String? = details.getLastEmvData()

    val lastTransaction: TransactionResponse? get() {
        // lastOrNull gives null instead of throwing when no transactions came back.
        return details.transactions.lastOrNull()
    }
    
    // Receipt of the first event of the last transaction
    fun getLastReceipt(): TransactionResponse.Event.Receipt? {
        return details.transactions.lastOrNull()?.events?.firstOrNull()?.receipt
    }
    
}
