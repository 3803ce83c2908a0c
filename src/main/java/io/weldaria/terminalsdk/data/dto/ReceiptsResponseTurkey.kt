/*
 * Serializable container pairing a list of ReceiptDto objects with a list of Performance entries.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptsResponseTurkey(
    val receipts: List<ReceiptDto>,
    val performance: List<Performance>,
)
