/*
 * Deserialized purchase reply that pairs a status string with intent details, and adds computed
 * accessors that read those details on each access.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseResponse(
    val details: IntentDetails,
    val status: String
) {
    /**
     * The last list entry is treated as the newest, and the result is null when the transaction
     * list is empty.
     */
    val lastTransaction: TransactionResponse?
        get() = details.transactions.lastOrNull()

    // Receipt of the first event of the most recent transaction
    val lastReceipt: TransactionResponse.Event.Receipt?
        get() = details.transactions.lastOrNull()?.events?.firstOrNull()?.receipt

    internal val lastEmvData: String?
        get() = details.lastEmvData
}
