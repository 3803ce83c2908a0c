/*
 * Serializable product record that uses image_link and is_vat_excluded as its serialized names.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only imageLink and type have defaults, so only they may be missing when decoding.
 */
@Serializable
data class Product(
    val id: String,
    val name: String,
    val description: String,
    @SerialName("image_link")
    val imageLink: String? = null,
    val price: Double,
    val type: String? = null,
    @SerialName("is_vat_excluded")
    val isVatExcluded: Boolean
)
