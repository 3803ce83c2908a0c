/*
 * Serializable receipt-sharing request that adds a required method string.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShareReceiptParams(
    val email: String? = null,
    val mobile: String? = null,
    @SerialName("transaction_uuid")
    val transactionUuid: String,
    val method: String
)
