/*
 * Serializable reconciliation record that carries only a required string id.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class Reconciliation(
    val id: String
)
