/*
 * Holds one card's fields as a kotlinx.serialization type, mapping snake_case JSON keys onto
 * camelCase properties.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only panSuffix may be absent when decoding, which leaves it null; every other field is required.
 */
@Serializable
data class MepsCardDto(
    val tvr: String,
    val exp: String,
    val pan: String,
    @SerialName("brand_code") val brandCode: String,
    @SerialName("pan_suffix") val panSuffix: String? = null,
    val aid: String,
    val psn: String,
    @SerialName("card_holder_verification_method") val cardHolderVerificationMethod: LocalizationField
)
