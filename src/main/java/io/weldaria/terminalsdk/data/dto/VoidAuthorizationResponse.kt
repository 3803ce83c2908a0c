package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class VoidAuthorizationResponse(val details: IntentDetails, val status: String) {
    /**
     * Null when details holds no transactions; otherwise the final entry, which lastReceipt also
     * reads from.
     */
    val lastTransaction: TransactionResponse?
        get() {
            return details.transactions.lastOrNull()

        }
    // Receipt of the first event of the last transaction, or null if there is none
    val lastReceipt: TransactionResponse.Event.Receipt?
        get() = lastTransaction?.events?.getOrNull(0)?.receipt
    /**
     * Read straight from details, not derived from lastTransaction.
     */
    internal val lastEmvData: String?
        get() {
            return details.lastEmvData
        }

}
