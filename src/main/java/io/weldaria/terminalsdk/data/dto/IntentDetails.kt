/*
 * Holds one decoded payment intent with its transactions, and offers shortcuts into the last
 * transaction in the list.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties without defaults are required in the input, while pinRequired, canceledAt and
 * isReconciled fall back to their defaults when absent.
 */
@Serializable
data class IntentDetails(
    @SerialName("intenet_id")
    val intentId: String,
    @SerialName("reference_id")
    val referenceId: String?,
    @SerialName("type")
    val type: String,
    @SerialName("status")
    val status: String?,
    @SerialName("amount")
    val amount: String?,
    @SerialName("pin_required")
    val pinRequired: Boolean = false,
    @SerialName("created_at")
    val createdAt: String?,
    @SerialName("completed_at")
    val completedAt: String?,
    @SerialName("canceled_at")
    val canceledAt: String? = null,
    @SerialName("group_receipts_url")
    val receiptsUrl: String?,
    @SerialName("is_reconciled")
    val isReconciled: Boolean = false,
    @SerialName("transactions")
    val transactions: List<TransactionResponse>,
) {
    /**
     * Null when the transactions list is empty.
     */
    val lastTransaction: TransactionResponse? get() = transactions.lastOrNull()

    /**
     * Uses only the first event of the last transaction, giving null when there are no
     * transactions or no events.
     */
    val lastReceipt: TransactionResponse.Event.Receipt? get() = transactions.lastOrNull()?.events?.firstOrNull()?.receipt
    /**
     * Null when the list is empty.
     */
    internal val lastEmvData: String? get() = transactions.lastOrNull()?.resolveEmvData()

}
