package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

/** One receipt of a v1 transaction: its standard (scheme) and the receipt JSON as a string. */
@Serializable
data class Receipt(
    val id: String,
    val standard: String,
    val data: String,
)
