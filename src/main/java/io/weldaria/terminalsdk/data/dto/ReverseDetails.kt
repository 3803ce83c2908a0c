/*
 * Holds a decoded JSON payload with snake_case keys, including its list of transactions, and
 * exposes the EMV data of the final transaction.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under default Json settings only pinRequired and canceledAt may be missing from the input; the
 * other properties have no defaults, so their keys must be present even when nullable.
 */
@Serializable
data class ReverseDetails(
    @SerialName("intenet_id") val intentId: String,
    @SerialName("reference_id") val referenceId: String?,
    val type: String,
    val status: String?,
    val amount: String?,
    @SerialName("pin_required") val pinRequired: Boolean = false,
    @SerialName("created_at") val createdAt: String?,
    @SerialName("completed_at") val completedAt: String?,
    @SerialName("canceled_at") val canceledAt: String? = null,
    @SerialName("group_receipts_url") val receiptsUrl: String?,
    val transactions: List<TransactionResponse>,
) {
    // EMV data of the most recent transaction, if any.
    internal fun getLastEmvData(): String? = transactions.lastOrNull()?.resolveEmvData()
}
