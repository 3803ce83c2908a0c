/*
 * Holds a labelled amount as two plain strings that kotlinx.serialization can encode and decode.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class AuthorizedAmountDto(
    val label: String,
    val value: String,
)
