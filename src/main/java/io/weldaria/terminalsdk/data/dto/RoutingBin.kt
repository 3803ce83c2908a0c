/*
 * Serializable card routing record that maps snake_case JSON keys to properties; every field
 * defaults to null, so missing keys still decode.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RoutingBin (
    val bin: String? = null,
    @SerialName("issuer_id")
    val issuerId: String? = null,
    val brand: String? = null,
    @SerialName("card_type")
    val cardType: String? = null
)
