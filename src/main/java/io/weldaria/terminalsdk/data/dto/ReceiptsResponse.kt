/*
 * Serializable container whose single field holds a list of Receipt objects.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptsResponse(
    val receipts: List<Receipt>,
)
