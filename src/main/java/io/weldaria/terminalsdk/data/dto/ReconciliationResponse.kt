package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One reconciliation: the POS and host totals of each card scheme and whether they balance. Also
 * the shape of the EPX, MADA, MEPS and POS-line reconciliation receipts' data.
 */
@Serializable
data class ReconciliationResponse(
    val id: String,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("is_balanced") val isBalanced: Boolean,
    val schemes: List<Scheme> = emptyList(),
)

/** Body of GET terminals/v1/reconciliations: one page of reconciliations. */
@Serializable
data class ReconciliationListResponse(
    val data: List<ReconciliationResponse>,
    val pagination: Pagination? = null,
)
