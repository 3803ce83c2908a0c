/*
 * Serializable payload of ReceiptUSA receipts; performance falls back to null when the field is
 * absent.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class ReceiptsResponseUSA(
    val receipts: List<ReceiptUSA>,
    val performance: List<Performance>? = null
)
