package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class RefundResponse(
    val details: IntentDetails,
    val status: String,
) {

    fun getLastTransaction(): TransactionResponse? {
        val tx = details.transactions.lastOrNull()
        return tx
    }

    fun getLastReceipt(): TransactionResponse.Event.Receipt? {
        val tx = details.transactions.lastOrNull()
        // Takes the first event of the newest transaction. Null transactions or events give null,
        // but an empty events list throws.
        val event = tx?.events?.get(0)
        return event?.receipt
    }

    internal fun getLastEmvData(): String {
        return details.getLastEmvData()
    }
}
