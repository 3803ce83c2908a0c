/*
 * Serializable set of three language strings; each becomes null when missing from the input.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class Currency(
    val arabic: String? = null,
    val english: String? = null,
    val turkish: String? = null
)
