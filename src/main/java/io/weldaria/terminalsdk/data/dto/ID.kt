/*
 * Wraps one required string id for kotlinx.serialization as a single-field object.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ID(
    val id: String
)
