package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class IncrementResponse(val details: IntentDetails, val status: String){
    /**
     * Returns null when the intent has no transactions, otherwise the last one in list order.
     */
    fun getLastTransaction(): TransactionResponse? {
        return details.getTransactions().lastOrNull()
    }
    // Receipt of the first event of the last transaction
    fun getLastReceipt(): TransactionResponse.Event.Receipt? {
        return details.getTransactions().lastOrNull()?.events?.get(0)?.receipt
    }
    internal fun getLastEmvData(): String? {
        return details.lastEmvData
    }
}
