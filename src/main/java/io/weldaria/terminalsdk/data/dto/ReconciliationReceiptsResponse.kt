/*
 * Decodes an optional receipt and reconciliation_id; both default to null, so absent keys still
 * decode.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReconciliationReceiptsResponse(
    val receipt: ReconciliationReceipt? = null,
    @SerialName("reconciliation_id")
    val reconciliationId: String? = null,
)
