/*
 * Wraps an optional QR status result and its performance items; when the JSON lacks them they
 * default to null and an empty list.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class QrStatusEnvelope(
    val result: QrStatusResponse? = null,
    val performance: List<PerformanceItem> = emptyList()
)
