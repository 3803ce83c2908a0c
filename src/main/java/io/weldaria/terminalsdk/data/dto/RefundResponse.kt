package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class RefundResponse(
    val details: IntentDetails,
    val status: String,
) {

    val lastTransaction: TransactionResponse? get() {
        val tx = details.transactions.lastOrNull()
        return tx
    }

    fun getLastReceipt(): TransactionResponse.Event.Receipt? {
        val tx = details.transactions.lastOrNull()
        // Takes the first event of the newest transaction. Null transactions or events give null,
        // as does an empty events list.
        val event = tx?.events?.firstOrNull()
        return event?.receipt
    }

    /** The RRN of the newest transaction's first event. */
    val rrn: String? get() = lastTransaction?.events?.firstOrNull()?.rrn

    internal fun getLastEmvData(): String? {
        return details.lastEmvData
    }
}
