package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Tells the backend the SDK received, decrypted and parsed a transaction's result. */
@Serializable
data class Confirmation(
    @SerialName("is_received") val isReceived: Boolean,
    @SerialName("is_decrypted") val isDecrypted: Boolean,
    @SerialName("is_parsed") val isParsed: Boolean,
    val performance: List<PerformanceItem> = emptyList(),
)
