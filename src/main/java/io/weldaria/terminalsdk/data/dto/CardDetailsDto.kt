/*
 * Serializable card details record; the brand_code, pan_suffix and card_holder_verification_method
 * JSON keys map onto camelCase properties, and the other keys match the property names.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CardDetailsDto(
    @SerialName("brand_code")
    val brandCode: String,
    val pan: String,
    val exp: String,
    @SerialName("pan_suffix")
    val panSuffix: String,
    val aid: String,
    val psn: String,
    @SerialName("card_holder_verification_method")
    val cardHolderVerificationMethod: LocalizationField,
    val tvr: String
)
