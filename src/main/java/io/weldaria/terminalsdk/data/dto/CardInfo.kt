/*
 * Card details decoded by kotlinx.serialization, with the brand_code and pan_suffix JSON keys
 * mapped to camelCase properties.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null defaults make every key optional when decoding.
 */
@Serializable
data class CardInfo(
    val exp: String? = null,
    val pan: String? = null,
    @SerialName("brand_code") val brandCode: String? = null,
    @SerialName("pan_suffix") val panSuffix: String? = null
)
