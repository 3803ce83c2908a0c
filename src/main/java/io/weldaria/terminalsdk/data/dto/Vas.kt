/*
 * Serializable pair of optional strings whose JSON keys equal the property names.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class Vas(
    val data: String? = null,
    val merchant_id: String? = null,
)
