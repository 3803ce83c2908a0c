/*
 * Serializable pair of an optional label and a string value; fields missing from the input decode
 * to null.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class Amount (
    val label: LanguageContent? = null,
    val value: String? = null
)
