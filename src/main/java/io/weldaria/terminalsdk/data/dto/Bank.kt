/*
 * Serializable bank record; both fields default to null, so decoding accepts input where either is
 * missing.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class Bank(
    val id: String? = null,
    val name: Name? = null,
)
