package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

/** Body of POST terminals/v2/qr-void: the void's QR status (with a QR to show while pending). */
@Serializable
data class QrCodeVoidResponse(
    val result: QrStatusResponse? = null,
    val performance: List<PerformanceItem> = emptyList(),
)
