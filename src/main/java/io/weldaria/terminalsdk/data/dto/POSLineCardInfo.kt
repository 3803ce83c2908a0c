/*
 * Holds card fields for kotlinx.serialization, with brand_code and pan_suffix as the serial names.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When pan_suffix is missing from the input, it decodes as null.
 */
@Serializable
data class POSLineCardInfo(
    @SerialName("brand_code") val brandCode: String,
    val pan: String,
    val exp: String,
    @SerialName("pan_suffix") val panSuffix: String? = null
)
