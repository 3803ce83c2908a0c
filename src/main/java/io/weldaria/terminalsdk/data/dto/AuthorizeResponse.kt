/*
 * Serializable authorize result whose helpers read the latest transaction from its details.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class AuthorizeResponse(
    val details: IntentDetails,
    val status: String
){

     fun getLastTransaction(): TransactionResponse? {
        return details.transactions.lastOrNull()
    }

    fun getLastReceipt(): TransactionResponse.Event.Receipt? {
        // Receipt of the last transaction's first event; null when either list is empty.
        return details.transactions.lastOrNull()
            ?.events?.firstOrNull()
            ?.receipt
    }
    internal fun getLastEmvData(): String? = details.lastEmvData

}
