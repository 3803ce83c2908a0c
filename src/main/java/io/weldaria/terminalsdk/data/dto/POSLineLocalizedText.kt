/*
 * Holds one text in two languages for kotlinx.serialization, under the keys ar and en.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Either language may be missing, and a missing key decodes as null.
 */
@Serializable
data class POSLineLocalizedText(
    @SerialName("ar") val arabic: String? = null,
    @SerialName("en") val english: String? = null
)
