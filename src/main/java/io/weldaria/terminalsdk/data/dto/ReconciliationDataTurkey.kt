/*
 * Holds one reconciliation record decoded from JSON, mapping snake_case keys like operation_type
 * and created_at onto camelCase properties.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any key, including data or reconciliation, is
 * missing.
 */
@Serializable
data class ReconciliationDataTurkey(
    val id: String,
    val standard: String,
    @SerialName("operation_type")
    val operationType: String,
    @SerialName("data")
    val innerData: InnerDataDto,
    
    val reconciliation: Reconciliation,
    @SerialName("created_at")
    val createdAt: String,
    @SerialName("updated_at")
    val updatedAt: String
)
